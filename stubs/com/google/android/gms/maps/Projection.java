// Stand-in for play-services-maps Projection: Web Mercator from the camera to map view pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize, centerX, centerY, targetX, targetY;

    // centerX, centerY: where the camera target sits in the map view, in px.
    Projection(CameraPosition camera, float density, double centerX, double centerY) {
        worldSize = 256d * density * Math.pow(2d, camera.zoom);
        this.centerX = centerX;
        this.centerY = centerY;
        targetX = x(camera.target.longitude);
        targetY = y(camera.target.latitude);
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(centerX + (x(p.longitude) - targetX) * worldSize),
                (int) Math.round(centerY + (y(p.latitude) - targetY) * worldSize));
    }

    // Web Mercator coordinates as fractions of the world's size, y growing southwards.
    static double x(double longitude) {
        return longitude / 360d + 0.5d;
    }

    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05113d, Math.min(85.05113d, latitude))));
        return 0.5d - Math.log((1d + s) / (1d - s)) / (4d * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2d * Math.atan(Math.exp((0.5d - y) * 2d * Math.PI)) - Math.PI / 2d);
    }
}
