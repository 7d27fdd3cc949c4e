/*
 * Chooses the start screen from a stored user type. onStart reads TYPE from the kic_taxi
 * preferences: USER opens MainActivity and DRIVER opens DriverMainActivity; any other value calls
 * Init, which shows two buttons that save the choice and open the matching screen. When the opened
 * screen returns any result, this activity finishes.
 */
package ktc.taxi.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectUserType extends Activity {
 
	/**
	 * Assigned in onStart; Init's click handlers rely on it, which holds because Init is only
	 * called from onStart after the assignment.
	 */
	SharedPreferences prefs;
	View selectlayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.select_usertype);		
		
		// The chooser layout is hidden once a choice is made, so it does not show behind the
		// opened screen.
		selectlayout = findViewById(R.id.SeletUserMainLayout);
		
	}
	
	protected void Init(){
		
		selectlayout.setVisibility(View.VISIBLE);
		
		Button userbtn  = (Button)findViewById(R.id.userbtn);
		Button driverbtn  = (Button)findViewById(R.id.driverbtn);
		
		userbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("TYPE", "USER");
				// commit writes the choice synchronously, so the next onStart goes straight to
				// that screen.
				edit.commit();
				
				selectlayout.setVisibility(View.INVISIBLE);
				
				Intent intent = new Intent(SelectUserType.this, MainActivity.class);
				startActivityForResult(intent,0);
				
			}
		});
		
		driverbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("TYPE", "DRIVER");
				edit.commit();
				
				selectlayout.setVisibility(View.INVISIBLE);
				
				Intent intent = new Intent(SelectUserType.this, DriverMainActivity.class);
				startActivityForResult(intent,0);
				
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		finish();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		prefs = this.getSharedPreferences("kic_taxi", MODE_PRIVATE);	
        
		String type = prefs.getString("TYPE", "").toString();
		
		if(type.equals("USER")){
			Intent intent = new Intent(SelectUserType.this, MainActivity.class);
			startActivityForResult(intent,0);
		}else if(type.equals("DRIVER")){			
			Intent intent = new Intent(SelectUserType.this, DriverMainActivity.class);
			startActivityForResult(intent,0);
		}else{
			Init();
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();	
				
	}
}
