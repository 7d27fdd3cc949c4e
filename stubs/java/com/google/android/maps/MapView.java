// Stand-in for the Google Maps add-on's MapView. No map tiles are fetched or drawn: the view
// holds its overlays, centre and zoom, and draws the overlays on a plain background.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
    // The app changes the overlays from worker threads while the UI thread draws them.
    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 236, 224));
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    /**
     * Ignored here; the library shows zoom buttons over the map.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** An equirectangular projection around the centre, at 256 * 2^zoom pixels per 360 degrees. */
    public Projection getProjection() {
        // The library's projection is Mercator, so away from the centre its pixel positions differ
        // from these.
        final double pixelsPerDegree = 256 * Math.pow(2, controller.zoom) / 360.0;
        final int cx = getWidth() / 2, cy = getHeight() / 2;
        final GeoPoint c = controller.center;
        return new Projection() {
            public GeoPoint fromPixels(int x, int y) {
                return new GeoPoint((int) (c.getLatitudeE6() - (y - cy) / pixelsPerDegree * 1E6),
                        (int) (c.getLongitudeE6() + (x - cx) / pixelsPerDegree * 1E6));
            }

            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) out = new Point();
                out.x = cx + (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) / 1E6 * pixelsPerDegree);
                out.y = cy - (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) / 1E6 * pixelsPerDegree);
                return out;
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }
}
