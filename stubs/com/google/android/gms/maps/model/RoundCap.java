// Stand-in for play-services-maps RoundCap: a round polyline end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
