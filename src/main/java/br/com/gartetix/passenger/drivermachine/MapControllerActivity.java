/*
 * Base for map screens that wires the map and, optionally, GPS into the activity lifecycle. In
 * onStart it asks the SupportMapFragment at R.id.map for its map once, and onMapReady keeps the
 * map and applies the stored top and bottom padding. When needGPS is true, onResume starts GPS
 * updates, first asking for fine location if it isn't granted, and onPause stops them. Each fix
 * reaches measurementTaken as a GPSDataObj, an empty hook for subclasses to override.
 * getGoogleMapController returns null until onMapReady, so hasGoogleMapController is the check to
 * make first.
 */
package br.com.gartetix.passenger.drivermachine;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import br.com.gartetix.passenger.drivermachine.gps.GPSDataObj;

/**
 * Base das telas com mapa: obtém o mapa do fragmento em R.id.map e, com needGPS, recebe a posição do
 * aparelho em measurementTaken.
 */
public class MapControllerActivity extends BaseFragmentActivity implements OnMapReadyCallback, LocationListener {

    /**
     * Request code that lets onRequestPermissionsResult tell this activity's location request
     * apart from others.
     */
    private static final int REQUEST_LOCALIZACAO = 100;

    /**
     * Read in every onResume, so a subclass must set it before then, for example in its onCreate,
     * for GPS to start on the first resume.
     */
    protected boolean needGPS = false;
    protected Handler handler;
    /**
     * Kept so padding set before the map exists is still applied in onMapReady; values are pixels
     * passed straight to setPadding.
     */
    protected int mapTopPadding = 0;
    protected int mapBottomPadding = 0;
    private GoogleMap googleMap;
    /**
     * Ensures getMapAsync is called at most once even though onStart runs on every return to the
     * screen; it stays false while the fragment is missing, so a later onStart retries.
     */
    private boolean mapaPedido = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onStart() {
        super.onStart();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (!mapaPedido && mapFragment != null) {
            mapaPedido = true;
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without needGPS nothing is requested, neither updates nor the permission.
        if (!needGPS) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            iniciarGPS();
        } else {
            // The answer arrives asynchronously in onRequestPermissionsResult, which starts GPS
            // only if the user granted it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCALIZACAO);
        }
    }

    @Override
    protected void onPause() {
        // Removing updates here pairs with onResume starting them; it also runs when needGPS is
        // false, which does nothing if no updates were registered.
        super.onPause();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because a single permission was requested; an empty
        // result array, as on a cancelled dialog, starts nothing.
        if (requestCode == REQUEST_LOCALIZACAO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            iniciarGPS();
        }
    }

    /**
     * Reached only after the permission check or grant above; asks the GPS provider for fixes at
     * most once per 1000 ms with no minimum distance.
     */
    @SuppressWarnings("MissingPermission")
    private void iniciarGPS() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // The lastMeasurement flag is always false for fixes coming from the provider.
        measurementTaken(new GPSDataObj(location), false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Applies padding stored before the map was ready, for example from an earlier
        // updateMapPadding call.
        googleMap.setPadding(0, mapTopPadding, 0, mapBottomPadding);
    }

    public GoogleMap getGoogleMapController() {
        return googleMap;
    }

    public boolean hasGoogleMapController() {
        return googleMap != null;
    }

    public void updateMapPadding(int top, int bottom) {
        mapTopPadding = top;
        mapBottomPadding = bottom;
        // Before the map is ready only the fields change, and onMapReady applies them later.
        if (googleMap != null) googleMap.setPadding(0, top, 0, bottom);
    }

    /**
     * Nova posição do aparelho.
     */
    public void measurementTaken(GPSDataObj gpsDataObj, boolean lastMeasurement) {
    }
}
