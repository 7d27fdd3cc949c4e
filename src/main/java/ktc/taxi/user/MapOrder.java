/*
 * Shows the user's saved position and the taxi positions a server returns for it on a Google map,
 * and refreshes the taxis every 30 seconds. onCreate reads the server base and cwnum from the
 * intent and the position and address from the "kic_taxi_user" preferences, draws the user's
 * marker, then starts a repeating timer. Each tick runs workThread on a new thread to fill mItems,
 * then a handler on the main thread draws them with ShowOrder. The first ShowOrder centres the
 * map; later refreshes clear and redraw every overlay.
 */
package ktc.taxi.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapOrder extends MapActivity
{
	/**
	 * Base address of the server API; workThread appends "GetTaxiPos/" to it.
	 */
	String APISERVER = "";
	String cwnum = "";
	
	MapView mapView;
	/**
	 * True until the first ShowOrder; while true, ShowOrder centres and zooms the map once and
	 * workThread leaves the existing overlays in place.
	 */
	boolean bCheck = true; 
	final int POS_REFRESH_TIME = 30000;
	/**
	 * Marker image for the user's own point; drawable2 marks each taxi.
	 */
	Drawable drawable;
	Drawable drawable2;
	List<Overlay> mapOverlays;
	MyItemizedOverlay itemizedOverlay;
	MyItemizedOverlay itemizedOverlay2;
	CountDownTimer MapTimer;
	/**
	 * Result of the last GetTaxiPos download; each value holds comma-separated fields for all
	 * taxis, read by index in workThread.
	 */
	HashMap map;
	
	ImageView iv;
	/**
	 * Read from preferences in onCreate and again on every refresh; "0", "0.0" or an empty address
	 * mean there is no fix.
	 */
	String POIX="", POIY="", Address = "";
	GeoPoint mypoint,point2;
	/**
	 * Filled on the worker thread by workThread and read by ShowOrder on the main thread after the
	 * handler message.
	 */
	private List<TextItem> mItems = new ArrayList<TextItem>();
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmap);
		Intent intent = getIntent();
		APISERVER = intent.getStringExtra("APISERVER");
		cwnum = intent.getStringExtra("cwnum");
		
		// NotiService saves its last fix and geocoded address in this same file.
		SharedPreferences preferences = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
		POIX = preferences.getString("POIX", "0").toString();
		POIY = preferences.getString("POIY", "0").toString();
		Address = preferences.getString("Address", "").toString();
		// Without a usable fix no map is set up and no timer starts, so MapTimer stays null for
		// onDestroy.
		if(POIX.equals("0.0") || POIY.equals("0.0") 
		|| POIX.equals("0") || POIY.equals("0") || Address.equals(""))
		{
			MessageBox("GPS오류","위치정보가 없습니다.");
		}
		else
		{
			mapView = (MapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(true);
			drawable = this.getResources().getDrawable(R.drawable.brm_main_taxi_icon1);
			drawable2 = this.getResources().getDrawable(R.drawable.brm_main_taxi_icon3);
			
			ShowMe();
			// CycleTimer only builds the timer; start makes the first tick run MapReFresh at once.
			CycleTimer();
			MapTimer.start();
		}
	}
	
	public void ShowMe()
	{
		mapOverlays = mapView.getOverlays();
		itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
		
		if(POIX.equals("0.0") && POIY.equals("0.0")) 
		{
			mypoint = new GeoPoint(51517472, -89953);
		}
		else
		{
			// POIY is latitude and POIX is longitude. GeoPoint takes microdegrees, so the strings
			// are cut or zero-padded to 9 and 10 characters and scaled by 1E6, e.g. "37.497951" becomes
			// 37497951.
			mypoint = new GeoPoint((int) (Double.parseDouble((POIY + "0000000000").substring(0,9)) * 1E6), (int) (Double.parseDouble((POIX + "0000000000").substring(0,10)) * 1E6));
		}
		
		// No snippet, so tapping this marker's balloon dials nothing.
		OverlayItem overlayitem = new OverlayItem(mypoint, "내위치", null);
		itemizedOverlay.addOverlay(overlayitem);
		
		mapOverlays.add(itemizedOverlay);	
	}
	
	/**
	 * Builds a new taxi overlay from mItems and adds it on top of what the map shows; called only
	 * from the handler, with mItems non-empty.
	 */
	public void ShowOrder()
	{
		itemizedOverlay2 = new MyItemizedOverlay(drawable2, mapView);

		for(int i = 0; i < mItems.size(); i++)
		{
			// Coordinates of 7 characters or fewer are skipped, e.g. "127.0276" (8) is drawn but
			// "127.02" is not; the rest are parsed as decimal degrees and scaled to microdegrees.
			// item_hp becomes the snippet, which MyItemizedOverlay dials on a balloon tap.
			if(mItems.get(i).item_poix.length() > 7 && mItems.get(i).item_poiy.length() > 7)
			{
				point2 = new GeoPoint((int)(Double.parseDouble(mItems.get(i).item_poiy) * 1E6), (int)(Double.parseDouble(mItems.get(i).item_poix) * 1E6));
				OverlayItem overlayitem2 = new OverlayItem(point2, mItems.get(i).item_name, mItems.get(i).item_hp);
				itemizedOverlay2.addOverlay(overlayitem2);
			}
		}
		
		mapOverlays.add(itemizedOverlay2);
		
		// Only the first drawing centres on the user at zoom 9 and toasts; clearing bCheck also
		// makes workThread redraw the overlays from then on.
		if(this.bCheck)
		{
			bCheck = false;
			MapController controller = mapView.getController();
			controller.animateTo(mypoint);
			controller.setZoom(9);
			toast("정보 수신 완료");
		}
	}
	
	/**
	 * MapActivity requires this; no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * One taxi from the server reply, kept as the received strings; ShowOrder uses poix as
	 * longitude and poiy as latitude.
	 */
	public class TextItem {
        String item_cwnum;
        String item_hp;
        String item_name;
        String item_poix;
        String item_poiy;
        public TextItem(String m_cwnum, String m_hp, String m_name, String m_poix,String m_poiy) {
        	item_cwnum = m_cwnum;
        	item_hp = m_hp;
        	item_name = m_name;
        	item_poix = m_poix;
        	item_poiy = m_poiy;
        }
    }

	/**
	 * Single close button whose null listener just dismisses the dialog.
	 */
	public void MessageBox(String Title, String Msg)
	{
		AlertDialog.Builder Msgbox = new AlertDialog.Builder(this);
		Msgbox.setTitle(Title);
		Msgbox.setMessage(Msg);
		Msgbox.setPositiveButton("닫기", null);
		Msgbox.show();		
	}
	
	/**
	 * A null message is shown as "NULL".
	 */
	public void toast(String Msg)
	{
		if(Msg == null)
			Msg = "NULL";
		Toast.makeText(this, Msg, Toast.LENGTH_LONG).show();
	}
	
	private void CycleTimer()
	{
		// Calls MapReFresh every 30 s over 1,300,000 ms, with the first tick right at start.
		// onFinish restarts the timer, so refreshing goes on until onDestroy cancels it.
		MapTimer = new CountDownTimer(1300000, POS_REFRESH_TIME) 
		{
			public void onTick(long millisUntilFinished) 
			{
				try
				{
					MapReFresh();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		   
			public void onFinish() 
			{
				ConnectionPool();
			}
		};
	}
	
	/**
	 * Restarts the finished timer, so ticks go on, the first one at once.
	 */
	public void ConnectionPool()
	{
		MapTimer.start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Null when onCreate found no position; cancelling stops further ticks.
		if(MapTimer != null)
			MapTimer.cancel();
	}
	
	/**
	 * The message is sent only if workThread returns without throwing, and its handler draws from
	 * mItems on the main thread.
	 */
	public void MapReFresh()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
			    	workThread();
			    	Message msg = handler.obtainMessage();
			    	handler.sendMessage(msg);
				}
				catch(Exception e){}
			}
		}).start();
	}
	
    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch the
     * map; an empty mItems leaves the map as it is.
     */
    final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
    		try
    		{	
    			if(mItems.size() > 0)
    				ShowOrder();
    		}
    		catch(Exception c){}
        }
    };
    
    /**
     * Reloads the position from preferences, then downloads taxis for it into mItems.
     */
    public void workThread()
	{
    	SharedPreferences preferences = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
    	POIX = preferences.getString("POIX", "0").toString();
		POIY = preferences.getString("POIY", "0").toString();
		Address = preferences.getString("Address", "").toString();
    	
    	// Cleared first, so a missing fix or failed download leaves mItems empty and the handler
    	// draws nothing.
    	mItems.clear();
    	
    	if(POIX.equals("0.0") || POIY.equals("0.0") 
    	|| POIX.equals("0") || POIY.equals("0") || Address.equals(""))
    	{
    		return;
    	}
    	
    	// The overlays that onCreate drew stay until the first ShowOrder; later passes redraw all,
    	// on the UI thread that draws the map, before the handler's ShowOrder.
    	if(!bCheck)
    	{
    		runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				mapOverlays.clear();
    				ShowMe();
    			}
    		});
    	}
    	
    	
    	// Only the first two space-separated words are sent, joined by '!', e.g. "A B C" becomes
    	// "A!B"; a one-word address is sent as is.
    	String strAddress[] = Address.split(" ");
    	String pushAddress = "";
    	if(strAddress.length >= 2)
    		pushAddress = strAddress[0] + "!" + strAddress[1];
    	else pushAddress = Address.replace(" ", "!");
    	
    	ConvertUtil convU = new ConvertUtil();
    	try
    	{
			// Dots in the coordinates become '!', e.g. POIX "127.0276543" is sent as
			// poix=127!0276543.
			String strValue = "cwnum=" + cwnum + ",poix=" + POIX.replace(".","!") + ",poiy=" + POIY.replace(".","!") + ",address=" + pushAddress; 
			
			map = convU.DownloadAPIData(APISERVER + "GetTaxiPos/",strValue,"2","ArrayOfTaxiPos","TaxiPos");
			
		    // Without a cwnum key nothing is added. Each value is split on commas into arrays read
		    // in step, one index per taxi; entries whose poix or poiy is "0" are skipped. Any
		    // exception ends the loop, keeping the taxis added so far.
		    if(map.containsKey("cwnum"))
		    {
		    	String tmpCwnum[] = map.get("cwnum").toString().split(",");
		    	String tmpHp[] = map.get("hp").toString().split(",");
		    	String tmpName[] = map.get("name").toString().split(",") ;
		    	String tmpPoix[] = map.get("poix").toString().split(",");
		    	String tmpPoiy[] = map.get("poiy").toString().split(",");
		    	
		    	for(int i = 0; i < tmpPoix.length; i++)
		    	{
		    		if(!tmpPoix[i].equals("0") && !tmpPoiy[i].equals("0"))
		    			mItems.add(new TextItem(tmpCwnum[i], tmpHp[i], tmpName[i] , tmpPoix[i], tmpPoiy[i]));
		    		
		    		// 50 ms per entry, so a reply of 20 taxis adds about one second.
		    		Thread.sleep(50);
		    	}
		    }
    	}
    	catch(Exception e){}	
	}
}
