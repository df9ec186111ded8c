package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

/**
 * Stand-in for AMap's Marker (com.amap.api.maps.model, not served here): a point on the map with a
 * title and an icon, made by AMap.addMarker.
 */
public final class Marker {

    private final AMap map;
    private final String title;
    private final boolean draggable;
    private LatLng position;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.title = options.getTitle();
        this.draggable = options.isDraggable();
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.place();
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
