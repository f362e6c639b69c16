// Stand-in for play-services-maps UiSettings: whether the person may move the map.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {}

    public void setAllGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }
    public boolean isScrollGesturesEnabled() { return scrollGesturesEnabled; }
}
