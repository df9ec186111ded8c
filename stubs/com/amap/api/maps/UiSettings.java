package com.amap.api.maps;

/**
 * Stand-in for AMap's UiSettings (com.amap.api.maps, not served here): the map draws neither a
 * my-location button nor zoom controls, so it only keeps the settings.
 */
public final class UiSettings {

    private boolean myLocationButtonEnabled;
    private boolean zoomControlsEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
