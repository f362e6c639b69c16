// Stand-in for play-services-maps CameraUpdate: a camera move that frames bounds with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
