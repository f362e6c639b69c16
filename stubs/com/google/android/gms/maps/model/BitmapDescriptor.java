// Stand-in for play-services-maps BitmapDescriptor: holds the marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Read-back for tests; not in the real API.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
