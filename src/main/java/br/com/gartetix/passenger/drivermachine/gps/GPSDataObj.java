/*
 * Immutable snapshot of a Location: the constructor copies latitude, longitude and accuracy once,
 * so later changes to that Location never reach this object.
 */
package br.com.gartetix.passenger.drivermachine.gps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GPSDataObj {

    private final LatLng latLng;
    private final float acuracia;

    public GPSDataObj(Location location) {
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        acuracia = location.getAccuracy();
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public float getAcuracia() {
        return acuracia;
    }
}
