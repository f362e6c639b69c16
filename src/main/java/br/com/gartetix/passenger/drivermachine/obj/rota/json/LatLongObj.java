/*
 * Latitude and longitude pair fixed at construction, with no setters; boxed, so either may be
 * null.
 */
package br.com.gartetix.passenger.drivermachine.obj.rota.json;

import java.io.Serializable;

public class LatLongObj implements Serializable {

    private Double lat;
    private Double lng;

    public LatLongObj(Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
