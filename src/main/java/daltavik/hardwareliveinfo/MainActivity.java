/*
 * Presents a settings screen whose switches, steppers, colour sliders and text-size buttons write
 * their values straight into one SharedPreferences file, and whose start button runs a Handler
 * loop that calls startService on NotificationService every UpdateInterval milliseconds. While
 * that loop runs, the activity also writes battery voltage and temperature, GPS coordinates, a
 * compass bearing and a light reading into the same file, so the preferences are the channel
 * between this screen and the service. The stop button reverses the start steps, copies the
 * service's data counters into the totals and re-enables the controls after a short delay.
 * Lifecycle callbacks show, pause and reload a banner ad and release receivers, sensors and the
 * service binding.
 */
package daltavik.hardwareliveinfo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Settings screen that also starts and stops the NotificationService polling loop. Shared state
 * passes through the daltavik.hardwareliveinfo_data preferences.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * mainlayout is dimmed to 0.3 alpha while the loop runs and restored to 1 on stop; adLayout
     * stays hidden until an ad loads.
     */
    private LinearLayout mainlayout, adLayout;
    private LinearLayout masterlayout;
    private Button btn_hardware;
    /**
     * Each switch mirrors one boolean preference key, but switch_temp and switch_gps are inverted:
     * checked means Celsius or GPS_Decimal is stored as false.
     */
    private Switch switch_temp, switch_temp_warning, switch_gps, switch_capacity_warning, switch_night_mode, switch_format_mode, switch_led_warning;
    private Button btn_reset_mobile, btn_reset_wifi, btn_update_plus, btn_update_minus, btn_textsize_small_minus, btn_textsize_small_plus, btn_textsize_extended_minus, btn_textsize_extended_plus;
    private TextView tv_update_interval, tv_usedData_mobile, tv_usedData_wifi, tv_notify_hot, tv_notify_cold, tv_notify_cap_low, tv_notify_cap_high, preview_day, preview_night, tv_LED_heading;
    private TextView colorFB_blue, colorFB_yellow, colorFB_red;
    private TextView tv_textsize_small, tv_textsize_extended, heading_textsize, extended_description;
    /**
     * Only one of these two rows is visible at a time, chosen by extendedView_enabled in
     * updatesettings and in the format switch listener.
     */
    LinearLayout ly_textsize_small, ly_textsize_extended;
    private Spinner spinner;
    private SeekBar colorSlider_red, colorSlider_green, colorSlider_blue;
    private FloatingActionButton floatingActionButton, fab;
    /**
     * Every read in this class goes through this one file, and every write goes through the shared
     * editor below.
     */
    private SharedPreferences sharedPreferences;
    /**
     * A single editor is shared by every handler, receiver and sensor listener; each write calls
     * apply, which updates the in-memory values at once, so a later read in the same handler
     * already sees them.
     */
    private SharedPreferences.Editor editor;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Records whether locationListener is currently registered, so the loop registers it at most
     * once while GPS is on and removes it only when it was added.
     */
    private boolean GPSListener_enabled = false;

    /**
     * Scratch text reused by assignUsedData for both the Wi-Fi and the mobile label.
     */
    String result;

    /**
     * Loaded from UpdateInterval in onCreate and changed only by the steppers, which move it in
     * 1000 ms steps; starting from the 5000 default it stays between 3000 and 10000.
     */
    private int updateInterval; // ms

    /**
     * Scratch colour channels, each 0 to 255 to match the slider maximum and Color.rgb.
     */
    private int color_red, color_green, color_blue;
    /**
     * Sizes passed to TextView.setTextSize(float), which reads them as sp; the steppers keep the
     * small size between 6 and 15 when it starts inside that range.
     */
    private int textsize_small;
    /**
     * The extended size is kept between 8 and 18 in the same way.
     */
    private int textsize_extended;
    /**
     * Both are replaced on every start and every stop; the start runnable reposts itself, the stop
     * runnable runs once.
     */
    Handler handler;
    Runnable runnable;
    private Space space_ad;
    /**
     * Used only for bindService; the loop and stopService use the separate intent field.
     */
    Intent notification_Service;
    ServiceConnection mServerConn;
    /**
     * Set by assignColor from the spinner label; at most one is true for a given label when the
     * four strings differ.
     */
    Boolean day, night, textDay, textNight;
    private Sensor magnet, light;
    /**
     * Created on start and passed to startService each tick and to stopService on stop and
     * destroy.
     */
    private Intent intent;
    private SensorManager sensorManager_compass;
    /**
     * Holds the azimuth rounded to whole degrees before it is stored and mapped to a point name.
     */
    private double compass_degree;
    private String longitude, latitude;
    String point_names;
    /**
     * Taken from the layout in addAd; this view receives the ad request and the listener.
     */
    private AdView mAdView;
    /**
     * Built in code on each addAd call and paused, resumed and destroyed together with mAdView.
     */
    AdView adView;
    AdRequest adRequest;
    SensorManager sMgr;

    /**
     * Registered on start and unregistered on stop or destroy; each battery broadcast overwrites
     * Battery_Temp.
     */
    private BroadcastReceiver broadcastreceiver_Temp = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The battery temperature extra is in tenths of a degree Celsius, so 253 is stored as
            // 25.3.
            editor.putFloat("Battery_Temp", (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0))/10f).apply();
    }};

    /**
     * The voltage extra is stored as a float without any scaling, unlike the temperature; a
     * missing extra stores 0.
     */
    private BroadcastReceiver broadcastreceiver_Volt = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            editor.putFloat("Battery_Volt", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)).apply();
        }};

    /**
     * Kept in fields so the stop button and onDestroy can unregister the same instances that start
     * registered.
     */
    SensorEventListener magnetSensorEventListener;
    SensorEventListener lightSensorEventListener;

    /**
     * Binds the views, restores switch states from preferences before any listener exists, wires
     * every control, and ends by syncing settings, the ad, the LED row, the colour swatches and
     * the data labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
        adLayout = (LinearLayout) findViewById(R.id.adLayout);
        masterlayout = (LinearLayout) findViewById(R.id.masterlayout);

        // Hidden until onAdLoaded reveals it, so a failed or slow ad leaves no empty gap.
        adLayout.setVisibility(View.GONE);

        space_ad = (Space) findViewById(R.id.space_ad);

        // Every key read or written in this class lives in this one private file.
        sharedPreferences = getSharedPreferences("daltavik.hardwareliveinfo_data", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        switch_temp = (Switch) findViewById(R.id.switch_temp);
        switch_gps = (Switch) findViewById(R.id.switch_gps);
        switch_temp_warning = (Switch) findViewById(R.id.switch_temp_warning);
        switch_capacity_warning = (Switch) findViewById(R.id.switch_capacity_warning);
        switch_night_mode = (Switch) findViewById(R.id.switch_night_mode);
        switch_format_mode = (Switch) findViewById(R.id.switch_format_mode);
        switch_led_warning = (Switch) findViewById(R.id.switch_led_warning);

        btn_reset_mobile = (Button) findViewById(R.id.btn_reset_mobile);
        btn_reset_wifi = (Button) findViewById(R.id.btn_reset_wifi);

        btn_update_plus = (Button) findViewById(R.id.btn_update_plus);
        btn_update_minus = (Button) findViewById(R.id.btn_update_minus);

        tv_update_interval = (TextView) findViewById(R.id.tv_update_interval);
        tv_usedData_mobile = (TextView) findViewById(R.id.tv_usedData_mobile);
        tv_usedData_wifi = (TextView) findViewById(R.id.tv_usedData_wifi);

        btn_textsize_small_minus = (Button) findViewById(R.id.btn_textsize_small_minus);
        btn_textsize_small_plus = (Button) findViewById(R.id.btn_textsize_small_plus);
        btn_textsize_extended_minus = (Button) findViewById(R.id.btn_textsize_extended_minus);
        btn_textsize_extended_plus = (Button) findViewById(R.id.btn_textsize_extended_plus);

        tv_textsize_small = (TextView) findViewById(R.id.tv_textsize_small);
        tv_textsize_extended = (TextView) findViewById(R.id.tv_textsize_extended);
        heading_textsize = (TextView) findViewById(R.id.heading_textsize);
        ly_textsize_small = (LinearLayout) findViewById(R.id.ly_textsize_small);
        ly_textsize_extended = (LinearLayout) findViewById(R.id.ly_textsize_extended);
        preview_day = (TextView) findViewById(R.id.preview_day);
        preview_night = (TextView) findViewById(R.id.preview_night);
        colorFB_blue = (TextView) findViewById(R.id.colorFB_blue);
        colorFB_yellow = (TextView) findViewById(R.id.colorFB_yellow);
        colorFB_red = (TextView) findViewById(R.id.colorFB_red);

        tv_notify_hot = (TextView) findViewById(R.id.tv_notify_hot);
        tv_notify_cold = (TextView) findViewById(R.id.tv_notify_cold);
        tv_notify_cap_low = (TextView) findViewById(R.id.tv_notify_cap_low);
        tv_notify_cap_high = (TextView) findViewById(R.id.tv_notify_cap_high);

        tv_LED_heading = (TextView) findViewById(R.id.tv_LED_heading);

        extended_description = (TextView) findViewById(R.id.extended_description);

        spinner = (Spinner) findViewById(R.id.spinner);

        colorSlider_red = (SeekBar) findViewById(R.id.colorSlider_red);
        colorSlider_green = (SeekBar) findViewById(R.id.colorSlider_green);
        colorSlider_blue = (SeekBar) findViewById(R.id.colorSlider_blue);

        // Each channel slider runs from 0 to 255, the range Color.rgb accepts.
        colorSlider_red.setMax(255);
        colorSlider_green.setMax(255);
        colorSlider_blue.setMax(255);

        floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The stored interval seeds the field once; from here on the steppers change the field and
        // write it back.
        updateInterval = sharedPreferences.getInt("UpdateInterval", 5000); // default: 5 sec

        // The capacity thresholds are fixed labels; only the temperature labels change with the
        // unit in setInfos.
        tv_notify_cap_low.setText("< 15 %");
        tv_notify_cap_high.setText("> 90 %");
        extended_description.setText("Lux, GPS, " + getResources().getString(R.string.compass) + ", " + getResources().getString(R.string.uptime));


        // button Hardware
        btn_hardware = (Button) findViewById(R.id.btn_hardware);
        btn_hardware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Hardware.class));
            }
        });

        // set Switches
        if(sharedPreferences.getBoolean("Celsius", true)){
            // Celsius true, also the default for a missing key, leaves the switch off. These
            // setChecked calls run before any OnCheckedChangeListener is attached below, so none
            // of them writes back or calls setInfos.
            switch_temp.setChecked(false);
        }else{
            switch_temp.setChecked(true);
        }

        // Same inverted mapping: a stored or default GPS_Decimal of true leaves the switch off.
        if(sharedPreferences.getBoolean("GPS_Decimal", true)){
            switch_gps.setChecked(false);
        }else{
            switch_gps.setChecked(true);
        }

        // The warning, LED, night and format switches map directly, each defaulting to off when
        // its key is missing.
        if(sharedPreferences.getBoolean("TempWarning", false)){
            switch_temp_warning.setChecked(true);
        }else{
            switch_temp_warning.setChecked(false);
        }

        if(sharedPreferences.getBoolean("CapacityWarning", false)){
            switch_capacity_warning.setChecked(true);
        }else{
            switch_capacity_warning.setChecked(false);
        }

        if(sharedPreferences.getBoolean("LED_Warning", false)){
            switch_led_warning.setChecked(true);
        }else{
            switch_led_warning.setChecked(false);
        }

        if(sharedPreferences.getBoolean("NightModeActive", false)){
            switch_night_mode.setChecked(true);
        }else{
            switch_night_mode.setChecked(false);
        }

        if(sharedPreferences.getBoolean("extendedView_enabled", false)){
            switch_format_mode.setChecked(true);
        }else{
            switch_format_mode.setChecked(false);
        }

        // updatesettings writes the switch states back and loads text sizes and the interval
        // label, assignColorsOnStart paints the previews and stores default colours, and setInfos
        // picks the unit for the temperature thresholds.
        updatesettings();
        assignColorsOnStart();
        setInfos();

        btn_update_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 10000 or more the press only disables plus. Worked example: from 5000, five
                // presses reach 10000 and the sixth only disables the button.
                if(updateInterval >= 10000){
                    btn_update_plus.setEnabled(false);
                    btn_update_minus.setEnabled(true);
                }else{
                    updateInterval = updateInterval + 1000;
                    editor.putInt("UpdateInterval", updateInterval).apply();
                    btn_update_plus.setEnabled(true);
                    btn_update_minus.setEnabled(true);
                }
                // The label uses integer division, so 5000 shows "5 s"; it rereads the key, which
                // apply has already updated in memory.
                tv_update_interval.setText(String.valueOf(sharedPreferences.getInt("UpdateInterval", 5000)/1000) + " s");
            }
        });

        btn_update_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 3000 or less the press only disables minus; from 5000, two presses reach
                // 3000.
                if(updateInterval <= 3000){
                    btn_update_minus.setEnabled(false);
                    btn_update_plus.setEnabled(true);
                }else{
                    updateInterval= updateInterval - 1000;
                    editor.putInt("UpdateInterval", updateInterval).apply();
                    btn_update_minus.setEnabled(true);
                    btn_update_plus.setEnabled(true);
                }
                tv_update_interval.setText(String.valueOf(sharedPreferences.getInt("UpdateInterval", 5000)/1000) + " s");
            }
        });


        btn_textsize_small_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 6 or below the press only disables minus; otherwise one sp is taken off and
                // stored, and the sample text is resized either way.
                if(textsize_small <= 6){
                    btn_textsize_small_minus.setEnabled(false);
                    btn_textsize_small_plus.setEnabled(true);
                }else{
                    textsize_small=textsize_small - 1;
                    editor.putInt("textsize_small", textsize_small).apply();
                    btn_textsize_small_minus.setEnabled(true);
                    btn_textsize_small_plus.setEnabled(true);
                }
                tv_textsize_small.setTextSize(textsize_small);
            }
        });

        btn_textsize_small_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 15 or above the press only disables plus; from the default 11, four presses
                // reach 15.
                if(textsize_small >= 15){
                    btn_textsize_small_plus.setEnabled(false);
                    btn_textsize_small_minus.setEnabled(true);
                }else{
                    textsize_small=textsize_small + 1;
                    editor.putInt("textsize_small", textsize_small).apply();
                    btn_textsize_small_plus.setEnabled(true);
                    btn_textsize_small_minus.setEnabled(true);
                }
                tv_textsize_small.setTextSize(textsize_small);
            }
        });

        btn_textsize_extended_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lower bound 8 for the extended size; from the default 14, six presses reach 8.
                if(textsize_extended <= 8){
                    btn_textsize_extended_minus.setEnabled(false);
                    btn_textsize_extended_plus.setEnabled(true);
                }else{
                    textsize_extended=textsize_extended - 1;
                    editor.putInt("textsize_extended", textsize_extended).apply();
                    btn_textsize_extended_minus.setEnabled(true);
                    btn_textsize_extended_plus.setEnabled(true);
                }
                tv_textsize_extended.setTextSize(textsize_extended);
            }
        });

        btn_textsize_extended_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Upper bound 18; from the default 14, four presses reach 18.
                if(textsize_extended >= 18){
                    btn_textsize_extended_plus.setEnabled(false);
                    btn_textsize_extended_minus.setEnabled(true);
                }else{
                    textsize_extended=textsize_extended + 1;
                    editor.putInt("textsize_extended", textsize_extended).apply();
                    btn_textsize_extended_plus.setEnabled(true);
                    btn_textsize_extended_minus.setEnabled(true);
                }
                tv_textsize_extended.setTextSize(textsize_extended);
            }
        });

        // The spinner items come from a resource array; the position order must match the four
        // cases below and the label strings assignColor compares against.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 loads the day background, 1 the night background, 2 the day text and
                // 3 the night text colour into the sliders; a missing key gives 0.
                switch (position) {
                    case 0:
                        // setProgress from code reports fromUser as false, so the slider listeners
                        // skip assignColor and these loads never write anything back.
                        colorSlider_red.setProgress(sharedPreferences.getInt("color_day_bg_r", 0));
                        colorSlider_green.setProgress(sharedPreferences.getInt("color_day_bg_g", 0));
                        colorSlider_blue.setProgress(sharedPreferences.getInt("color_day_bg_b", 0));
                        break;
                    case 1:
                        colorSlider_red.setProgress(sharedPreferences.getInt("color_night_bg_r", 0));
                        colorSlider_green.setProgress(sharedPreferences.getInt("color_night_bg_g", 0));
                        colorSlider_blue.setProgress(sharedPreferences.getInt("color_night_bg_b", 0));
                        break;
                    case 2:
                        colorSlider_red.setProgress(sharedPreferences.getInt("color_day_txt_r", 0));
                        colorSlider_green.setProgress(sharedPreferences.getInt("color_day_txt_g", 0));
                        colorSlider_blue.setProgress(sharedPreferences.getInt("color_day_txt_b", 0));
                        break;
                    case 3:
                        colorSlider_red.setProgress(sharedPreferences.getInt("color_night_txt_r", 0));
                        colorSlider_green.setProgress(sharedPreferences.getInt("color_night_txt_g", 0));
                        colorSlider_blue.setProgress(sharedPreferences.getInt("color_night_txt_b", 0));
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // The boolean is fromUser, so only drags and key presses call assignColor; programmatic
        // loads from the spinner are ignored.
        colorSlider_red.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b == true) {
                    assignColor();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        colorSlider_green.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b == true) {
                    assignColor();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        colorSlider_blue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b == true) {
                    assignColor();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        //Switches
        switch_temp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked stores Celsius as false; setInfos then redraws both temperature
                // thresholds in the new unit.
                if (switch_temp.isChecked()){
                    editor.putBoolean("Celsius", false).apply();
                }
                else{
                    editor.putBoolean("Celsius", true).apply();
                }
                setInfos();
            }
        });

        switch_gps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked stores GPS_Decimal as false, the same inverted mapping used in onCreate.
                if (switch_gps.isChecked()){
                    editor.putBoolean("GPS_Decimal", false).apply();
                }
                else{
                    editor.putBoolean("GPS_Decimal", true).apply();
                }
            }
        });

        switch_temp_warning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // After the store, enableLEDFeedback shows the LED switch when either warning is
                // on and updateColorFB repaints the colour swatches.
                if (switch_temp_warning.isChecked()){
                    editor.putBoolean("TempWarning", true).apply();
                }
                else{
                    editor.putBoolean("TempWarning", false).apply();
                }
                // The capacity listener below runs the same two refreshes so both warnings drive
                // the LED row and swatches.
                enableLEDFeedback();
                updateColorFB();
            }
        });

        switch_capacity_warning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (switch_capacity_warning.isChecked()){
                    editor.putBoolean("CapacityWarning", true).apply();
                }
                else{
                    editor.putBoolean("CapacityWarning", false).apply();
                }
                enableLEDFeedback();
                updateColorFB();
            }
        });

        switch_led_warning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only stores the key; it has no visible effect on this screen.
                if (switch_led_warning.isChecked()){
                    editor.putBoolean("LED_Warning", true).apply();
                }
                else{
                    editor.putBoolean("LED_Warning", false).apply();
                }

            }
        });



        // Zeroes the total, service and start counters for mobile data, then redraws both data
        // labels.
        btn_reset_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three writes are chained on one editor so a single apply stores them
                // together.
                editor.putLong("mobileData_Total", 0).putLong("mobileData_Service", 0).putLong("mobileData_start", 0).apply();
                assignUsedData();
            }
        });

        btn_reset_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putLong("wifiData_Total", 0).putLong("wifiData_Service", 0).putLong("wifiData_start", 0).apply();
                assignUsedData();
            }
        });

        // Only the key is stored; nothing on this screen reacts to it.
        switch_night_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (switch_night_mode.isChecked()){
                    editor.putBoolean("NightModeActive", true).apply();
                }
                else{
                    editor.putBoolean("NightModeActive", false).apply();
                }

            }
        });

        switch_format_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the switch shows the extended text-size row and heading; unchecking
                // shows the small one; the key also decides whether start sets up GPS, compass and
                // light.
                if (switch_format_mode.isChecked()){
                    editor.putBoolean("extendedView_enabled", true).apply();
                    ly_textsize_small.setVisibility(View.GONE);
                    ly_textsize_extended.setVisibility(View.VISIBLE);
                    heading_textsize.setText(getResources().getString(R.string.textsize_extended));
                }
                else{
                    editor.putBoolean("extendedView_enabled", false).apply();
                    ly_textsize_small.setVisibility(View.VISIBLE);
                    ly_textsize_extended.setVisibility(View.GONE);
                    heading_textsize.setText(getResources().getString(R.string.textsize_small));
                }
            }
        });

        // The explicit intent is built once; the start button binds with it.
        notification_Service = new Intent(getApplicationContext(), NotificationService.class);

        // Start sequence: store the start time and flags, dim and disable every control so
        // settings stay fixed while running, bind the service, register battery receivers,
        // snapshot traffic baselines, set up extended sensors if enabled, vibrate and start the
        // loop.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StartTime is the wall-clock time of this press, in milliseconds.
                editor.putLong("StartTime", System.currentTimeMillis()).apply();

                editor.putBoolean("serviceEnabled", true).apply();
                editor.putBoolean("Kill", false).apply();

                // The dimmed layout and disabled controls stay that way until the stop button's
                // delayed runnable restores them.
                mainlayout.setAlpha(0.3f);
                spinner.setEnabled(false);

                floatingActionButton.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);

                switch_temp.setEnabled(false);
                switch_gps.setEnabled(false);
                switch_temp_warning.setEnabled(false);
                switch_capacity_warning.setEnabled(false);
                switch_night_mode.setEnabled(false);
                switch_format_mode.setEnabled(false);
                switch_led_warning.setEnabled(false);

                btn_reset_mobile.setEnabled(false);
                btn_reset_wifi.setEnabled(false);

                btn_update_minus.setEnabled(false);
                btn_update_plus.setEnabled(false);

                colorSlider_red.setEnabled(false);
                colorSlider_green.setEnabled(false);
                colorSlider_blue.setEnabled(false);

                btn_textsize_extended_minus.setEnabled(false);
                btn_textsize_extended_plus.setEnabled(false);
                btn_textsize_small_minus.setEnabled(false);
                btn_textsize_small_plus.setEnabled(false);


                // The connection ignores both callbacks; binding with BIND_AUTO_CREATE creates the
                // service and keeps it bound until unbindService on stop or destroy.
                mServerConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };

                bindService(notification_Service, mServerConn, BIND_AUTO_CREATE);


                // ACTION_BATTERY_CHANGED is a sticky broadcast, so each receiver gets the current
                // battery state as soon as it is registered and then on every change.
                registerReceiver(broadcastreceiver_Volt, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                registerReceiver(broadcastreceiver_Temp, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                // A positive mobile receive count is the condition for taking baselines. The Wi-Fi
                // baseline is total minus mobile, for receive and transmit together: total rx 900,
                // mobile rx 300, total tx 200, mobile tx 50 give a Wi-Fi start of 750 and a mobile
                // start of 350.
                if (TrafficStats.getMobileRxBytes() > 0) {
                    editor.putLong("wifiData_start", ((TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes() + TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()))).apply();
                    editor.putLong("mobileData_start", (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes())).apply();
                    editor.putBoolean("hasStartValue", true).apply();
                } else {
                    editor.putBoolean("hasStartValue", false).apply();
                }

                // extendedView_enabled is written by updatesettings during onCreate, so the stored
                // value, not the true default, decides this branch.
                if (sharedPreferences.getBoolean("extendedView_enabled", true)){

                    // Listener
                    // GPS
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                    // The listener is only created here; the loop registers it once the GPS
                    // provider is on, and removes it again when the provider goes off.
                    locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Each coordinate becomes its decimal string cut to at most 10
                            // characters, so 12.345678901 is stored as "12.3456789"; Math.min
                            // leaves shorter strings whole.
                            longitude = String.valueOf(location.getLongitude());
                            editor.putString("longitude", longitude.substring(0, Math.min(longitude.length(), 10))).apply();
                            latitude = String.valueOf(location.getLatitude());
                            editor.putString("latitude", latitude.substring(0, Math.min(latitude.length(), 10))).apply();
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle) {
                        }

                        @Override
                        public void onProviderEnabled(String s) {
                        }

                        @Override
                        public void onProviderDisabled(String s) {
                        }
                    };

                    // Compass
                    sensorManager_compass = (SensorManager) getSystemService(SENSOR_SERVICE);
                    // Orientation sensor events carry the azimuth in degrees in values[0].
                    magnet = sensorManager_compass.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                    magnetSensorEventListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged(SensorEvent sensorEvent) {
                            // Math.round gives whole degrees, so 47.6 becomes 48 before it is
                            // stored as a float.
                            compass_degree = Math.round(sensorEvent.values[0]);
                            editor.putFloat("compass_degree", (float) compass_degree).apply();

                            // The branches map the bearing onto sixteen 22.5 degree sectors, with
                            // north wrapping both ends, below 11.25 and from 348.75 up. Example:
                            // 48 falls in 33.75 to 56.25 and stores the NE string.
                            if(0 <= compass_degree && (compass_degree) < 11.25){
                                //North
                                editor.putString("point_names", getResources().getString(R.string.N)).apply();
                            }else if(348.75 <= compass_degree){
                                //North
                                editor.putString("point_names", getResources().getString(R.string.N)).apply();
                            }else if(11.25  <= compass_degree && (compass_degree) < 33.75){
                                //NNE
                                editor.putString("point_names", getResources().getString(R.string.NNE)).apply();
                            }else if(33.75 <= compass_degree && (compass_degree) < 56.25){
                                //NE
                                editor.putString("point_names", getResources().getString(R.string.NE)).apply();
                            }else if(56.25 <= compass_degree && (compass_degree) < 78.75){
                                //ENE
                                editor.putString("point_names", getResources().getString(R.string.ENE)).apply();
                            }else if(78.75 <= compass_degree && (compass_degree) < 101.25){
                                //East
                                editor.putString("point_names", getResources().getString(R.string.E)).apply();
                            }else if(101.25 <= compass_degree && (compass_degree) < 123.75){
                                //ESE
                                editor.putString("point_names", getResources().getString(R.string.ESE)).apply();
                            }else if(123.75 <= compass_degree && (compass_degree) < 146.25){
                                //SE
                                editor.putString("point_names", getResources().getString(R.string.SE)).apply();
                            }else if(146.25 <= compass_degree && (compass_degree) < 168.75){
                                //SSE
                                editor.putString("point_names", getResources().getString(R.string.SSE)).apply();
                            }else if(168.75 <= compass_degree && (compass_degree) < 191.25){
                                //South
                                editor.putString("point_names", getResources().getString(R.string.S)).apply();
                            }else if(191.25 <= compass_degree && (compass_degree) < 213.75){
                                //SSW
                                editor.putString("point_names", getResources().getString(R.string.SSW)).apply();
                            }else if(213.75 <= compass_degree && (compass_degree) < 236.25){
                                //SW
                                editor.putString("point_names", getResources().getString(R.string.SW)).apply();
                            }else if(236.25 <= compass_degree && (compass_degree) < 258.75){
                                //WSW
                                editor.putString("point_names", getResources().getString(R.string.WSW)).apply();
                            }else if(258.75 <= compass_degree && (compass_degree) < 281.25){
                                //West
                                editor.putString("point_names", getResources().getString(R.string.W)).apply();
                            }else if(281.25 <= compass_degree && (compass_degree) < 303.75){
                                //WNW
                                editor.putString("point_names", getResources().getString(R.string.WNW)).apply();
                            }else if(281.25 <= compass_degree && (compass_degree) < 326.25){
                                //NW
                                editor.putString("point_names", getResources().getString(R.string.NW)).apply();
                            }else if(326.25 <= compass_degree && (compass_degree) < 348.75){
                                //NNW
                                editor.putString("point_names", getResources().getString(R.string.NNW)).apply();
                            }
                        }
                        @Override
                        public void onAccuracyChanged(Sensor sensor, int i) {
                        }
                    };
                    // The third argument is the sampling period hint, computed as twice the
                    // interval minus 1000; with the default 5000 this gives 9000.
                    sensorManager_compass.registerListener(magnetSensorEventListener, magnet, (sharedPreferences.getInt("UpdateInterval", 5000) + sharedPreferences.getInt("UpdateInterval", 5000) - 1000));

                    // Light
                    sMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
                    // The light sensor reuses the same period expression as the compass.
                    light = sMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
                    lightSensorEventListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged(SensorEvent sensorEvent) {
                            // Stores the raw lux reading as its float text, for example "320.0".
                            editor.putString("lux", String.valueOf(sensorEvent.values[0])).apply();
                        }

                        @Override
                        public void onAccuracyChanged(Sensor sensor, int i) {
                        }
                    };
                    sMgr.registerListener(lightSensorEventListener, light, (sharedPreferences.getInt("UpdateInterval", 5000) + sharedPreferences.getInt("UpdateInterval", 5000) - 1000));
                }

                // Pattern {0, 69} vibrates for 69 ms with no delay, and -1 means it does not
                // repeat.
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {0, 69};
                vibrator.vibrate(pattern, -1);

                // A fresh Handler on the main thread is created on each start, so the loop's
                // callbacks run on the UI thread.
                handler = new Handler();
                intent = new Intent(getApplicationContext(), NotificationService.class);

                // One tick: clear Kill, add or drop the GPS listener to match the provider state,
                // call startService, then schedule the next tick.
                runnable = new Runnable () {
                    public void run () {
                        // Kill is reset to false on every tick; the stop button sets it true only
                        // after removing this callback.
                        editor.putBoolean("Kill", false).apply();

                            if(sharedPreferences.getBoolean("extendedView_enabled", true)){

                                // request GPS updates once the provider is on, drop them when it is off
                                if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && GPSListener_enabled == false){
                                    // Asks for GPS fixes with a 5 ms minimum time and no minimum
                                    // distance; the flag then stops later ticks from registering
                                    // again.
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 0, locationListener);
                                    GPSListener_enabled = true;
                                }
                                // When the provider is switched off while registered, the updates
                                // are dropped and the flag cleared, so the next tick re-registers
                                // once GPS is back.
                                if(locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && GPSListener_enabled == true){
                                    locationManager.removeUpdates(locationListener);
                                    GPSListener_enabled = false;
                                }
                            }

                        // Calling startService on a running service delivers another start to it,
                        // so the service gets one start per tick; any exception is swallowed so
                        // the loop keeps going.
                        try {
                            startService(intent);
                        } catch (Exception ex) {

                        }

                        // Removing pending callbacks first keeps at most one tick queued; the
                        // delay is reread each tick from UpdateInterval.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, sharedPreferences.getInt("UpdateInterval", 5000));
                    }
                };

                // FirstRun is set before the first tick; handler.post runs that tick on the next
                // pass of the main message loop.
                editor.putBoolean("FirstRun", true).apply();
                handler.post(runnable);
            }
        });


        // Stop sequence: move the service's counters into the totals, set Kill, tear down the
        // loop, service, receivers and sensors, schedule the UI re-enable and clear notifications.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The service counters become the totals that assignUsedData shows once the
                // delayed runnable runs.
                editor.putLong("wifiData_Total", sharedPreferences.getLong("wifiData_Service", 0)).apply();

                // data used by mobile
                editor.putLong("mobileData_Total", sharedPreferences.getLong("mobileData_Service", 0)).apply();


                // Set before teardown; later read to decide whether to cancel notifications.
                editor.putBoolean("Kill", true).apply();

                // If any step throws, for example unbinding with no binding, the rest is skipped,
                // the controls stay disabled and a different vibration signals it.
                try {
                    editor.putBoolean("serviceEnabled", false).apply();
                    // Removing the loop callback first stops new startService calls before the
                    // service is stopped.
                    handler.removeCallbacks(runnable);
                    stopService(intent);
                    unbindService(mServerConn);
                    unregisterReceiver(broadcastreceiver_Volt);
                    unregisterReceiver(broadcastreceiver_Temp);

                    // The same key that decided setup at start decides teardown, so listeners are
                    // only unregistered where they were created.
                    if (sharedPreferences.getBoolean("extendedView_enabled", true)){
                        sensorManager_compass.unregisterListener(magnetSensorEventListener, magnet);
                        sMgr.unregisterListener(lightSensorEventListener, light);
                        if (GPSListener_enabled){
                            locationManager.removeUpdates(locationListener);
                            GPSListener_enabled = false;
                        }
                    }

                    // The runnable redraws the data labels and re-enables all controls, swapping
                    // the stop button back for the start button.
                    handler = new Handler();
                    runnable = new Runnable () {
                        public void run () {

                            assignUsedData();

                            switch_temp.setEnabled(true);
                            switch_gps.setEnabled(true);
                            switch_temp_warning.setEnabled(true);
                            switch_capacity_warning.setEnabled(true);
                            switch_led_warning.setEnabled(true);
                            switch_night_mode.setEnabled(true);
                            switch_format_mode.setEnabled(true);

                            btn_reset_mobile.setEnabled(true);
                            btn_reset_wifi.setEnabled(true);

                            btn_update_minus.setEnabled(true);
                            btn_update_plus.setEnabled(true);

                            colorSlider_red.setEnabled(true);
                            colorSlider_green.setEnabled(true);
                            colorSlider_blue.setEnabled(true);

                            spinner.setEnabled(true);

                            btn_textsize_extended_minus.setEnabled(true);
                            btn_textsize_extended_plus.setEnabled(true);
                            btn_textsize_small_minus.setEnabled(true);
                            btn_textsize_small_plus.setEnabled(true);

                            fab.setVisibility(View.GONE);
                            floatingActionButton.setVisibility(View.VISIBLE);

                            mainlayout.setAlpha(1);
                        }
                    };

                    editor.putBoolean("FirstRun", true).apply();
                    // The controls come back 1306 ms after the press.
                    handler.postDelayed(runnable, 1306);

                    // Kill was set true above, so this normally cancels all of this app's
                    // notifications.
                    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    if (sharedPreferences.getBoolean("Kill", true)) {
                        nm.cancelAll();
                    }

                } catch (Exception ex) {
                    // Pattern {0, 100, 100} gives one 100 ms pulse; it marks a failed stop, unlike
                    // the 69 ms pulse at the end of a good one.
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = {0, 100, 100};
                    vibrator.vibrate(pattern, -1);
                    return;
                }

                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {0, 69};
                vibrator.vibrate(pattern, -1);
            }
        });

        addAd();
        enableLEDFeedback();
        updatesettings();
        updateColorFB();
        assignUsedData();
    }

    /**
     * Resets the three swatch colours before the checks so the capacity-only case, which turns the
     * blue and red swatches yellow, does not carry over after a switch change.
     */
    private void updateColorFB() {
        colorFB_blue.setBackgroundColor(Color.parseColor("#00c8ff"));
        colorFB_yellow.setBackgroundColor(Color.parseColor("#ffdc32"));
        colorFB_red.setBackgroundColor(Color.parseColor("#ff0000"));

        // Any state with the temperature warning on shows all three swatches in their own colours;
        // the two cases below cover capacity only, three yellow swatches, and both off, all
        // hidden.
        if (switch_temp_warning.isChecked() && switch_capacity_warning.isChecked()){
            colorFB_blue.setVisibility(View.VISIBLE);
            colorFB_yellow.setVisibility(View.VISIBLE);
            colorFB_red.setVisibility(View.VISIBLE);
        }

        if (switch_temp_warning.isChecked() && !switch_capacity_warning.isChecked()){
            colorFB_blue.setVisibility(View.VISIBLE);
            colorFB_yellow.setVisibility(View.VISIBLE);
            colorFB_red.setVisibility(View.VISIBLE);
        }

        if (!switch_temp_warning.isChecked() && switch_capacity_warning.isChecked()){
            colorFB_blue.setBackgroundColor(Color.parseColor("#ffdc32"));
            colorFB_red.setBackgroundColor(Color.parseColor("#ffdc32"));
            colorFB_blue.setVisibility(View.VISIBLE);
            colorFB_yellow.setVisibility(View.VISIBLE);
            colorFB_red.setVisibility(View.VISIBLE);
        }

        if (!switch_temp_warning.isChecked() && !switch_capacity_warning.isChecked()){
            colorFB_blue.setVisibility(View.GONE);
            colorFB_yellow.setVisibility(View.GONE);
            colorFB_red.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the three sliders and, by the spinner label, paints one preview and stores the three
     * channel keys for that target; a label that matches none stores nothing.
     */
    public void assignColor() {
        color_red = colorSlider_red.getProgress();
        color_green = colorSlider_green.getProgress();
        color_blue = colorSlider_blue.getProgress();


        // Labels are compared as text, so these four string resources must equal the spinner array
        // entries for any branch to run.
        day = spinner.getSelectedItem().toString().equals(getResources().getString(R.string.Day));
        night = spinner.getSelectedItem().toString().equals(getResources().getString(R.string.Night));
        textDay = spinner.getSelectedItem().toString().equals(getResources().getString(R.string.textDay));
        textNight = spinner.getSelectedItem().toString().equals(getResources().getString(R.string.textNight));


        // The day branch reads the sliders again, giving the same values as above.
        if(day == true){
            color_red = colorSlider_red.getProgress();
            color_green = colorSlider_green.getProgress();
            color_blue = colorSlider_blue.getProgress();
            preview_day.setBackgroundColor(Color.rgb(color_red,color_green,color_blue));
            editor.putInt("color_day_bg_r", color_red);
            editor.putInt("color_day_bg_g", color_green);
            editor.putInt("color_day_bg_b", color_blue);
            editor.apply();
        }else if(night == true){
            preview_night.setBackgroundColor(Color.rgb(color_red,color_green,color_blue));
            editor.putInt("color_night_bg_r", color_red);
            editor.putInt("color_night_bg_g", color_green);
            editor.putInt("color_night_bg_b", color_blue);
            editor.apply();
        }else if(textDay == true){
            preview_day.setTextColor(Color.rgb(color_red,color_green,color_blue));
            editor.putInt("color_day_txt_r", color_red);
            editor.putInt("color_day_txt_g", color_green);
            editor.putInt("color_day_txt_b", color_blue);
            editor.apply();
        }else if(textNight == true){
            preview_night.setTextColor(Color.rgb(color_red,color_green,color_blue));
            editor.putInt("color_night_txt_r", color_red);
            editor.putInt("color_night_txt_g", color_green);
            editor.putInt("color_night_txt_b", color_blue);
            editor.apply();
        }
        }

    /**
     * Loads the stored colours into the previews and stores them back, with fixed defaults where
     * none is stored yet: day background 250 grey, day text 69, night background 69, and night
     * text 200.
     */
    public void assignColorsOnStart() {
        // Each block reads three keys with its default, paints the preview and writes the values
        // back, so after the first run all twelve colour keys exist.
        color_red = sharedPreferences.getInt("color_day_bg_r", 250);
        color_green = sharedPreferences.getInt("color_day_bg_g", 250);
        color_blue = sharedPreferences.getInt("color_day_bg_b", 250);
        preview_day.setBackgroundColor(Color.rgb(color_red,color_green,color_blue));
        editor.putInt("color_day_bg_r", color_red);
        editor.putInt("color_day_bg_g", color_green);
        editor.putInt("color_day_bg_b", color_blue);
        editor.apply();

        color_red = sharedPreferences.getInt("color_day_txt_r", 69);
        color_green = sharedPreferences.getInt("color_day_txt_g", 69);
        color_blue = sharedPreferences.getInt("color_day_txt_b", 69);
        preview_day.setTextColor(Color.rgb(color_red,color_green,color_blue));
        editor.putInt("color_day_txt_r", color_red);
        editor.putInt("color_day_txt_g", color_green);
        editor.putInt("color_day_txt_b", color_blue);
        editor.apply();

        color_red = sharedPreferences.getInt("color_night_bg_r", 69);
        color_green = sharedPreferences.getInt("color_night_bg_g", 69);
        color_blue = sharedPreferences.getInt("color_night_bg_b", 69);
        preview_night.setBackgroundColor(Color.rgb(color_red,color_green,color_blue));
        editor.putInt("color_night_bg_r", color_red);
        editor.putInt("color_night_bg_g", color_green);
        editor.putInt("color_night_bg_b", color_blue);
        editor.apply();

        color_red = sharedPreferences.getInt("color_night_txt_r", 200);
        color_green = sharedPreferences.getInt("color_night_txt_g", 200);
        color_blue = sharedPreferences.getInt("color_night_txt_b", 200);
        preview_night.setTextColor(Color.rgb(color_red,color_green,color_blue));
        editor.putInt("color_night_txt_r", color_red);
        editor.putInt("color_night_txt_g", color_green);
        editor.putInt("color_night_txt_b", color_blue);
        editor.apply();
    }

    /**
     * Writes the current state of most switches back to their keys, loads the text sizes and
     * refreshes the interval label; setChecked with an unchanged state does not fire a listener.
     */
    public void updatesettings() {

        // switch_temp is stored inverted: checked writes Celsius as false.
        if (switch_temp.isChecked()){
            editor.putBoolean("Celsius", false).apply();
            switch_temp.setChecked(true);
        }
        else{
            editor.putBoolean("Celsius", true).apply();
            switch_temp.setChecked(false);
        }

        if (switch_gps.isChecked()){
            editor.putBoolean("GPS_Decimal", false).apply();
            switch_gps.setChecked(false);
        }
        else{
            editor.putBoolean("GPS_Decimal", true).apply();
            switch_gps.setChecked(true);
        }

        // The warning, LED and night switches store their checked state directly.
        if (switch_temp_warning.isChecked()){
            editor.putBoolean("TempWarning", true).apply();
            switch_temp_warning.setChecked(true);
        }
        else{
            editor.putBoolean("TempWarning", false).apply();
            switch_temp_warning.setChecked(false);
        }

        if (switch_capacity_warning.isChecked()){
            editor.putBoolean("CapacityWarning", true).apply();
            switch_capacity_warning.setChecked(true);
        }
        else{
            editor.putBoolean("CapacityWarning", false).apply();
            switch_capacity_warning.setChecked(false);
        }

        if (switch_led_warning.isChecked()){
            editor.putBoolean("LED_Warning", true).apply();
            switch_led_warning.setChecked(true);
        }
        else{
            editor.putBoolean("LED_Warning", false).apply();
            switch_led_warning.setChecked(false);
        }

        if (switch_night_mode.isChecked()){
            editor.putBoolean("NightModeActive", true).apply();
            switch_night_mode.setChecked(true);
        }
        else{
            editor.putBoolean("NightModeActive", false).apply();
            switch_night_mode.setChecked(false);
        }

        // The format switch also sets the heading and shows only the matching text-size row.
        if (switch_format_mode.isChecked()){
            editor.putBoolean("extendedView_enabled", true).apply();
            switch_format_mode.setChecked(true);
            heading_textsize.setText(getResources().getString(R.string.textsize_extended));
            ly_textsize_small.setVisibility(View.GONE);
            ly_textsize_extended.setVisibility(View.VISIBLE);
        }
        else{
            editor.putBoolean("extendedView_enabled", false).apply();
            switch_format_mode.setChecked(false);
            heading_textsize.setText(getResources().getString(R.string.textsize_small));
            ly_textsize_small.setVisibility(View.VISIBLE);
            ly_textsize_extended.setVisibility(View.GONE);
        }

        // Defaults are 11 sp for the small size and 14 sp for the extended size.
        textsize_small = sharedPreferences.getInt("textsize_small", 11);
        tv_textsize_small.setTextSize(textsize_small);

        textsize_extended = sharedPreferences.getInt("textsize_extended", 14);
        tv_textsize_extended.setTextSize(textsize_extended);

        // Integer division shows whole seconds, so 5000 appears as "5 s".
        tv_update_interval.setText(String.valueOf(sharedPreferences.getInt("UpdateInterval", 5000)/1000) + " s");
    }

    /**
     * The two label pairs are the same thresholds in both units: 40 °C is 40 × 9 / 5 + 32 = 104 °F
     * and 10 °C is 50 °F.
     */
    public void setInfos() {
        if (sharedPreferences.getBoolean("Celsius", true) == true) {
            tv_notify_hot.setText("> 40 °C");
            tv_notify_cold.setText("< 10 °C");
        } else {
            tv_notify_hot.setText("> 104 °F");
            tv_notify_cold.setText("< 50 °F");
        }
    }

    /**
     * Subtracts each reset baseline from its total, splits the result into whole GiB and leftover
     * MiB with getSpace, and shows "G.ff GB" when there is at least one GiB, otherwise "M MB".
     */
    public void assignUsedData(){

        // Wi-Fi and mobile use different defaults for a missing total key.
        Long wifidata = sharedPreferences.getLong("wifiData_Total", 666) - sharedPreferences.getLong("Wifi_Reset", 0);
        int[] divides_wifi = getSpace(wifidata);

        // Example: 1.5 GiB splits into [1, 512] and shows "1.50 GB"; 700 MiB splits into [0, 700]
        // and shows "700 MB".
        if ((divides_wifi[0]) > 0){
            result = String.valueOf(divides_wifi[0]);
            try
            {
                // Two digits of the leftover MiB as a fraction of 1024, cut, not rounded. For
                // example, 600 MiB gives 0.5859375, which shows as "58", and 512 shows as "50".
                String megs = String.format("%02d", divides_wifi[1] * 100 / 1024);
                result =  result + "." + megs;
            }
            catch (Exception e) {

            }
            tv_usedData_wifi.setText(result + " GB");
        }else {
            tv_usedData_wifi.setText(divides_wifi[1] + " MB");
        }


        Long mobiledata = sharedPreferences.getLong("mobileData_Total", 0) - sharedPreferences.getLong("Mobile_Reset", 0);
        int[] divides_mobile = getSpace(mobiledata);

        if ((divides_mobile[0]) > 0){
            result = String.valueOf(divides_mobile[0]);
            try
            {
                // Same two-digit fraction as the Wi-Fi branch.
                String megs = String.format("%02d", divides_mobile[1] * 100 / 1024);
                result =  result + "." + megs;
            }
            catch (Exception e) {

            }
            tv_usedData_mobile.setText(result + " GB");
        }else {
            tv_usedData_mobile.setText(divides_mobile[1] + " MB");
        }

    }

    /**
     * Splits a byte count in binary units with integer division: slot 0 holds whole GiB and slot 1
     * the whole MiB left over. Example: 1,600,000,000 bytes gives 1 GiB and 526,258,176 leftover
     * bytes, so [1, 501], shown as "1.48 GB".
     */
    public int[] getSpace(long raw){
        // The leftover before the MiB division is under 1 GiB, so the int cast cannot overflow for
        // non-negative input.
        int[] array = new int[2];
        // GB
        array[0] = (int) (raw / (1024 * 1024)) / 1024;
        // MB
        array[1] = (int) (raw - (array[0] * 1024L * 1024 * 1024)) / (1024 * 1024);
        // Callers read exactly two slots.
        return array;
    }

    /**
     * The LED switch and its heading are shown when either warning is on, and hidden when both are
     * off.
     */
    public void enableLEDFeedback(){
        Boolean tmp = switch_temp_warning.isChecked();
        Boolean cap = switch_capacity_warning.isChecked();

        if (tmp == false && cap == false){
            switch_led_warning.setVisibility(View.GONE);
            tv_LED_heading.setVisibility(View.GONE);
        } else {
            switch_led_warning.setVisibility(View.VISIBLE);
            tv_LED_heading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a banner request and loads it into the layout view; on success the ad area appears
     * with clicks blocked for ten seconds, and on failure both views are paused, destroyed and
     * hidden. onResume calls this again, so each resume builds a new adView and request.
     */
    public void addAd()
    {
        // Replaces the adView field on every call; onPause, onResume and onDestroy act on the
        // latest one.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mAdView = (AdView) findViewById(R.id.adView2);

        // The braces after this line are a plain block and add no condition.
        adRequest = new AdRequest.Builder().build();
        {
            mAdView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded(){
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                    space_ad.setVisibility(View.VISIBLE);

                    // Clicks are blocked as soon as the ad shows and restored by the delayed task
                    // below.
                    mAdView.setClickable(false);
                    adView.setClickable(false);

                    {
                        try{
                            // Re-enables clicks on both ad views 10000 ms after the ad loads.
                            mAdView.postDelayed(new Runnable() {
                                public void run() {
                                    mAdView.setClickable(true);
                                    adView.setClickable(true);
                                }
                            }, 10000);
                        }catch (Exception e){
                        }
                    }
                }
                @Override
                public void onAdFailedToLoad(int i){
                    // The error code is passed to the parent but not otherwise used.
                    super.onAdFailedToLoad(i);
                    mAdView.pause();
                    adView.pause();
                    mAdView.destroy();
                    adView.destroy();
                    adLayout.setVisibility(View.GONE);
                    space_ad.setVisibility(View.GONE);
                }
            } );
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Pausing hides the ad area and pauses both ad views; onResume shows the area again and
     * reloads.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mAdView.pause();
        adView.pause();
        adLayout.setVisibility(View.GONE);
        space_ad.setVisibility(View.GONE);
    }

    /**
     * The ad area is shown before the new load, and onAdFailedToLoad hides it again if no ad
     * arrives.
     */
    @Override
    protected void onResume() {

        super.onResume();
        adLayout.setVisibility(View.VISIBLE);
        space_ad.setVisibility(View.VISIBLE);
        mAdView.resume();
        adView.resume();
        // Loads a fresh ad on every resume, including the first resume after onCreate, which
        // already called addAd.
        addAd();
    }

    /**
     * Releases ads, receivers, sensors, GPS updates, the loop and the service; each step is
     * wrapped so a part never set up or already released does not stop the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mAdView.destroy();
        adView.destroy();

        // Unregistering a receiver that is not registered throws, which the catch absorbs, for
        // example after a normal stop.
        try{
            unregisterReceiver(broadcastreceiver_Volt);
            unregisterReceiver(broadcastreceiver_Temp);
        } catch (Exception ex) {

        }

        // Listeners are only unregistered when the extended view is on, matching the branch that
        // created them at start.
        if (sharedPreferences.getBoolean("extendedView_enabled", true)) {
            try {
                sensorManager_compass.unregisterListener(magnetSensorEventListener, magnet);
                sMgr.unregisterListener(lightSensorEventListener, light);
            } catch (Exception ex) {
            }
            if (GPSListener_enabled) {
                try {
                    locationManager.removeUpdates(locationListener);
                    GPSListener_enabled = false;
                } catch (Exception ex) {
                }
            }
        }
        // handler, intent and mServerConn are null unless the start button was pressed; the catch
        // absorbs that case.
        try
        {
        // Removes the pending loop tick before stopping and unbinding the service.
        handler.removeCallbacks(runnable);
        stopService(intent);
        unbindService(mServerConn);
        } catch (Exception ex) {
        }
        // finish is called even though the activity is already being destroyed.
        finish();
        }

    /**
     * Runs the normal back handling, then triggers the stop button's full teardown, then ends the
     * process.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // performClick runs the stop listener at once; with no running service its try fails and
        // only the failure vibration follows.
        fab.performClick();
        // Killing the process right away means the 1306 ms re-enable task posted by the stop click
        // never runs.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
}
