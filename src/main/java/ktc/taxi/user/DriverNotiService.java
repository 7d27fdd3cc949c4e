/*
 * Tracks the device position through the GPS or network provider and, every ten minutes on a
 * background thread, turns it into an address, stores coordinates and address in the
 * "kic_taxi_driver" preferences and posts them to the API server. MapDataLoad picks a provider and
 * seeds POIX (longitude) and POIY (latitude), MyLocationListener keeps them current on the main
 * looper, and the worker loop reads them through WorkSetList and sendLocation. onDestroy clears
 * isRunning to end that loop and unregisters the listener.
 */
package ktc.taxi.user;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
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

public class DriverNotiService extends Service {
	boolean isRunning = true;
	private CountDownTimer connTimer;
	private String cwnum;
	private String APISERVER = "";
	
	
	/**
	 * Receives one empty message after each pass; handleMessage does nothing with it.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
	public void onCreate() {
		MapDataLoad();
		new Thread(new Runnable() {
			public void run() {
				// Gives the worker thread its own looper, which is quit once the loop ends.
				Looper.prepare();
				while (isRunning) {
					try {
						// The sleep comes first, so the first report goes out ten minutes after
						// the service is created.
						Thread.sleep(600000); // 10분에 한번씩 돌게 한다.
						// Checked again after waking so that a stop during the sleep skips the
						// send.
						if (!isRunning) break;
						WorkSetList();

						Message msg = handler.obtainMessage();
						handler.sendMessage(msg);
					} catch (Exception e) {
						// A failing pass is only logged; the loop goes on to the next ten-minute
						// cycle.
						Log.e("DriverNotiService", "sendLocation", e);
					}
				}
				Looper.myLooper().quit();
			}
		}).start();
	}
	
	private void WorkSetList() {
		ConvertUtil util = new ConvertUtil();
		SharedPreferences prefs = getSharedPreferences("kic_taxi_driver", Activity.MODE_PRIVATE);
		// Re-read on every pass, so values saved to preferences elsewhere are used from the next
		// report on.
		cwnum = prefs.getString("cwnum", "").toString();
		APISERVER = prefs.getString("APISERVER", "").toString();
		sendLocation();
	}
	
//GPS수신부	
private LocationManager locM;
    private LocationListener locL;
    private Location currentLocation=null;
    private volatile double POIX = 0.0;
    private volatile double POIY = 0.0;
    
    String currentProvider;
	private Criteria cri;

	
	private void MapDataLoad() {

		try{
        locM = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
 
        locL = new MyLocationListener();
        // GPS wins over network; with neither enabled, currentProvider stays null and sendLocation
        // retries this setup on its next pass.
        if(locM.isProviderEnabled(LocationManager.GPS_PROVIDER)) currentProvider = LocationManager.GPS_PROVIDER;
        else if(locM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) currentProvider = LocationManager.NETWORK_PROVIDER;
        else {
    	currentProvider = null;
    	currentLocation = null;
			POIX=0.0;
			POIY=0.0;
			return;
       	}
       

        currentLocation = locM.getLastKnownLocation(currentProvider);
        // Fixes at least 10 s and 100 m apart arrive on the main thread while the worker reads
        // POIX and POIY, which is why both are volatile.
        locM.requestLocationUpdates(currentProvider, 10000, 100, locL, Looper.getMainLooper());
      
        
        // Without a last known fix, the stored coordinates are used; the default "0" leaves them
        // at 0.0.
        if(currentLocation==null){
			POIX=0.0;
			POIY=0.0;
			SharedPreferences prefs = getSharedPreferences("kic_taxi_driver", Activity.MODE_PRIVATE);
			String setPOIX = prefs.getString("POIX", "0");
			String setPOIY = prefs.getString("POIY", "0");
			
			if(setPOIX.equals("0")==false) POIX = Double.parseDouble(setPOIX);
			if(setPOIY.equals("0")==false) POIY = Double.parseDouble(setPOIY);
			
        }
        else {
        	POIX = currentLocation.getLongitude();
			POIY = currentLocation.getLatitude();
        }
        
		}catch(Exception e)
	   {
			POIX=0.0;
			POIY=0.0;
	   }
	}
	
	
	public class MyLocationListener implements LocationListener{
        public void onLocationChanged(Location loc) {
        	POIX = loc.getLongitude();
			POIY = loc.getLatitude();
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
	
	
	//위치전송부
	private void sendLocation() {
		
		//위치 제공자를 사용할 수 없으면 다시 로드
		if(currentProvider==null)
		{
			// Drops the old listener before MapDataLoad registers a new one, so only one receives
			// updates.
			locM.removeUpdates(locL);
			MapDataLoad();
		}
		else if(locM.isProviderEnabled(currentProvider)==false)
		{
			locM.removeUpdates(locL);
			MapDataLoad();
		}
        	
   		String Address = "";
   		// Latitude goes first. An empty result ends the pass with nothing saved or sent.
   		Address = showNowHere(POIY, POIX, false).trim();
		if(Address.equals("")==true) return;
   		
		ConvertUtil util = new ConvertUtil();
	
		String saveX = "";
		String saveY = "";
			
		// Cut to 9 and 8 characters after the dot swap, padded with zeros. For example, 126.9779692
		// becomes "126!97796" and 37.5665351 becomes "37!56653". A value of 0 or less leaves the
		// field empty.
		if(POIX>0) saveX = (Double.toString(POIX) + "00000000").replace(".","!").substring(0,9);
		if(POIY>0) saveY = (Double.toString(POIY) + "00000000").replace(".","!").substring(0,8);
			
		SharedPreferences prefs = getSharedPreferences("kic_taxi_driver", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as full Double strings; the map screen reads these keys back and checks them for
		// "0.0".
		editor.putString("POIX", Double.toString(POIX));
		editor.putString("POIY", Double.toString(POIY));
		editor.putString("Address", Address);
		editor.commit();
		
		// Fields are joined as comma-separated key=value pairs, so spaces in the address become
		// "!" and commas become "."; for example "A B,C" is sent as "A!B.C".
		String sURL = "cwnum=" + cwnum + ",poix=" + saveX + ",poiy=" + saveY + ",address=" + Address.replace(" ", "!").replace(",", ".");
		Log.i("Service sendLocation",sURL);
		
		HashMap map = util.DownloadAPIData(APISERVER + "KtcCarPositionUpdate/" ,sURL, "1", "Common", "");
		
	}
	
	  /**
	   * Joins admin area, locality and thoroughfare with spaces, skipping null parts, and returns
	   * an empty string when the geocoder gives no result or throws.
	   */
	  private String showNowHere(double lat, double lng, boolean isShowMarker)
	    { 

	    	StringBuilder address = new StringBuilder();
	          
	          try { 
	              // 위도, 경도를 주소로 변환  

	              Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault()); 
	              List<Address> addrs = gc.getFromLocation(lat, lng, 1); 
	              if (null != addrs) { 
	                  if (0 < addrs.size()) { 

                          if (null != addrs.get(0).getAdminArea()) {

                              address.append(addrs.get(0).getAdminArea());
                              address.append(" ");

                          }
                          
                          if (null != addrs.get(0).getLocality()) {
                              address.append(addrs.get(0).getLocality());
                              address.append(" ");
                          }
                        
                          
                          if (null != addrs.get(0).getThoroughfare()) {
                              address.append(addrs.get(0).getThoroughfare());
                          }
                          
                          if(!"".equals(address.toString())) {
                              // The trailing newlines, and a trailing space when the thoroughfare
                              // is null, are removed by the trim in sendLocation.
                              address.append("\n\n");
                          }
                       
                      } 
                      else { 
                          
                          address.append("");
                                  
                      } 
                  } 
                  else { 
                      address.append("");
                         
                  } 
              } catch (Exception e) {

                  address.append("");
              } 
              return address.toString();
    }
	
	 public void onStart(Intent intent, int startid) {
	        super.onStart(intent, startid);
	    }
	 
	    public void onDestroy() {
	        super.onDestroy();
	        
	        // The worker loop ends when its current 10-minute sleep ends, without sending.
	        isRunning = false;
	        locM.removeUpdates(locL);
	    }

		@Override
		public IBinder onBind(Intent intent) {
			// Binding is not supported, so the service can only be started.
			return null;
		}
}
