/*
 * Stand-in for the Baidu map SDK, a map renderer and map service that is not rebuilt here: only
 * the members this app calls, keeping what it is given. The README names it.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map status, with its zoom held between the min and max levels, and the overlays.
 */
public class BaiduMap {

    private MapStatus mapStatus = new MapStatus.Builder().build();
    private float maxZoom = 21f;
    private float minZoom = 4f;
    private final List<Overlay> overlays = new ArrayList<>();

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(MapStatusUpdate update) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, update.mapStatus.zoom));
        mapStatus = new MapStatus.Builder(update.mapStatus).zoom(zoom).build();
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = max;
        minZoom = min;
    }

    public void clear() {
        overlays.clear();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlays.add(overlay);
        return overlay;
    }
}
