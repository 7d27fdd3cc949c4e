/*
 * Fills one shared balloon view with the tapped marker's item. onTap looks the balloon up on the
 * map by its class tag and adds one only if none is found. It then points the balloon's click
 * listener at this overlay and index, and binds the item's data.
 */
package ktc.taxi.user;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows the map's one BalloonOverlayView for the tapped marker. The balloon
 * is made on the first tap on that map and reused by every overlay on it, because the overlays are
 * built on worker threads and rebuilt on each refresh. A click on the balloon calls onBalloonTap
 * of the overlay that was tapped last, for the item it shows.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	@Override
	protected final boolean onTap(final int index) {
		// The tag lookup lets a rebuilt overlay find the balloon that an earlier overlay added,
		// instead of adding a second one.
		BalloonOverlayView balloonView = (BalloonOverlayView) mapView.findViewWithTag(BalloonOverlayView.class);
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), 30);
			balloonView.setTag(BalloonOverlayView.class);
			mapView.addView(balloonView);
		}
		// The listener is replaced on every tap, so a balloon click reaches only the overlay and
		// index of the latest tap.
		balloonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index);
			}
		});
		balloonView.setData(getItem(index));
		// Returning true reports the tap as handled by this overlay.
		return true;
	}

	/**
	 * The default ignores balloon clicks; subclasses override it to act on one.
	 */
	protected boolean onBalloonTap(int index) {
		return false;
	}
}
