/*
 * Turns a latitude and longitude into an address without blocking the caller. Each getEndereco
 * call starts its own thread that queries the Android Geocoder, wraps the first result in
 * EnderecoObj and posts the callback to the main thread. Errors are only logged, so the caller
 * gets no callback then.
 */
package br.com.gartetix.passenger.drivermachine.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import br.com.gartetix.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.gartetix.passenger.drivermachine.obj.telas.EnderecoObj;

/**
 * Endereço de uma posição pelo geocoder do Android, numa thread de fundo.
 */
public class LocationGooglePlayRetriever {

    private static LocationGooglePlayRetriever instance;

    /**
     * Bound to the main looper, so the callback runs on the UI thread whatever thread called
     * getEndereco.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized LocationGooglePlayRetriever getInstance(Context ctx) {
        if (instance == null) instance = new LocationGooglePlayRetriever();
        return instance;
    }

    /**
     * Chama o callback, na thread principal, com o primeiro endereço encontrado; sem endereço não chama.
     */
    public void getEndereco(Context ctx, Double lat, Double lng, boolean usarGeocodeNativo, int maxResultados, ICallbackAddress callback) {
        final Geocoder geocoder = new Geocoder(ctx.getApplicationContext(), Locale.getDefault());
        new Thread(() -> {
            try {
                // Blocking lookup, kept on the worker thread; a null lat or lng fails on unboxing
                // and is caught below as a RuntimeException.
                List<Address> enderecos = geocoder.getFromLocation(lat, lng, maxResultados);
                if (enderecos != null && !enderecos.isEmpty()) {
                    EnderecoObj e = new EnderecoObj(enderecos.get(0));
                    // Posted rather than called directly so the callback can touch views.
                    handler.post(() -> callback.callback(e));
                }
            } catch (IOException | RuntimeException e) {
                CrashUtil.logException(e);
            }
        }).start();
    }
}
