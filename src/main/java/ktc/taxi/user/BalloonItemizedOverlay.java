package ktc.taxi.user;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows a BalloonOverlayView on the map for the tapped marker. The balloon
 * is made on the first tap and reused, because the overlays are built on worker threads. A click
 * on the balloon calls onBalloonTap for the item it shows.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private BalloonOverlayView balloonView;
	private int currentFocussedIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	@Override
	protected final boolean onTap(int index) {
		currentFocussedIndex = index;
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), 30);
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentFocussedIndex);
				}
			});
			mapView.addView(balloonView);
		}
		balloonView.setData(getItem(index));
		return true;
	}

	protected boolean onBalloonTap(int index) {
		return false;
	}
}
