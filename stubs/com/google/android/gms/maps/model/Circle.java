// Stand-in for play-services-maps Circle: a circle (metres) kept in the map's memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private final int fillColor, strokeColor;
    private boolean visible = true;

    // Made by the stand-in GoogleMap.addCircle; owner is the map's list of live circles.
    public Circle(CircleOptions o, List<Circle> owner) {
        this.owner = owner;
        center = o.center;
        radius = o.radius;
        fillColor = o.fillColor;
        strokeColor = o.strokeColor;
        owner.add(this);
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void remove() { owner.remove(this); }
}
