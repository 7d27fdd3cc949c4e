/*
 * Tracks the device's location in the background and, about every ten minutes, reverse-geocodes it
 * and posts it to the server. onCreate picks a provider and registers a listener that keeps POIX
 * and POIY current on the main thread, then starts a worker thread that sleeps, reloads cwnum and
 * the server base from preferences, and calls sendLocation. sendLocation saves the position and
 * address to the "kic_taxi_user" preferences, where MapOrder reads them, before sending. onDestroy
 * removes the listener and ends the loop at its next wake.
 */
package ktc.taxi.user;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NotiService extends Service
{
	/**
	 * Cleared by onDestroy; the worker checks it after each sleep, so it exits at its next
	 * wake-up.
	 */
	boolean isRunning = true;
	private String APISERVER = "";
	private String cwnum;
	private CountDownTimer connTimer;
	final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
    		try
    		{

    		}
    		catch(Exception c)
    		{
    		}
        }
    };
	
    @Override
	public void onCreate()
	{
		MapDataLoad();
		new Thread(new Runnable()
    	{
    		public void run()
    		{
    			Looper.prepare();  
    			while(isRunning)
    			{
    				try
    				{
    					// 600000 ms is ten minutes; the first send waits a full interval.
    					Thread.sleep(600000);
    					if(!isRunning) break;
    					WorkSetList();
    					Message msg = handler.obtainMessage();
    			    	handler.sendMessage(msg);
    				}
    				catch(Exception e) { Log.e("NotiService", "sendLocation", e); }
    			}
    			Looper.myLooper().quit();
    		}
    	}).start();
	}
    
    /**
     * Reads cwnum and the server base on each cycle, so values saved later in preferences are used
     * without restarting the service.
     */
    private void WorkSetList()
    {
    	ConvertUtil convU = new ConvertUtil();
    	SharedPreferences preference = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
		cwnum = preference.getString("cwnum","").toString();
		APISERVER = preference.getString("APISERVER","").toString();
    	
		sendLocation();    	//로케이션 전송
		
    	return;
    }
    
	private LocationListener locL;
	private LocationManager locM;
	// 위치수집
	private void MapDataLoad()
	{
		try
		{
			// 위치관리자객체얻기, 위치리스너객체생성 후 등록
			locM = (LocationManager) getSystemService(LOCATION_SERVICE);
			locL = new MyLocationListener();
			// GPS is preferred when enabled, then network; with neither, no listener is registered
			// and the position stays 0, 0.
			if(locM.isProviderEnabled(LocationManager.GPS_PROVIDER))
				currentProvider = "gps";
			else if(locM.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				currentProvider = "network";
			else
			{
				currentProvider = null;
				currentLocation = null;
				POIX = 0;
				POIY = 0;
				return;
			}
			
			// The last known fix seeds the position, so a send need not wait for the listener.
			currentLocation = locM.getLastKnownLocation(currentProvider);
			
			// At most every 10 s or 100 m, delivered on the main looper, so onLocationChanged runs
			// on the main thread.
			locM.requestLocationUpdates(currentProvider, 10000, 100, locL, Looper.getMainLooper());
			
			// Without a last fix, the values this service last saved are used; "0" stays 0 and
			// anything else is parsed.
			if (currentLocation == null)
			{
				POIX = 0;
				POIY = 0;

				SharedPreferences preference = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
				String strPOIX = preference.getString("POIX","0"); 
				String strPOIY = preference.getString("POIY","0"); 
				
				if(!strPOIX.equals("0"))
					POIX = Double.parseDouble(strPOIX);
				if(!strPOIY.equals("0"))
					POIY = Double.parseDouble(strPOIY);
			}
			else
			{
				POIX = currentLocation.getLongitude();
				POIY = currentLocation.getLatitude();
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a missing location permission, leaves the position at 0, 0.
			POIX = 0;
			POIY = 0;
		}
		return;
	}
	String currentProvider; // 현재위치의 프로바이더 명		
	/**
	 * Longitude and latitude in degrees; volatile because the listener writes them on the main
	 * thread while the worker thread reads them.
	 */
	private volatile double POIX = 0, POIY = 0;
	private Location currentLocation = null;
	
	private void sendLocation()
	{
		// With no provider, or one since disabled, the listener is removed and MapDataLoad chooses
		// again, e.g. moving to network after GPS is turned off.
		if(currentProvider == null)
		{
			locM.removeUpdates(locL);
			MapDataLoad();
		}
		else if(!locM.isProviderEnabled(currentProvider))
		{
			locM.removeUpdates(locL);
			MapDataLoad();
		}
		
		// An empty address, from a failed or empty geocoding result, skips both saving and sending
		// this cycle.
		String strCPOS = showNowHere(POIY,POIX,false).trim(); 
		
		if(strCPOS.equals(""))
			return;
		
		ConvertUtil convU = new ConvertUtil();
		
		String strTmpPOIX = "";
		String strTmpPOIY = "";
		// Coordinates of 0 or less are sent empty. Others are cut to a fixed width with '!' for
		// '.', e.g. 127.0276543 becomes "127!02765" and 37.4979512 becomes "37!49795"; shorter
		// ones are padded with zeros.
		if(POIX > 0)
			strTmpPOIX = (Double.toString(POIX) + "00000000").replace(".","!").substring(0,9);
		if(POIY > 0)
			strTmpPOIY = (Double.toString(POIY) + "00000000").replace(".","!").substring(0,8);
		
		// commit writes before the request is sent, so MapOrder's next refresh reads this position
		// and address.
		SharedPreferences myinfo = getSharedPreferences("kic_taxi_user", MODE_PRIVATE);
		SharedPreferences.Editor editor = myinfo.edit();
		editor.putString("POIX", Double.toString(POIX));
		editor.putString("POIY", Double.toString(POIY));
		editor.putString("Address", strCPOS);
		editor.commit();
		
		// Spaces become '!' and commas '.', so commas in strValue only separate its fields; e.g.
		// "A B, C" is sent as "A!B.!C".
		String strValue = "cwnum=" + cwnum + ",poix=" + strTmpPOIX + ",poiy=" + strTmpPOIY + ",address=" + strCPOS.replace(" ", "!").replace(",", "."); 
		Log.i("Service sendLocation", strValue);
		HashMap hashTemp = convU.DownloadAPIData(APISERVER + "KtcCarPositionUpdate/",strValue,"1","Common","");
		
		return;
	}
	
	public class MyLocationListener implements LocationListener
	{
		/**
		 * Overwrites the position that the next sendLocation reads.
		 */
		public void onLocationChanged(Location location)
		{
			POIX = location.getLongitude();
			POIY = location.getLatitude();
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	}
	/**
	 * Joins admin area, locality and thoroughfare with spaces, leaving out null parts, then adds
	 * two newlines that the caller trims, e.g. "A B C\n\n". No result or any exception yields an
	 * empty string.
	 */
	private String showNowHere(double lat, double lng, boolean showText)
    {
    	StringBuilder sb = new StringBuilder();
    	Geocoder coder = new Geocoder(getApplicationContext(), Locale.getDefault());
    	List<Address> address;
    	try
    	{
    		address = coder.getFromLocation(lat, lng, 1);
    		Address temp = address.get(0);
    		if(temp.getAdminArea() != null) {
    			sb.append(temp.getAdminArea()).append(" ");
    		}
    		if(temp.getLocality() != null) {
    			sb.append(temp.getLocality()).append(" ");
    		}
    		if(temp.getThoroughfare() != null) {
    			sb.append(temp.getThoroughfare()).append("");
    		}
    		if(!"".equals(sb.toString())) {
    			sb.append("\n\n");
    		}
    	}
    	catch(Exception e) {
    		sb.append("");
    	}
    	return sb.toString();
    }
    
    private Criteria cri;
	
	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		isRunning = false;
		// Stops location updates, so the listener no longer runs after the service ends.
		locM.removeUpdates(locL);
	}
}
