package ktc.taxi.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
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

public class DriverMapOrder extends MapActivity {
	CountDownTimer MapTimer; // 카운트 다운 타이머. 주위 택시 리스팅에 사용
	
	MapView mapView;
	List<Overlay> mapOverlays;
	Drawable drawable;
	Drawable drawable2;
	
	MyItemizedOverlay itemizedOverlay;
	MyItemizedOverlay itemizedOverlay2;
	
	ImageView iv;
	HashMap map; //파싱후 정보 저장
	
	//넘겨받은 인자
	String APISERVER = "";
	String cwnum = "";
	String customercwnum = "";
	
	//클래스 안에서 사용하는 좌표 초기상태
	GeoPoint mypoint;
	GeoPoint point2;
	
	//최초 로드시 true, 두번째 로드시 false
	boolean bCheck = true;
	
	final int POS_REFRESH_TIME = 30000; // 좌표 갱신할 시간 주기
	
	String POIX = "";
	String POIY = "";
	String Address = "";
	
	private List<TextItem> mItems = new ArrayList<TextItem>();
	
	/*************************************
	 * Info Message Box(알림창)
	 **********************************/
	public void MessageBox(String Topic, String Message)
	{
		AlertDialog.Builder Msg = new AlertDialog.Builder(this);
		Msg.setTitle(Topic);
		Msg.setMessage(Message);
		Msg.setPositiveButton("닫기",null);
		Msg.show();
	}
	
	/**********************************
	 * 토스트 메시지 출력 함수
	 ***********************************/
	public void toast(String msg) {
		if(msg==null) msg = "NULL";
		msg = msg.toString();
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_mainmap);
		
		Intent data = getIntent();
		APISERVER = data.getStringExtra("APISERVER");
		cwnum = data.getStringExtra("cwnum");
		customercwnum = data.getStringExtra("customercwnum");
		
		SharedPreferences prefs = getSharedPreferences("kic_taxi_driver", Activity.MODE_PRIVATE);
		POIX = prefs.getString("POIX", "0").toString();
		POIY = prefs.getString("POIY", "0").toString();
		Address = prefs.getString("Address", "").toString();
		
		// Each of "0", "0.0" and an empty address means no usable stored position, so no map or
		// timer is set up.
		if(POIX.equals("0.0")==true || POIY.equals("0.0")==true || POIX.equals("0")==true || POIY.equals("0")==true || Address.equals("")==true)
		{
			MessageBox("GPS오류","위치정보가 없습니다.");
		}
		else
		{
			mapView = (MapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(true); // 확대 축소 버튼
			
			drawable = this.getResources().getDrawable(R.drawable.brm_main_taxi_icon1);
			drawable2 = this.getResources().getDrawable(R.drawable.brm_main_taxi_icon2);

			
			ShowMe();
			
			//메인 Refresh Timer Start
			CycleTimer();
			MapTimer.start();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	

	/**************************************
	 * Show my location
	 *******************************************/
	public void ShowMe() {
		mapOverlays = mapView.getOverlays();
		
		itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
		
		if(POIX.equals("0.0")==true && POIY.equals("0.0")==true)
		{
			mypoint = new GeoPoint(51517472, -89953);
		}
		else 
		{
			// POIY is cut or zero-padded to 9 characters and POIX to 10. GeoPoint takes latitude,
			// then longitude, in microdegrees. For example, POIX
			// "126.9779692" is cut to "126.977969", which gives 126977969.
			mypoint = new GeoPoint( (int) (Double.parseDouble((POIY + "0000000000").substring(0,9)) * 1000000), (int) (Double.parseDouble((POIX + "0000000000").substring(0,10)) * 1000000));
		}
		
		OverlayItem overlayItem = new OverlayItem(mypoint, "내위치", null);
		itemizedOverlay.addOverlay(overlayItem);
		mapOverlays.add(itemizedOverlay);
	}
	
	/**************************************
	 * Show another taxi car location
	 *******************************************/
	public void ShowOrder() {
		
		itemizedOverlay2 = new MyItemizedOverlay(drawable2, mapView);
		

		for (int i = 0; i < mItems.size(); i++) {
			
			// Only entries whose coordinate strings are both longer than 7 characters are drawn.
			// Shorter ones stay in mItems but get no marker.
			if (mItems.get(i).item_poix.length() > 7&& mItems.get(i).item_poiy.length() > 7) {
				point2 = new GeoPoint((int) (Double.parseDouble(mItems.get(i).item_poiy) * 1000000),(int) (Double.parseDouble(mItems.get(i).item_poix) * 1000000));
				OverlayItem overlayItem2 = new OverlayItem(point2, mItems.get(i).item_name, mItems.get(i).item_hp);
				itemizedOverlay2.addOverlay(overlayItem2);
			}
		}
		mapOverlays.add(itemizedOverlay2);
		
		/***********************
		 * 최초에만 동작(bCheck)
		 ***********************/
		if(bCheck) {
			bCheck = false;
			MapController mc = mapView.getController();
			mc.animateTo(mypoint);
			mc.setZoom(20);
			toast("정보 수신 완료");
		}
	}
	
	/***************************************
	 * 위치 정보 갱신 타이머
	 ****************************************/
	private void CycleTimer() {
		// Each run lasts 1,300,000 ms and ticks every 30 s, about 43 refreshes. onFinish restarts
		// it, so refreshing continues until onDestroy cancels it.
		MapTimer = new CountDownTimer(1300000, POS_REFRESH_TIME) {
			public void onTick(long millisUntilFinished) {
				try {
					MapReFresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void onFinish() {
				ConnectionPool();
			}
		};
	}
	
	/******************************************
	 * 위치 정보 재수신 및 출력
	 *******************************************/
	public void ConnectionPool() {
		MapTimer.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MapTimer != null) MapTimer.cancel();
	}
	
	public void MapReFresh() {
		new Thread(new Runnable() {
			public void run() {
				try {
					workThread();
					Message msg = handler.obtainMessage();
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * This is created on the UI thread, so ShowOrder runs there. An empty result draws no taxi
	 * overlay.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (mItems.size() > 0) {
					ShowOrder();
				}
			} catch (Exception e) {
			}
		}
	};
	
	public void workThread() {
		SharedPreferences prefs = getSharedPreferences("kic_taxi_driver", Activity.MODE_PRIVATE);
		POIX = prefs.getString("POIX", "0").toString();
		POIY = prefs.getString("POIY", "0").toString();
		Address = prefs.getString("Address", "").toString();
		
		mItems.clear();
		// Both lists are emptied before the guard below, so a refresh without a stored position
		// leaves nothing to draw. The overlays change on the UI thread, which draws them.
		runOnUiThread(new Runnable() {
			public void run() {
				mapOverlays.clear();
			}
		});
		
		if(POIX.equals("0.0")==true || POIY.equals("0.0")==true || POIX.equals("0")==true || POIY.equals("0")==true || Address.equals("")==true) return;
		
		
		// The own-position marker is redrawn on every pass, as the overlays were just cleared.
		runOnUiThread(new Runnable() {
			public void run() {
				ShowMe();
			}
		});
		
		String items[] = Address.split(" ");
		String myaddress = "";
		
		// Only the first two space-separated words of the address are sent, joined by "!", so "A B
		// C" becomes "A!B". A one-word address is sent unchanged.
		if(items.length >= 2) myaddress = items[0].toString() + "!"+items[1].toString();
		else {
			myaddress = Address.replace(" ", "!");	
		}
		
		
		ConvertUtil util = new ConvertUtil();
		try {
			
			// Fields are separated by "," and "=", and every "." in a coordinate is sent as "!",
			// so "37.56" becomes "37!56".
			String sURL = "cwnum=" + cwnum + ",poix=" + POIX.replace(".", "!") + ",poiy=" + POIY.replace(".", "!") + ",address=" + myaddress + ",customer=" + customercwnum;
			map = util.DownloadAPIData(APISERVER + "GetMyClient/",sURL, "2", "ArrayOfTaxiPos", "TaxiPos");
		
			if (map.containsKey("cwnum")) {
				// The five lists are read in parallel by the index of poix. If a list is shorter,
				// the exception is caught below and ends the parse, keeping the items already
				// added.
				String[] listcwnum = map.get("cwnum").toString().split(",");
				String[] listhp = map.get("hp").toString().split(",");
				String[] listname = map.get("name").toString().split(",");
				String[] listpoix = map.get("poix").toString().split(",");
				String[] listpoiy = map.get("poiy").toString().split(",");
	
				for (int i = 0; i < listpoix.length; i++) {
					// Entries with a coordinate of exactly "0" are dropped.
					if (listpoix[i].equals("0") == false && listpoiy[i].equals("0") == false) {
						mItems.add(new TextItem(listcwnum[i],listhp[i],listname[i],listpoix[i],listpoiy[i]));
					}
					Thread.sleep(50);
				}
			}
		} catch (Exception e) {
			return;
		}
	}
	
	
	public class TextItem {
		String item_cwnum;
		String item_hp;
		String item_name;
		String item_poix;
		String item_poiy;

		public TextItem(String item_cwnum,String item_hp,String item_name,String item_poix,String item_poiy) {
			this.item_cwnum = item_cwnum;
			this.item_hp = item_hp;
			this.item_name = item_name;
			this.item_poix = item_poix;
			this.item_poiy = item_poiy;
		}
	}
	
	//****************************
	//현재 위치 반경 원 오버레이
	//*****************************/
	public class CircleOverlay extends Overlay {
		private boolean isChecked;
		private Paint mPaint = new Paint();
		private GeoPoint mCurrentGeoPoint;

		public CircleOverlay() {
			mPaint.setColor(0x3f00008f);
		}

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);

			/**
			* step 1. 지도상에서 반경 1km의 픽셀값을 구한다.
			* step 2. 각 단말의 화면은 사용자마다 해상도가 다를 수 있으므로, 반경 1km의 픽셀 값을 실제 지도상의 픽셀값으로 변환해야 한다.
			*       지도상의 픽셀 값 대입시, 실제 단말의 화면에는 반경 1km값이 화면에 그려진다.
			*/

			int miniMapPixelWidth = mapView.getWidth(); // 미니맵 픽셀(pixel) 가로 길이
			// Both points lie on row 0, so the distance measured is the width of the top edge.
			GeoPoint topLeft = mapView.getProjection().fromPixels(0, 0); //좌측에서부터 x좌표
			GeoPoint bottomRight = mapView.getProjection().fromPixels(mapView.getWidth(), 0); //우측에서부터 x좌표
			float[] distance = new float[1];
			Location.distanceBetween(topLeft.getLatitudeE6() / 1E6, topLeft.getLongitudeE6() / 1E6, bottomRight.getLatitudeE6() / 1E6, bottomRight.getLongitudeE6() / 1E6, distance);

			Point currentPixel = new Point(); //현재 좌표값
			mapView.getProjection().toPixels(mCurrentGeoPoint, currentPixel);

			if (isChecked == true) {
				// Pixels per metre along the top edge times 1000 gives a 1 km radius. For example,
				// 480 px spanning 2400 m gives a 200 px radius.
				canvas.drawCircle(currentPixel.x, currentPixel.y,(float) (miniMapPixelWidth / distance[0] * 1000), mPaint);
			} else {
				float miniSize = 1000;
				canvas.drawCircle(currentPixel.x, currentPixel.y,(float) (miniSize), mPaint);
			}
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}

		public void setCurrentGeoPoint(GeoPoint geoPoint) {
			this.mCurrentGeoPoint = geoPoint;
		}
	}
}
