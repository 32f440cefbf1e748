/*
 * Shows a live screen of device facts: battery state, memory, CPU architecture, kernel, display,
 * Android version, patch and radio level, bootloader, battery capacity and the app's own version,
 * plus a banner ad. Four receivers on the sticky battery-changed broadcast each fill one battery
 * view as the state changes. A Runnable posted to a main-thread Handler rereads the system values
 * and reposts itself, so memory use stays current until onDestroy removes it. Capacity is read
 * once by reflection in onCreate, and the ad is requested from onCreate and again on every resume.
 */
package daltavik.hardwareliveinfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Hardware extends Activity {


	TextView batt_tech, batt_status, batt_plugged, batt_plug, batt_health;
	private String s_batt_tech;
	private int s_batt_status, s_batt_plugged, s_batt_health;
	private String status;
	private Handler handler;
	Runnable runnable;
	private ActivityManager actManager;
	ActivityManager.MemoryInfo memInfo;
	TextView tv_ram_total, tv_ram_used, tv_architecture, tv_kernel, appversion, tv_systemSoftwareVersion, tv_androidSecuPatchVersion, secupatch;
	TextView appversion2, tv_androidSoftwareVersion, tv_radioVersion, radio;
	/**
	 * Average of the horizontal and vertical density, rewritten on each refresh when both are
	 * nonzero.
	 */
	int dpi;
	private TelephonyManager telephonyManager;

	/**
	 * A health value not listed, including the 0 default, leaves status at its previous value.
	 */
	private BroadcastReceiver broadcastreceiver_health = new BroadcastReceiver() {

		public void onReceive(Context context, Intent batteryintent)
		{	
			s_batt_health = batteryintent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			switch(s_batt_health){
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				status = getResources().getString(R.string.health_unknown);
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				status = getResources().getString(R.string.health_good);
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				status = getResources().getString(R.string.health_overheat);
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				status = getResources().getString(R.string.health_dead);
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				status = getResources().getString(R.string.health_ov);
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				status = getResources().getString(R.string.health_fail);
				break;
			case BatteryManager.BATTERY_HEALTH_COLD:
				status = getResources().getString(R.string.health_cold);
				break;}
			batt_health.setText(status);
		}
	};

	private BroadcastReceiver broadcastreceiver_tech = new BroadcastReceiver() {

		public void onReceive(Context context, Intent batteryintent)
		{	
			// getStringExtra returns null when EXTRA_TECHNOLOGY is absent, and that null is what
			// the view then receives.
			s_batt_tech = batteryintent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			batt_tech.setText(s_batt_tech);
		}
	};

	private BroadcastReceiver broadcastreceiver_status = new BroadcastReceiver() {

		public void onReceive(Context context, Intent batteryintent)
		{
			// The default of 0 matches no status constant, so an intent without the extra shows
			// the error text, as do the not-charging and unknown statuses.
			s_batt_status = batteryintent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

			switch(s_batt_status){
			case BatteryManager.BATTERY_STATUS_CHARGING :
				batt_status.setText(getResources().getString(R.string.status_charging));
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING :
				batt_status.setText(getResources().getString(R.string.status_discharging));
				break;
			case BatteryManager.BATTERY_STATUS_FULL :
				batt_status.setText(getResources().getString(R.string.status_full));
				break;
			default :
				batt_status.setText(getResources().getString(R.string.error));
				break;
			}
		}
	};

	private BroadcastReceiver broadcastreceiver_plugged = new BroadcastReceiver() {

		public void onReceive(Context context, Intent batteryintent)
		{	
			// An EXTRA_PLUGGED of 0 means running on battery; it falls to the default branch,
			// which hides both the source and its label.
			s_batt_plugged = batteryintent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

			switch(s_batt_plugged){
			case BatteryManager.BATTERY_PLUGGED_AC :
				batt_plugged.setText(getResources().getString(R.string.ac));
				batt_plugged.setVisibility(View.VISIBLE);
				batt_plug.setVisibility(View.VISIBLE);
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
			// 3 is the AC (1) and USB (2) flags set together, and it is shown as USB.
			case 3: 
				batt_plugged.setText(getResources().getString(R.string.usb));
				batt_plugged.setVisibility(View.VISIBLE);
				batt_plug.setVisibility(View.VISIBLE);
				break;
			case BatteryManager.BATTERY_PLUGGED_WIRELESS:
				batt_plugged.setText(getResources().getString(R.string.wireless));
				batt_plugged.setVisibility(View.VISIBLE);
				batt_plug.setVisibility(View.VISIBLE);
				break;
			default :
				batt_plugged.setText(getResources().getString(R.string.error));
				batt_plugged.setVisibility(View.GONE);
				batt_plug.setVisibility(View.GONE);
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hardware);



		//create Ad
		adview_layout_hw = (LinearLayout)findViewById(R.id.adview_layout_hw);
		space_hw = (Space)findViewById(R.id.space_hw);

		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);



		//Battery Info
		batt_tech = (TextView)findViewById(R.id.batt_tech);
		batt_tech.setText(s_batt_tech);
		batt_status = (TextView)findViewById(R.id.batt_status);
		batt_plugged = (TextView)findViewById(R.id.batt_plugged);
		batt_plug = (TextView)findViewById(R.id.plug);
		batt_health = (TextView)findViewById(R.id.batt_health);
		IntentFilter intentFilter_tech	= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// BATTERY_CHANGED is sticky, so each receiver gets the current state right away, which
		// may be inside registerReceiver. The batt_* views are therefore looked up above.
		registerReceiver(broadcastreceiver_tech, intentFilter_tech);

		IntentFilter intentFilter_status= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(broadcastreceiver_status, intentFilter_status);

		IntentFilter intentFilter_plugged= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(broadcastreceiver_plugged, intentFilter_plugged);

		IntentFilter intentFilter_health= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(broadcastreceiver_health, intentFilter_health);

		// Must run before batt_cap is filled below, since it sets batt_capacity, which stays null
		// if the reflection fails.
		getBatteryCapacity();



		//Obtain activity manager
		actManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

		//building handler
		handler = new Handler();



		//building runnable
		runnable = new Runnable(){

			// Each run looks its views up again and rewrites every value; it runs on the main
			// thread because the Handler was built there in onCreate.
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void run() {



				//Manufacturer Info
				TextView tv_manufacturer = (TextView)findViewById(R.id.tv_manufacturer);
				tv_manufacturer.setText(Build.BRAND);

				TextView tv_model = (TextView)findViewById(R.id.tv_model);
				tv_model.setText(Build.MODEL);

				TextView tv_device = (TextView)findViewById(R.id.tv_device);
				tv_device.setText(Build.DEVICE);

				TextView tv_board = (TextView)findViewById(R.id.tv_board);
				tv_board.setText(Build.BOARD);

				TextView tv_product = (TextView)findViewById(R.id.tv_product);
				tv_product.setText(String.valueOf(Build.PRODUCT));



				//RAM Info
				tv_ram_total = (TextView)findViewById(R.id.tv_ram_total);
				tv_ram_used = (TextView)findViewById(R.id.tv_ram_used);

				memInfo = new ActivityManager.MemoryInfo();
				actManager.getMemoryInfo(memInfo);

				// 1048576 is 1024 × 1024 and long division truncates, so 3,000,000,000 bytes shows
				// as 2861 MB.
				tv_ram_total.setText(String.valueOf(memInfo.totalMem / 1048576L) + " MB");
				// Memory in use is the total less the available memory.
				tv_ram_used.setText(String.valueOf((memInfo.totalMem - memInfo.availMem) / 1048576L)  + " MB");


				//Architecture Info
				String architecture = System.getProperty("os.arch");
				tv_architecture = (TextView)findViewById(R.id.tv_architecture);
				tv_architecture.setText(architecture);


				//Kernel Info
				String kernel = System.getProperty("os.version");
				tv_kernel = (TextView)findViewById(R.id.tv_kernel);
				tv_kernel.setText(kernel);


				//Display Info
				DisplayMetrics metrics = new DisplayMetrics();
				Display display = getWindowManager().getDefaultDisplay();
				display.getMetrics(metrics);

				TextView tv_screen_resolution = (TextView)findViewById(R.id.tv_screen_resolution);
				tv_screen_resolution.setText(metrics.widthPixels+" x "+metrics.heightPixels);

				TextView  tv_densityDpi = (TextView)findViewById(R.id.tv_densityDpi);

				float xdpi = metrics.xdpi;
				float ydpi = metrics.ydpi;

				// If either axis reports 0 dpi, the density scale factor is shown instead, with no
				// unit.
				if (xdpi == 0 || ydpi ==0) {
					tv_densityDpi.setText(String.valueOf(metrics.density));
				} else{
					// The sum is truncated before halving: 400.5 and 401.2 give (int)801.7 = 801,
					// then 801 / 2 = 400.
					dpi = ((int)(xdpi+ydpi))/2;
					tv_densityDpi.setText(dpi + " dpi");
				}


				//System Software Version
				tv_systemSoftwareVersion = (TextView)findViewById(R.id.tv_systemSoftwareVersion);
				// Shows the integer API level, while the next view shows the release string.
				tv_systemSoftwareVersion.setText(String.valueOf(Build.VERSION.SDK_INT));


				//Android software Version
				tv_androidSoftwareVersion = (TextView)findViewById(R.id.tv_androidSoftwareVersion);
				// The plain release string is set first, so API levels with no case below, older
				// or newer, keep it as is.
				tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE);

				switch (Build.VERSION.SDK_INT) {
    
				case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Ice Cream Sandwich"); 
					break;

				case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Ice Cream Sandwich"); 
					break;

				case Build.VERSION_CODES.JELLY_BEAN:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Jelly Bean");
					break;

				case Build.VERSION_CODES.JELLY_BEAN_MR1:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Jelly Bean");
					break;

				case Build.VERSION_CODES.JELLY_BEAN_MR2:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Jelly Bean");
					break;

				case Build.VERSION_CODES.KITKAT:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " KitKat");
					break;

				case Build.VERSION_CODES.LOLLIPOP:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Lollipop");			
					break;

				case Build.VERSION_CODES.LOLLIPOP_MR1:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Lollipop");
					break;

				case Build.VERSION_CODES.M:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Marshmallow");
					break;

				case Build.VERSION_CODES.N:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " Nougat");
					break;

				case Build.VERSION_CODES.O:
					tv_androidSoftwareVersion.setText(Build.VERSION.RELEASE + " OREO");
					break;

				}


				//Security Patch Version
				tv_androidSecuPatchVersion = (TextView)findViewById(R.id.androidSecuPatchVersion);

				// Any exception here hides both the value and its secupatch label, the same result
				// as on releases before API 23.
				try{
					// SECURITY_PATCH is only available from API 23
					if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
						tv_androidSecuPatchVersion.setVisibility(View.GONE);
						secupatch = (TextView)findViewById(R.id.secupatch);
						secupatch.setVisibility(View.GONE);

					} else{
						tv_androidSecuPatchVersion.setText(Build.VERSION.SECURITY_PATCH); 

					}
				}catch (Exception e){
					tv_androidSecuPatchVersion.setVisibility(View.GONE);
					secupatch = (TextView)findViewById(R.id.secupatch);
					secupatch.setVisibility(View.GONE);

				}


				//Radio version
				tv_radioVersion = (TextView)findViewById(R.id.radioVersion);

				try {
					// getRadioVersion can return null; isEmpty then throws, and the catch hides
					// the value and its label just as an empty string does.
					if (!Build.getRadioVersion().isEmpty()){
						tv_radioVersion.setText(Build.getRadioVersion());
					} else{
						radio = (TextView)findViewById(R.id.radio);
						radio.setVisibility(View.GONE);
						tv_radioVersion.setVisibility(View.GONE);
					}
				} catch (Exception e){
					radio = (TextView)findViewById(R.id.radio);
					radio.setVisibility(View.GONE);
					tv_radioVersion.setVisibility(View.GONE);
				}


				//Device Info
				TextView tv_bootloader = (TextView)findViewById(R.id.tv_bootloader);
				tv_bootloader.setText(Build.BOOTLOADER);



				//this will refresh every 5 seconds
				handler.postDelayed(runnable, 5000);
			}};

		//ad
		addAd();

		//Battery info


		TextView batt_cap = (TextView)findViewById(R.id.batt_cap);
		// Holds null when getBatteryCapacity could not read the power profile.
		batt_cap.setText(batt_capacity);


		// Starts the refresh chain at once; each run then reposts itself after 5000 ms, and
		// onDestroy removes the pending run.
		handler.post(runnable);



		appversion = (TextView)findViewById(R.id.tv_appversion);
		appversion2 = (TextView)findViewById(R.id.tv_appversion2);

		//Application version
		try {
			// Flags of 0 request only the basic package data, which already carries versionName.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			appversion2.setText(pInfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {

			// If the app's own package cannot be found, both the label and the value are hidden.
			appversion.setVisibility(View.GONE);
			appversion2.setVisibility(View.GONE);
		}

	}




	private String batt_capacity;
	/**
	 * Reads the capacity from the internal PowerProfile class by reflection; the double is
	 * concatenated as is, so 3000 becomes "3000.0 mAh".
	 */
	public void getBatteryCapacity() {

		Object powerProfile = null;

		final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

		try {
			// If this fails, powerProfile stays null, and the invoke below throws into its
			// catch.
			powerProfile = Class.forName(POWER_PROFILE_CLASS).getConstructor(Context.class).newInstance(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// invoke returns a boxed Double that the cast unboxes; any failure, a null
			// powerProfile included, leaves batt_capacity unchanged.
			double batteryCapacity = (double) Class
					.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", java.lang.String.class)
					.invoke(powerProfile, "battery.capacity");

			batt_capacity = batteryCapacity + " mAh";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	LinearLayout adview_layout_hw;
	AdView adView;
	private Space space_hw;
	/**
	 * The listener and request below act on the AdView found in the layout at adView_hw, which
	 * replaces the one configured just above.
	 */
	public void addAd(){


		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		adView = (AdView)findViewById(R.id.adView_hw);


		AdRequest adRequest = new AdRequest.Builder()
		.build();


		adView.setFocusable(false);

		adView.setAdListener(new AdListener(){
			public void onAdLoaded(){
				super.onAdLoaded();
				adview_layout_hw.setVisibility(View.VISIBLE);
				space_hw.setVisibility(View.VISIBLE);

				// After a load the ad ignores clicks for 10000 ms (10 s), then a Runnable posted
				// to the view makes it clickable again.
				adView.setClickable(false);
				try {
					adView.postDelayed(new Runnable() {
						public void run() {
							adView.setClickable(true);
						}
					}, 10000);
				}catch (Exception e){
				}
			}

			public void onAdFailedToLoad(int errorCode){
				super.onAdFailedToLoad(errorCode);
				// On failure the view is destroyed and its container and spacer are hidden, so the
				// screen keeps no empty ad gap.
				adView.destroy();
				adview_layout_hw.setVisibility(View.GONE);
				space_hw.setVisibility(View.GONE);
			}
		});





		adView.loadAd(adRequest);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// Receivers are unregistered here and again in onDestroy; unregistering one a second time
		// throws IllegalArgumentException, which the empty catches absorb.
		try{
			unregisterReceiver(broadcastreceiver_tech); 
		} catch (Exception e){
		}
		try{
			unregisterReceiver(broadcastreceiver_status); 
		} catch (Exception e){
		}
		try{
			unregisterReceiver(broadcastreceiver_plugged); 
		} catch (Exception e){
		}
		try{
			unregisterReceiver(broadcastreceiver_health); 
		} catch (Exception e){
		}

	}





	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops the refresh chain so no pending run touches views after the activity is destroyed.
		handler.removeCallbacks(runnable);

		try{
			unregisterReceiver(broadcastreceiver_tech); 
		} catch (Exception e){
		}
		try{
			unregisterReceiver(broadcastreceiver_status); 
		} catch (Exception e){
		}
		try{
			unregisterReceiver(broadcastreceiver_plugged); 
		} catch (Exception e){
		}
		try{
			unregisterReceiver(broadcastreceiver_health); 
		} catch (Exception e){
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including right after onCreate's own call on first start, so each
		// return to the screen requests a fresh ad.
		addAd();

	}

}
