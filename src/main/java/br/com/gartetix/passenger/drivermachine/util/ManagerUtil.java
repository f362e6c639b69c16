/*
 * Reads the installed version name and renders the pickup-pin layout into a map marker descriptor.
 */
package br.com.gartetix.passenger.drivermachine.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import br.com.gartetix.passenger.drivermachine.R;

public class ManagerUtil {

    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get null when the package manager cannot find this package.
            return null;
        }
    }

    /**
     * Ícone do marcador da posição de partida do passageiro.
     */
    public static BitmapDescriptor getUserPinMarkerIcon(Context ctx) {
        // The cast holds because generateMarker returns the BitmapDrawable built by Util.desenhar.
        return BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) Util.generateMarker(ctx, R.layout.item_marcador_origem)).getBitmap());
    }
}
