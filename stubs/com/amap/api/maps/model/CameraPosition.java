package com.amap.api.maps.model;

/**
 * Stand-in for AMap's CameraPosition (com.amap.api.maps.model, not served here): where the map looks,
 * and its zoom level (the flat map has no tilt or bearing, so those are not kept).
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
    }
}
