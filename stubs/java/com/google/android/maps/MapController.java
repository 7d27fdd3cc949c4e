// Stand-in for the Google Maps add-on's MapController: it keeps the map's centre and zoom level.
package com.google.android.maps;

public class MapController {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    /**
     * Moves at once; the library animates.
     */
    public void animateTo(GeoPoint point) {
        center = point;
    }

    public int setZoom(int zoomLevel) {
        zoom = Math.max(1, Math.min(21, zoomLevel));
        return zoom;
    }
}
