/*
 * Map marker layer whose items are added one at a time; tapping an item's balloon opens the phone
 * dialer with its snippet.
 */
package ktc.taxi.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> 
{
    private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
    private Context c;

    public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) 
    {
      // boundCenter anchors the marker image's centre on each point.
      super(boundCenter(defaultMarker), mapView);
      c = mapView.getContext();
    }


    public void addOverlay(OverlayItem overlay) 
    {
        m_overlays.add(overlay);
        // populate makes the overlay re-read size and createItem, so it must follow each add.
        populate();
    }
    @Override
    protected OverlayItem createItem(int i) 
    {
  	  return m_overlays.get(i);
    }
    public int size() 
    {
      return m_overlays.size();
    }

    @Override
    protected boolean onBalloonTap(int index) 
    {
    	if(m_overlays.get(index).getSnippet() != null)
    	{
    		// ACTION_DIAL only fills in the number; the user still places the call. A null snippet
    		// does nothing, but the tap is still consumed.
    		Intent i = new Intent(Intent.ACTION_DIAL,
	      		Uri.parse("tel:" + m_overlays.get(index).getSnippet()));
  			c.startActivity(i);
    	}
    	return true;
    }
}
