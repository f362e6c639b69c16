// Stand-in for play-services-maps MarkerOptions: chainable settings of a new marker.
package com.google.android.gms.maps.model;

/**
 * Unlike the library class, this stub has no getters.
 */
public final class MarkerOptions {
    LatLng position;
    float anchorU = 0.5f, anchorV = 1f, zIndex;
    BitmapDescriptor icon;
    String title;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
