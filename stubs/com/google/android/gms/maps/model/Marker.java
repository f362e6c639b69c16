// Stand-in for play-services-maps Marker: a marker kept in the map's memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private float anchorU, anchorV;
    private BitmapDescriptor icon;
    private final String title;
    private final float zIndex;
    private boolean visible = true;

    // Made by the stand-in GoogleMap.addMarker; owner is the map's list of live markers.
    public Marker(MarkerOptions o, List<Marker> owner) {
        this.owner = owner;
        position = o.position;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        icon = o.icon;
        title = o.title;
        zIndex = o.zIndex;
        owner.add(this);
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public String getTitle() { return title; }
    public float getZIndex() { return zIndex; }
    public void remove() { owner.remove(this); }

    // Read-back for tests; not in the real API.
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public BitmapDescriptor getIcon() { return icon; }
}
