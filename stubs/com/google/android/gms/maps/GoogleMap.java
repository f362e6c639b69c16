// Stand-in for play-services-maps GoogleMap: keeps overlays, padding, listeners and camera in memory.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0d, 0d), 0f);
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnCameraIdleListener cameraIdleListener;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    // view: the map fragment's view, whose size and density the map uses.
    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * Accepts options with no position, unlike the library, which throws IllegalArgumentException.
     */
    public Marker addMarker(MarkerOptions options) { return new Marker(options, markers); }
    public Polyline addPolyline(PolylineOptions options) { return new Polyline(options, polylines); }
    public Circle addCircle(CircleOptions options) { return new Circle(options, circles); }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    /**
     * The stored listener is never called here; the library calls it when a camera move is
     * interrupted.
     */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener l) { cameraMoveCanceledListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public Projection getProjection() {
        return new Projection(camera, density(), (padding[0] + view.getWidth() - padding[2]) / 2d,
                (padding[1] + view.getHeight() - padding[3]) / 2d);
    }

    // Moves at once to the largest zoom (up to 21) that fits the bounds, then reports the camera idle.
    public void animateCamera(CameraUpdate update) {
        if (view.getWidth() == 0 || view.getHeight() == 0)
            throw new IllegalStateException("Map size can't be 0. The map view has not been laid out yet.");
        LatLngBounds b = update.bounds;
        double left = Projection.x(b.southwest.longitude), right = Projection.x(b.northeast.longitude);
        double top = Projection.y(b.northeast.latitude), bottom = Projection.y(b.southwest.latitude);
        double world = 256d * density();
        double width = view.getWidth() - padding[0] - padding[2] - 2d * update.padding;
        double height = view.getHeight() - padding[1] - padding[3] - 2d * update.padding;
        double zoom = Math.min(21d, Math.min(log2(width / ((right - left) * world)), log2(height / ((bottom - top) * world))));
        camera = new CameraPosition(new LatLng(Projection.latitude((top + bottom) / 2d),
                (b.southwest.longitude + b.northeast.longitude) / 2d), zoom >= 0d ? (float) zoom : 0f);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2d);
    }

    // Read-back for tests; not in the real API.
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public int[] getPadding() { return padding.clone(); }

    public boolean performMarkerClick(Marker marker) {
        // Returns only the listener's answer; when that is false or no listener is set, the
        // library would also move the camera to the marker and show its info window, which this
        // stub never does.
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
