package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for AMap's AMap (com.amap.api.maps, not served here): the map of a MapView. It keeps its
 * markers, its camera (target and zoom) and the listeners and settings the app sets. Markers stand
 * where the Web Mercator projection around the camera's target puts them (a 256-pixel world at zoom
 * 0), each as its icon (a red dot without one). A tap on a marker's icon goes to the marker click
 * listener, and shows the marker's info window unless that returns true; a drag of a draggable marker
 * goes to the drag listener; a tap elsewhere goes to the map click listener, a drag elsewhere moves
 * the camera. No location is had here, so the my-location settings do nothing. For accessibility
 * the map view describes its camera ("lat,lng zoom") and each marker its title and place.
 */
public class AMap {

    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;
    private final int touchSlop;
    private Marker pressed;
    private boolean moved;
    private float downX, downY, lastX, lastY;

    AMap(MapView view) {
        this.view = view;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationType(int type) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        ImageView icon = new ImageView(view.getContext());
        Bitmap bitmap = options.getIcon() == null ? null : options.getIcon().getBitmap();
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(0xFFE53935);
            dot.setIntrinsicWidth(40);
            dot.setIntrinsicHeight(40);
            icon.setImageDrawable(dot);
        }
        markers.put(marker, icon);
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
        return marker;
    }

    public void clear() {
        for (ImageView icon : markers.values()) {
            view.removeView(icon);
        }
        markers.clear();
        hideInfoWindow();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position != null ? update.position : fit(update.bounds, update.padding);
        place();
    }

    /** The camera that shows the bounds whole inside the view less the padding, zoom 3 to 19. */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double west = worldX(bounds.southwest), east = worldX(bounds.northeast);
        double south = worldY(bounds.southwest), north = worldY(bounds.northeast);
        double zoom = Math.min(Math.log((view.getWidth() - 2.0 * padding) / ((east - west) * 256)),
                Math.log((view.getHeight() - 2.0 * padding) / ((south - north) * 256))) / Math.log(2);
        if (Double.isNaN(zoom)) {
            zoom = camera.zoom;
        }
        zoom = Math.max(3, Math.min(19, zoom));
        return new CameraPosition(fromWorld((west + east) / 2, (south + north) / 2), (float) zoom, 0f, 0f);
    }

    /**
     * Shows the adapter's info window for the marker above its icon (called by Marker). Like the
     * drawn map, it asks the adapter for the window when it draws its next frame.
     */
    public void showInfoWindow(final Marker marker) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (markers.containsKey(marker)) {
                    drawInfoWindow(marker);
                }
            }
        });
    }

    private void drawInfoWindow(Marker marker) {
        hideInfoWindow();
        // With no adapter set, this stub shows no info window at all. AMap instead draws its own
        // default window with the marker's title.
        if (infoWindowAdapter == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            // The contents view is added bare, just like a whole window. AMap would put the
            // contents inside its own default window frame.
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window != null) {
            if (window.getParent() != null) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            infoWindow = window;
            infoWindowMarker = marker;
            place();
        }
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** Puts each marker's icon, and the info window, where the camera shows them (called by MapView and Marker). */
    public void place() {
        view.setContentDescription(camera.target + " " + camera.zoom);
        for (Map.Entry<Marker, ImageView> entry : markers.entrySet()) {
            ImageView icon = entry.getValue();
            Point at = toScreen(entry.getKey().getPosition());
            put(icon, at.x, at.y);
            icon.setContentDescription(entry.getKey().getTitle() + " " + entry.getKey().getPosition());
        }
        if (infoWindow != null) {
            ImageView icon = markers.get(infoWindowMarker);
            Point at = toScreen(infoWindowMarker.getPosition());
            put(infoWindow, at.x, at.y - (icon == null ? 0 : icon.getMeasuredHeight()));
        }
        view.invalidate();
    }

    /** Lays the child out with the middle of its bottom edge at x, y. */
    private static void put(View child, int x, int y) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        child.measure(unspecified, unspecified);
        int left = x - child.getMeasuredWidth() / 2;
        child.layout(left, y - child.getMeasuredHeight(), left + child.getMeasuredWidth(), y);
    }

    private Marker markerAt(float x, float y) {
        List<Marker> list = new ArrayList<>(markers.keySet());
        for (int i = list.size() - 1; i >= 0; i--) {
            ImageView icon = markers.get(list.get(i));
            Point at = toScreen(list.get(i).getPosition());
            int half = icon.getMeasuredWidth() / 2;
            if (x >= at.x - half && x <= at.x + half && y >= at.y - icon.getMeasuredHeight() && y <= at.y) {
                return list.get(i);
            }
        }
        return null;
    }

    boolean onTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only the first pointer is followed here. Pinch and other multi-finger gestures neither
        // zoom nor rotate the camera, unlike AMap, whose gestures are on by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                pressed = markerAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                boolean dragging = pressed != null && pressed.isDraggable();
                // In this stub a draggable marker starts dragging as soon as the finger moves past
                // the touch slop. AMap starts a marker drag only after a long press on the marker.
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                    if (dragging && markerDragListener != null) {
                        markerDragListener.onMarkerDragStart(pressed);
                    }
                }
                if (moved && dragging) {
                    pressed.setPosition(fromScreen(x, y));
                    if (markerDragListener != null) {
                        markerDragListener.onMarkerDrag(pressed);
                    }
                } else if (moved) {
                    camera = new CameraPosition(fromScreen(view.getWidth() / 2f - (x - lastX), view.getHeight() / 2f - (y - lastY)),
                            camera.zoom, 0f, 0f);
                    place();
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    if (pressed != null && pressed.isDraggable() && markerDragListener != null) {
                        markerDragListener.onMarkerDragEnd(pressed);
                    }
                } else if (pressed != null) {
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(pressed)) {
                        pressed.showInfoWindow();
                    }
                } else if (mapClickListener != null) {
                    mapClickListener.onMapClick(fromScreen(x, y));
                }
                pressed = null;
                break;
        }
        return true;
    }

    private double scale() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private Point toScreen(LatLng point) {
        return new Point((int) Math.round((worldX(point) - worldX(camera.target)) * scale() + view.getWidth() / 2.0),
                (int) Math.round((worldY(point) - worldY(camera.target)) * scale() + view.getHeight() / 2.0));
    }

    private LatLng fromScreen(float x, float y) {
        return fromWorld(worldX(camera.target) + (x - view.getWidth() / 2.0) / scale(),
                worldY(camera.target) + (y - view.getHeight() / 2.0) / scale());
    }

    private static double worldX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
