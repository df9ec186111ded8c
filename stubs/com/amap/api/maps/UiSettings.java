package com.amap.api.maps;

/**
 * Stand-in for AMap's UiSettings (com.amap.api.maps, not served here): the map draws neither a
 * my-location button nor zoom controls, so the settings do nothing.
 */
public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
