/*
 * Stand-in for Google Play services (stubs/gms): the real classes only talk to the Play services
 * app on a phone, which this host has not. Only the members the driver app calls, written from its
 * callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A move of the camera: from the position it is at to the one it returns. */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition from);
}
