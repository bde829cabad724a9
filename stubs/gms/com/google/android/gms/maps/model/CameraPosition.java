/*
 * Stand-in for Google Play services (stubs/gms): the real classes only talk to the Play services
 * app on a phone, which this host has not. Only the members the driver app calls, written from its
 * callers.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
