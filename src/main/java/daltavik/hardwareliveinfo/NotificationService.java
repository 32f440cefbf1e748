/*
 * Keeps one dismissible notification filled with live device readings: battery level or
 * temperature, cellular or WiFi signal, data usage since a stored baseline, and free storage or
 * RAM, plus, in the extended layout, light level, GPS position, compass heading and uptime. Each
 * start command runs showNotification, which reads the preferences file and builds and styles the
 * RemoteViews, and that then calls updateNotification, which fills the views and posts them under
 * a fixed id. The two methods share state through fields, so updateNotification needs
 * showNotification to have set sharedPreferences, editor, views and viewFlipper first. Each update
 * inverts the stored ViewFlipper flag, so successive starts alternate between two sets of
 * readings. Warning flags saved during the battery step are read back at the end to pick the LED
 * color.
 */
package daltavik.hardwareliveinfo;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.List;

public class NotificationService extends Service  {

    /**
     * Fetched again at the end of every updateNotification, just before posting.
     */
    private NotificationManager nm;
    /**
     * Rebuilt from scratch on each update and posted under the same id, so it replaces the earlier
     * one.
     */
    Notification notification;
    /**
     * Decides whether the data-usage row shows WLAN or Mobile totals: WLAN only when this is
     * non-null and connected.
     */
    NetworkInfo mWifi;
    /**
     * currentAmps holds the remaining capacity in mAh, computed as full capacity times the level
     * fraction. textSize is in sp, and ram_percent is the whole-number percentage of RAM still
     * available.
     */
    private int ram_percent, currentAmps, textSize, freeRAM, totalMemory, updateSpeed;
    /**
     * Both are read from preferences rather than from the battery broadcast, and both default to
     * 0. The voltage is divided by 1000 before it is shown in volts.
     */
    private float battery_temp, battery_volt;
    /**
     * degrees is written by convertDecimalDMS. The compass code uses its own local variable of the
     * same name.
     */
    private String firstCell, networktype, networkSignal, degrees;
    /**
     * batteryCapacity comes from getBatteryCapacity and stays 0.0 if that reflection never
     * succeeds. batteryLevel is a fraction, for example 0.73 for a level of 73.
     */
    private double batteryCapacity, batteryLevel;
    private Intent batteryIntent;
    Handler handler;
    /**
     * Set in showNotification and used by every later step, so updateNotification must not run
     * before it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Every put through this editor is followed by apply(), which writes asynchronously, but later
     * reads through sharedPreferences already see the new value.
     */
    private SharedPreferences.Editor editor;
    private ActivityManager actManager;
    private WifiManager wifi;
    private TelephonyManager telephonyManager;
    ConnectivityManager connManager;
    ActivityManager.MemoryInfo memInfo;
    /**
     * Created in showNotification with either the extended or the small layout, then filled and
     * handed to the notification builder in updateNotification.
     */
    RemoteViews views;
    /**
     * Boxed Boolean read once per start. It is unboxed in plain if tests, so it must be assigned
     * before updateNotification runs, which showNotification does.
     */
    private Boolean viewFlipper;

    /**
     * No setup here: the preferences, views and managers are all loaded on each start command
     * instead.
     */
    @Override
    public void onCreate() {super.onCreate();}

    /**
     * The incoming intent, flags and id are not read. Each start rebuilds and reposts the whole
     * notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler();
        // Runs the complete refresh synchronously on this thread, from styling through to posting.
        showNotification();
        // START_STICKY asks the system to recreate the service after it is killed, which triggers
        // another start and another refresh.
        return START_STICKY;
    }

    /**
     * Picks the layout, text size and theme colors from preferences, then hands off to
     * updateNotification for the values.
     */
    private void showNotification() {
        // The same private preferences file supplies every setting, color, cached sensor value and
        // data counter used below.
        sharedPreferences = getSharedPreferences("daltavik.hardwareliveinfo_data", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        updateSpeed = sharedPreferences.getInt("UpdateInterval", 5000);
        // Read only here. updateNotification stores the opposite value at its end, so the next
        // start shows the other half of the alternating readings.
        viewFlipper = sharedPreferences.getBoolean("ViewFlipper", false);

        // A missing key counts as extended. The same key is checked again later to decide whether
        // to fill the extra rows and whether to attach a big content view.
        if (sharedPreferences.getBoolean("extendedView_enabled", true)) {
            views = new RemoteViews(getPackageName(), R.layout.custom_notification);
            // Default of 14 sp for the extended layout, against 11 sp for the small one below.
            textSize = sharedPreferences.getInt("textsize_extended", 14);
        } else {
            views = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
            textSize = sharedPreferences.getInt("textsize_small", 11);
        }

        //Set Textview font size based on user preferences
        views.setTextViewTextSize(R.id.Battery_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
        // COMPLEX_UNIT_SP makes the chosen size follow the system font-scale setting as well as
        // the preference.
        views.setTextViewTextSize(R.id.tv_battery_1, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_battery_2, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_battery_3, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.Network_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_network_1, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_network_2, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_network_3, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.Data_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_data_1, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_data_2, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_data_3, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.Storage_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_storage_1, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_storage_2, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.tv_storage_3, TypedValue.COMPLEX_UNIT_SP, textSize);

        // These are the rows filled only in the extended branch of updateNotification (lux, GPS,
        // compass, uptime). Any exception while setting them is swallowed, so styling continues to
        // the colors.
        try {
            views.setTextViewTextSize(R.id.Lux_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.tv_lux_1, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.GPS_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.tv_gps_1, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.tv_gps_2, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.Compass_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.tv_compass_1, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.tv_compass_2, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.Uptime_heading, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.tv_uptime_1, TypedValue.COMPLEX_UNIT_SP, textSize);
        } catch (Exception e) {}

        //Check if UI colors are saved, otherwise set to default
        if (sharedPreferences.getBoolean("NightModeActive", true)) {

            // Loads Color Preset 1 (night)
            int colorpreset1_night_bg = 56;
            // Night text defaults to (175, 215, 185): red takes this variable, while green and
            // blue use the literals below. The same three numbers are repeated in
            // updateNotification when the warning colors are reset.
            int colorpreset1_night_txt = 175;

            // setInt calls setBackgroundColor on the root view id when the views are applied. Each
            // channel defaults to 56, giving a dark gray such as (56, 56, 56).
            views.setInt(R.id.views, "setBackgroundColor",  Color.rgb(sharedPreferences.getInt("color_night_bg_r", colorpreset1_night_bg),sharedPreferences.getInt("color_night_bg_g", colorpreset1_night_bg),sharedPreferences.getInt("color_night_bg_b", colorpreset1_night_bg)));
            int color_r = sharedPreferences.getInt("color_night_txt_r", colorpreset1_night_txt);
            int color_g = sharedPreferences.getInt("color_night_txt_g", 215);
            int color_b = sharedPreferences.getInt("color_night_txt_b", 185);

            // Each label gets the same color. tv_battery_3 and tv_data_3 are not colored here, so
            // they keep whatever color the layout gives them.
            views.setTextColor(R.id.Battery_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_battery_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_battery_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.Network_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_network_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_network_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_network_3, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.Data_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_data_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_data_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.Storage_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_storage_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_storage_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_storage_3, Color.rgb(color_r, color_g, color_b));
            // Same swallowed-exception guard as for the text sizes, covering the extended-only
            // rows.
            try {
                views.setTextColor(R.id.Lux_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_lux_1, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.GPS_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_gps_1, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_gps_2, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.Compass_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_compass_1, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_compass_2, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.Uptime_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_uptime_1, Color.rgb(color_r, color_g, color_b));
            } catch (Exception e) {}
        } else{

            // Loads Color Preset 1 (day)
            int colorpreset1_day_bg = 222;
            // Day defaults are a light gray background of 222 per channel and a mid gray text of
            // 116 per channel.
            int colorpreset1_day_txt = 116;
            // Background built from three separately stored channels. A missing channel falls back
            // to 222 on its own, so partly saved colors mix stored and default values.
            views.setInt(R.id.views, "setBackgroundColor",  Color.rgb(sharedPreferences.getInt("color_day_bg_r", colorpreset1_day_bg),sharedPreferences.getInt("color_day_bg_g", colorpreset1_day_bg),sharedPreferences.getInt("color_day_bg_b", colorpreset1_day_bg)));
            int color_r = sharedPreferences.getInt("color_day_txt_r", colorpreset1_day_txt);
            int color_g = sharedPreferences.getInt("color_day_txt_g", colorpreset1_day_txt);
            int color_b = sharedPreferences.getInt("color_day_txt_b", colorpreset1_day_txt);

            views.setTextColor(R.id.Battery_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_battery_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_battery_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.Network_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_network_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_network_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_network_3, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.Data_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_data_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_data_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.Storage_heading, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_storage_1, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_storage_2, Color.rgb(color_r, color_g, color_b));
            views.setTextColor(R.id.tv_storage_3, Color.rgb(color_r, color_g, color_b));
            try {
                views.setTextColor(R.id.Lux_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_lux_1, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.GPS_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_gps_1, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_gps_2, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.Compass_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_compass_1, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_compass_2, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.Uptime_heading, Color.rgb(color_r, color_g, color_b));
                views.setTextColor(R.id.tv_uptime_1, Color.rgb(color_r, color_g, color_b));
            } catch (Exception e) {}
        }

        // Only now are values written into the styled views and the notification posted.
        updateNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only driven through start commands.
        return null;
    }

    /**
     * Fills the views in a fixed order: battery, network, data usage, storage or RAM, the extended
     * rows, then it flips the stored ViewFlipper flag, picks the LED color from the warning flags
     * and posts. The warning flags are written in the battery step and read in the notification
     * step through preferences, so those two steps must stay in this order.
     */
    public void updateNotification() {

        // Sets batteryCapacity through reflection. If that fails, the field keeps its previous
        // value, which is 0.0 on the first run.
        getBatteryCapacity();
        // Registering a null receiver registers nothing. It just returns the sticky
        // ACTION_BATTERY_CHANGED intent holding the last battery broadcast.
        batteryIntent = new ContextWrapper(getApplicationContext()).
                registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        memInfo = new ActivityManager.MemoryInfo();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Only EXTRA_LEVEL is read, with a default of 0. Dividing by 100 turns it into a fraction,
        // for example 73 becomes 0.73.
        batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        batteryLevel /= 100.0;
        // Remaining capacity is the full capacity times the fraction, truncated by the int cast.
        // For example, 3000 × 0.73 gives 2190 mAh.
        currentAmps = (int) (batteryCapacity*batteryLevel);
        battery_temp = sharedPreferences.getFloat("Battery_Temp", 0);
        battery_volt = sharedPreferences.getFloat("Battery_Volt", 0);
        // Stored in thousandths and shown in volts. For example, 4213 becomes 4.213 V.
        battery_volt = battery_volt/1000;

        /*** VIEW FLIPPER ***/

        //SHOW BATTERY TEMP AND VOLTAGE INSTEAD OF CAPACITY
        if (viewFlipper) {

            // The three temperature flags are cleared before the checks below, so a warning from
            // an earlier pass does not linger. The level flag warning_yellow_2 is left untouched
            // on this half of the cycle.
            editor.putBoolean("warning_cold", false).putBoolean("warning_yellow", false).putBoolean("warning_red", false).apply();

            // Bands in °C: above 34 and below 40 is yellow, 40 or more is red, 34 or less is the
            // normal text color, and 10 or less is blue. The cold check runs last, so at 8 °C the
            // normal color is set first and then overwritten with blue.
            if (sharedPreferences.getBoolean("TempWarning", true)) {
                if (battery_temp > 34 && battery_temp < 40) {
                    views.setTextColor(R.id.tv_battery_1, Color.rgb(255, 220, 50));
                    editor.putBoolean("warning_yellow", true).apply();
                }
                if (battery_temp >= 40) {
                    views.setTextColor(R.id.tv_battery_1, Color.RED);
                    editor.putBoolean("warning_red", true).apply();
                }
                // Restores the theme text color, using the same defaults as showNotification,
                // because an earlier pass may have tinted this view.
                if (battery_temp <= 34) {
                    if (sharedPreferences.getBoolean("NightModeActive", true)) {
                        views.setTextColor(R.id.tv_battery_1, Color.rgb(sharedPreferences.getInt("color_night_txt_r", 175),sharedPreferences.getInt("color_night_txt_g", 215),sharedPreferences.getInt("color_night_txt_b", 185)));
                    } else {
                        views.setTextColor(R.id.tv_battery_1, Color.rgb(sharedPreferences.getInt("color_day_txt_r", 116),sharedPreferences.getInt("color_day_txt_g", 116),sharedPreferences.getInt("color_day_txt_b", 116)));
                    }
                }
                // Must stay after the 34-or-less branch, since both match at low temperatures and
                // the later call wins.
                if (battery_temp <= 10) {
                    views.setTextColor(R.id.tv_battery_1, Color.rgb(0, 200, 255));
                    editor.putBoolean("warning_cold", true).apply();
                }
            }
            // Math.round on the float gives an int that Float.toString widens back, so 36.4 shows
            // as "36.0 °C". For Fahrenheit, 36.4 × 1.8 = 65.52 rounds to 66, plus 32 gives "98.0
            // °F".
            if(sharedPreferences.getBoolean("Celsius", true))
                views.setTextViewText(R.id.tv_battery_1, Float.toString(Math.round(battery_temp)) + " °C");
            else
                views.setTextViewText(R.id.tv_battery_1, Double.toString(Math.round(battery_temp*1.8) + 32) + " °F");
            views.setTextViewText(R.id.tv_battery_2, battery_volt + " V");

        //SHOW BATTERY LEVEL AND CAPACITY REMAINING
        } else {
            // The fraction is rounded back to a whole percent, for example 0.73 gives "73 %".
            views.setTextViewText(R.id.tv_battery_1, String.valueOf(Math.round(batteryLevel * 100.0)) + " %");
            views.setTextViewText(R.id.tv_battery_2, Integer.toString(currentAmps) + " mAh");
            // Cleared before the check below. The temperature flags are not touched on this half,
            // so the notification step sees the fresh level flag and the temperature flags from
            // the previous pass.
            editor.putBoolean("warning_yellow_2", false).apply();

            if (sharedPreferences.getBoolean("CapacityWarning", true)) {
                // Normal color for levels from 16 % up to but not including 90 %. For example,
                // 0.15 and 0.95 both go to the yellow branch and set warning_yellow_2, while 0.5
                // stays normal.
                if (0.16 <= batteryLevel && batteryLevel < 0.9) {
                    //Sets battery level text color based on user preferences
                    if (sharedPreferences.getBoolean("NightModeActive", true)) {
                        views.setTextColor(R.id.tv_battery_1, Color.rgb(sharedPreferences.getInt("color_night_txt_r", 175),sharedPreferences.getInt("color_night_txt_g", 215),sharedPreferences.getInt("color_night_txt_b", 185)));
                    } else {
                        views.setTextColor(R.id.tv_battery_1, Color.rgb(sharedPreferences.getInt("color_day_txt_r", 116),sharedPreferences.getInt("color_day_txt_g", 116),sharedPreferences.getInt("color_day_txt_b", 116)));
                    }
                } else {
                    views.setTextColor(R.id.tv_battery_1, Color.rgb(255, 220, 50));
                    editor.putBoolean("warning_yellow_2", true).apply();
                }
            }
        }

        //***** NETWORK *****/

        if(!viewFlipper) {
            // The signal strength comes from the scan results, matched against the BSSID of the
            // current connection. If no entry matches, the network rows are not written on this
            // pass.
            List<ScanResult> wifiScanResultList = wifi.getScanResults();
            // String.valueOf turns a missing BSSID into the text "null" rather than throwing.
            String networkid = String.valueOf(wifi.getConnectionInfo().getBSSID());
            for (ScanResult result : wifiScanResultList) {
                // matches() treats the BSSID as a regular expression. A colon-separated hex
                // address has no special characters, so this works as an equality test.
                if (networkid.matches(String.valueOf(result.BSSID))) {
                    int signalLevel2 = result.level;
                    // The name arrives wrapped in quotes. substring(1, length - 1) drops the first
                    // and last character to remove them.
                    String ssid = wifi.getConnectionInfo().getSSID();
                    // Names of up to 10 characters fit on one line, with the signal on the second
                    // line.
                    if (ssid.substring(1, ssid.length() - 1).length() <= 10) {
                        views.setTextViewText(R.id.tv_network_1, ssid.substring(1, ssid.length() - 1));
                        views.setTextViewText(R.id.tv_network_2, "" + signalLevel2 + " dBm");
                    } else {
                        // Longer names are split across two lines at (length + 4) / 2 on the
                        // quoted string. For example, "HomeNetwork5G" is 15 characters with its
                        // quotes, so the split is at 9, giving "HomeNetw" and "ork5G".
                        String ssidFirst = ssid.substring(1, (ssid.length() + 4) / 2);
                        String ssidSecond = ssid.substring((ssid.length() + 4) / 2, ssid.length() - 1);
                        views.setTextViewText(R.id.tv_network_1, ssidFirst);
                        views.setTextViewText(R.id.tv_network_2, ssidSecond);
                        views.setTextViewText(R.id.tv_network_3, "" + signalLevel2 + " dBm");
                    }
                    // Stops at the first matching entry.
                    break;
                }
            }
        }
        else {
            // Placeholders go in first, so any path below that leaves a row unset still shows a
            // dash, and the third row is emptied.
            views.setTextViewText(R.id.tv_network_1, " - ");
            views.setTextViewText(R.id.tv_network_2, " - ");
            views.setTextViewText(R.id.tv_network_3, "");

            telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            int simState = telephonyManager.getSimState();
            // Any SIM state other than absent tries to read the cells. An absent SIM shows the two
            // no-SIM strings instead.
            if (simState != TelephonyManager.SIM_STATE_ABSENT) {
                // Set to false when neither the dBm reading nor the ASU-derived value falls inside
                // the accepted range, which makes the signal row show " ? ".
                boolean valid = true;
                try {
                    List<CellInfo> all = telephonyManager.getAllCellInfo();
                    // get(0) throws on an empty list, and the catch below then blanks both the
                    // type and the signal. Every case reads this same first entry.
                    firstCell = all.get(0).toString();

                    // The reported network type picks both the label and the CellInfo subclass the
                    // first cell is cast to. If the cast does not match, the ClassCastException
                    // goes to the catch as well.
                    int networkType = telephonyManager.getNetworkType();
                    // Reset so a value from an earlier pass does not show for types that never set
                    // it.
                    networkSignal = "";
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            networktype = "Unknown";
                            networkSignal = "";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            networktype = "GPRS";
                            CellInfoGsm cellSignal_gprs = (CellInfoGsm) all.get(0);
                            int nw = cellSignal_gprs.getCellSignalStrength().getDbm();
                            // Only readings strictly between -140 and -30 dBm are accepted.
                            // Anything else, such as an unknown-value placeholder, falls through
                            // to the ASU fallback.
                            if (-140 < nw && nw < -30)
                                networkSignal = Integer.toString(nw);
                            else {
                                // Fallback from the ASU level: dBm = 2 × ASU − 113. For example,
                                // ASU 20 gives -73. ASU 99 gives 85, which is out of range, so
                                // valid becomes false.
                                nw = cellSignal_gprs.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw && nw < -30)
                                    networkSignal = Integer.toString(nw);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            networktype = "EDGE";
                            CellInfoGsm cellSignal_edge = (CellInfoGsm) all.get(0);
                            int nw0 = cellSignal_edge.getCellSignalStrength().getDbm();
                            if (-140 < nw0 && nw0 < -30)
                                networkSignal = Integer.toString(nw0);
                            else {
                                nw0 = cellSignal_edge.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw0 && nw0 < -30)
                                    networkSignal = Integer.toString(nw0);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            networktype = "UMTS";
                            CellInfoWcdma cellSignal_umts = (CellInfoWcdma) all.get(0);
                            int nw1 = cellSignal_umts.getCellSignalStrength().getDbm();
                            if (-140 < nw1 && nw1 < -30)
                                networkSignal = Integer.toString(nw1);
                            else {
                                nw1 = cellSignal_umts.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw1 && nw1 < -30)
                                    networkSignal = Integer.toString(nw1);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            networktype = "CDMA";
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) all.get(0);
                            // CDMA reads getCdmaDbm, with the same range check and ASU fallback as
                            // GSM.
                            int nw2 = cellInfoCdma.getCellSignalStrength().getCdmaDbm();
                            if (-140 < nw2 && nw2 < -30)
                                networkSignal = Integer.toString(nw2);
                            else {
                                nw2 = cellInfoCdma.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw2 && nw2 < -30)
                                    networkSignal = Integer.toString(nw2);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            networktype = "EVDO rev. 0";
                            // The EVDO cases read getEvdoDbm and have no ASU fallback, so an
                            // out-of-range value goes straight to " ? ".
                            int nw3 = ((CellInfoCdma) all.get(0)).getCellSignalStrength().getEvdoDbm();
                            if (-140 < nw3 && nw3 < -30)
                                networkSignal = Integer.toString(nw3);
                            else valid = false;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            networktype = "EVDO rev. A";
                            int nw4 = ((CellInfoCdma) all.get(0)).getCellSignalStrength().getEvdoDbm();
                            if (-140 < nw4 && nw4 < -30)
                                networkSignal = Integer.toString(nw4);
                            else valid = false;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            // Only the label is set. The signal stays empty and is shown without a
                            // unit.
                            networktype = "1xRTT";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            networktype = "HSDPA";
                            CellInfoWcdma cellSignal_hsdpa = (CellInfoWcdma) all.get(0);
                            int nw5 = cellSignal_hsdpa.getCellSignalStrength().getDbm();
                            if (-140 < nw5 && nw5 < -30)
                                networkSignal = Integer.toString(nw5);
                            else {
                                nw5 = cellSignal_hsdpa.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw5 && nw5 < -30)
                                    networkSignal = Integer.toString(nw5);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            networktype = "HSUPA";
                            CellInfoWcdma cellSignal_hsupa = (CellInfoWcdma) all.get(0);
                            int nw6 = cellSignal_hsupa.getCellSignalStrength().getDbm();
                            if (-140 < nw6 && nw6 < -30)
                                networkSignal = Integer.toString(nw6);
                            else {
                                nw6 = cellSignal_hsupa.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw6 && nw6 < -30)
                                    networkSignal = Integer.toString(nw6);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            networktype = "HSPA";
                            CellInfoWcdma cellSignal_hspa = (CellInfoWcdma) all.get(0);
                            int nw7 = cellSignal_hspa.getCellSignalStrength().getDbm();
                            if (-140 < nw7 && nw7 < -30)
                                networkSignal = Integer.toString(nw7);
                            else {
                                nw7 = cellSignal_hspa.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw7 && nw7 < -30)
                                    networkSignal = Integer.toString(nw7);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            // As with 1xRTT, only the label is set, and the empty signal is shown
                            // as is.
                            networktype = "iDen";
                            networkSignal = "";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            networktype = "EVDO rev. B";
                            int nw8 = ((CellInfoCdma) all.get(0)).getCellSignalStrength().getEvdoDbm();
                            if (-140 < nw8 && nw8 < -30)
                                networkSignal = Integer.toString(nw8);
                            else valid = false;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networktype = "LTE";
                            CellInfoLte cellSignal_LTE = (CellInfoLte) all.get(0);
                            int nw9 = cellSignal_LTE.getCellSignalStrength().getDbm();
                            if (-140 < nw9 && nw9 < -30)
                                networkSignal = Integer.toString(nw9);
                            else {
                                // LTE uses a different fallback, ASU − 140. For example, ASU 50
                                // gives -90 dBm.
                                nw9 = cellSignal_LTE.getCellSignalStrength().getAsuLevel() - 140;
                                if (-140 < nw9 && nw9 < -30)
                                    networkSignal = Integer.toString(nw9);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            // Label only. The signal stays empty.
                            networktype = "eHRPD";
                            networkSignal = "";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networktype = "HSPA+";
                            CellInfoWcdma cellSignal_hspap = (CellInfoWcdma) all.get(0);
                            int nw10 = cellSignal_hspap.getCellSignalStrength().getDbm();
                            if (-140 < nw10 && nw10 < -30)
                                networkSignal = Integer.toString(nw10);
                            else {
                                nw10 = cellSignal_hspap.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw10 && nw10 < -30)
                                    networkSignal = Integer.toString(nw10);
                                else valid = false;
                            }
                            break;
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            networktype = "GSM";
                            CellInfoGsm cellSignal_gsm = (CellInfoGsm) all.get(0);
                            int nw11 = cellSignal_gsm.getCellSignalStrength().getDbm();
                            if (-140 < nw11 && nw11 < -30)
                                networkSignal = Integer.toString(nw11);
                            else {
                                nw11 = cellSignal_gsm.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                if (-140 < nw11 && nw11 < -30)
                                    networkSignal = Integer.toString(nw11);
                                else valid = false;
                            }
                            break;
                        default:
                            // The inner switch runs only on API level N_MR1 or later. Below that,
                            // every type not handled above shows "-".
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                                switch (networkType) {
                                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                        networktype = "TD SCDMA";
                                        // TD-SCDMA reads its first cell as CellInfoWcdma and uses
                                        // the same dBm check and ASU fallback.
                                        CellInfoWcdma cellSignal_scdma = (CellInfoWcdma) all.get(0);
                                        int nw12 = cellSignal_scdma.getCellSignalStrength().getDbm();
                                        if (-140 < nw12 && nw12 < -30)
                                            networkSignal = Integer.toString(nw12);
                                        else {
                                            nw12 = cellSignal_scdma.getCellSignalStrength().getAsuLevel() * 2 - 113;
                                            if (-140 < nw12 && nw12 < -30)
                                                networkSignal = Integer.toString(nw12);
                                            else valid = false;
                                        }
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                                        networktype = "IWLAN";
                                        // IWLAN takes the signal from the WiFi scan. Unlike the
                                        // WiFi row, this loop has no break, so the last matching
                                        // entry sets the value.
                                        String networkid = String.valueOf(wifi.getConnectionInfo().getBSSID());
                                        List<ScanResult> wifiScanResultList = wifi.getScanResults();
                                        for (ScanResult result : wifiScanResultList)
                                            if (networkid.matches(String.valueOf(result.BSSID))) {
                                                int signalLevel = result.level;
                                                networkSignal = "" + signalLevel;
                                            }
                                        break;
                                    default:
                                        // Any other type shows "-" with whatever signal is left,
                                        // which is empty.
                                        networktype = "-";
                                        break;
                                }
                            else networktype = "-";
                            break;
                    }
                } catch (Exception ignored) {
                    // Any exception in the cell lookup, such as an empty list or a mismatched
                    // cast, blanks both texts. valid is left as it was.
                    networktype = "";
                    networkSignal = "";
                }


            // Overwrites the " - " placeholder with the type, which may be empty after an
            // exception.
            views.setTextViewText(R.id.tv_network_1, networktype);
            // A non-empty signal gets the " dBm" unit, an empty one is shown as is, and a rejected
            // reading shows " ? ".
            if (valid)
                if (networkSignal != "" && networkSignal != null)
                    views.setTextViewText(R.id.tv_network_2, networkSignal + " dBm");
                else
                    views.setTextViewText(R.id.tv_network_2, networkSignal);
            else
                views.setTextViewText(R.id.tv_network_2, " ? ");
        }
            else {
                // No SIM: both rows take resource strings instead of a type and a signal.
                views.setTextViewText(R.id.tv_network_1, getResources().getString(R.string.noSim1));
                views.setTextViewText(R.id.tv_network_2, getResources().getString(R.string.noSim2));
            }
        }



         /*** NETWORK DATA USAGE ***/

        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // TrafficStats totals are byte counts since boot. Rx and Tx are kept separate so the
        // mobile share can be subtracted per direction.
        Long totalRx = TrafficStats.getTotalRxBytes();
        Long totalTx = TrafficStats.getTotalTxBytes();
        Long mobileRx = TrafficStats.getMobileRxBytes();
        Long mobileTx = TrafficStats.getMobileTxBytes();
        // A sum of zero or less means there is no mobile traffic to record, and the mobile
        // bookkeeping below is skipped.
        Long mobile = mobileRx + mobileTx;
        // The combined total over all interfaces is stored on every update, whether WiFi or mobile
        // is in use.
        editor.putLong("wifiData_v2", (totalRx + totalTx)).apply();

        if (mobile > 0) {
            // Saved so the WiFi branch can subtract the mobile share from the overall totals.
            editor.putLong("mobileRx",mobileRx).putLong("mobileTx",mobileTx).apply();

            //create start values
            if (!sharedPreferences.getBoolean("hasStartValue", false)) {
                // One-time baseline, with the counters re-read directly rather than taken from the
                // locals above. The WiFi start is total minus mobile, both directions added. For
                // example, 5000 MiB in total and 1200 MiB mobile gives a WiFi start of 3800 MiB
                // and a mobile start of 1200 MiB.
                editor.putLong("wifiData_start", (TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes()) + (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes())).apply();
                editor.putLong("mobileData_start", (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes())).apply();
                // Once this is set, the baselines are never rewritten by this method.
                editor.putBoolean("hasStartValue", true).apply();
            }
        }

        // Connected WiFi shows WLAN usage. Otherwise the row shows mobile usage.
        if (mWifi != null && mWifi.isConnected()) {
            // Defaults to true when the key is missing, whereas the baseline check above defaults
            // to false.
            if (sharedPreferences.getBoolean("hasStartValue",true)) {
                // Non-mobile bytes are the current totals minus the last saved mobile counters,
                // not the live mobile counters.
                Long wifi = (totalRx - sharedPreferences.getLong("mobileRx",0)) + (totalTx - sharedPreferences.getLong("mobileTx",0));
                // Usage is the stored wifiData_Total plus the growth since the baseline. For
                // example, a total of 1 GiB plus 4300 − 3800 = 500 MiB gives 1 GiB and 500 MiB.
                wifi = sharedPreferences.getLong("wifiData_Total", 0) + (wifi - sharedPreferences.getLong("wifiData_start", 0));
                editor.putLong("wifiData_Service", wifi).apply();

                // Splits the bytes into whole GiB and leftover MiB, for example {1, 500} for the
                // case above.
                int[] data_wifi = getSpace(wifi);
                views.setTextViewText(R.id.tv_data_1, "WLAN");

                if (data_wifi[0] > 0) {
                    // Appends two digits of the leftover MiB as a fraction of a GiB, cut, not
                    // rounded. Example: {1, 700}: 700/1024 is 0.68359375, giving "1.68 GB", and
                    // {1, 512} gives "1.50 GB".
                    String result =String.valueOf(data_wifi[0]);
                    try {
                        // %02d keeps the leading zero. For example, 30 MiB left over gives 30 ×
                        // 100 / 1024 = 2, printed as "02", so the result reads "x.02 GB" and not
                        // "x.2 GB".
                        String megs = String.format("%02d", data_wifi[1] * 100 / 1024);
                        result = result + "." + megs;
                    } catch (Exception ignore) {}
                    // With {1, 500}, 500 × 100 / 1024 = 48, so the row shows "1.48 GB".
                    views.setTextViewText(R.id.tv_data_2, result + " GB");
                } else views.setTextViewText(R.id.tv_data_2, data_wifi[1] + " MB");
            } else {
                // Without a baseline, both rows show the not-available strings.
                views.setTextViewText(R.id.tv_data_1, getResources().getString(R.string.not_available_1));
                views.setTextViewText(R.id.tv_data_2, getResources().getString(R.string.not_available_2));
            }
        } else {
            if (sharedPreferences.getBoolean("hasStartValue", true)) {
                views.setTextViewText(R.id.tv_data_1, "Mobile");

                // The gate uses the live mobile counters. The value is then rebuilt from the
                // counters saved a moment ago, which hold the same readings on this pass.
                if (mobile > 0) {
                    mobile = sharedPreferences.getLong("mobileRx", 0) + sharedPreferences.getLong("mobileTx", 0);
                    // Usage is the stored mobileData_Total plus the current mobile bytes minus the
                    // baseline. A negative result shows " - " and is not saved.
                    mobile = sharedPreferences.getLong("mobileData_Total", 0) + (mobile - (sharedPreferences.getLong("mobileData_start", 0)));

                    if (mobile < 0) views.setTextViewText(R.id.tv_data_2, " - ");
                    else {
                        // Saved only when the result is zero or more.
                        editor.putLong("mobileData_Service",mobile).apply();
                        int[] data_mobile = getSpace(mobile);
                        // Same GiB-with-two-digits or plain-MiB formatting as the WLAN branch.
                        if (data_mobile[0] > 0) {
                            String result =String.valueOf(data_mobile[0]);
                            try {
                                String megs = String.format("%02d", data_mobile[1] * 100 / 1024);
                                result = result + "." + megs;
                            } catch (Exception ignore) {}
                            views.setTextViewText(R.id.tv_data_2, result + " GB");
                        } else views.setTextViewText(R.id.tv_data_2, data_mobile[1] + " MB");
                    }
                } else views.setTextViewText(R.id.tv_data_2, " - ");
            } else {
                views.setTextViewText(R.id.tv_data_1, getResources().getString(R.string.not_available_1));
                views.setTextViewText(R.id.tv_data_2, getResources().getString(R.string.not_available_2));
            }
        }


        /*** FREE STORAGE ***/

        // Show available RAM instead of internal storage
        if (viewFlipper) {

                 /* ** RAM TEST ****** */
            actManager.getMemoryInfo(memInfo);
            // Both values are converted to whole MiB before taking the percentage, and long
            // division truncates. For example, 1500 of 3800 MiB gives 150000 / 3800 = 39.
            long percentAvail = memInfo.availMem / 1048576L;
            long percentTotal = memInfo.totalMem / 1048576L;
            ram_percent = Math.round(percentAvail * 100 / percentTotal);
            views.setTextViewText(R.id.tv_storage_1, "RAM");
            // The free RAM amount is split from the raw byte count, not from the MiB values above.
            int[] space1= getSpace(memInfo.availMem);
            // Shows the used share, so 39 % available is displayed as "61 %".
            views.setTextViewText(R.id.tv_storage_2, String.valueOf(100 - ram_percent) + " %");

            // Same GiB-or-MiB formatting as the data rows.
            if (space1[0]>0) {

                String result =String.valueOf(space1[0]);
                try{
                    String megs = String.format("%02d", space1[1] * 100 / 1024);
                    result = result + "." + megs;
                 } catch (Exception ignore){}
                views.setTextViewText(R.id.tv_storage_3, result + " GB");
            } else views.setTextViewText(R.id.tv_storage_3, space1[1] + " MB");
        }

        //Show available internal storage
        else {
            views.setTextViewText(R.id.tv_storage_1, "Flash");
            // StatFs on the primary shared storage directory. Available and total bytes are block
            // counts times the block size.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            long totalAvailable = stat.getBlockCountLong() * stat.getBlockSizeLong();
            // Integer percentage free. For example, 12 GiB free of 64 GiB gives 1200 / 64 = 18, so
            // the used share is shown as "82 %".
            long percentFree = bytesAvailable * 100 / totalAvailable;

            views.setTextViewText(R.id.tv_storage_2, String.valueOf(100 - percentFree) + " %");

            int[] space2= getSpace(bytesAvailable);
            if (space2[0]>0) {
                // Here the two-digit fraction is formatted outside the try, so only the text
                // update is guarded.
                String megs = String.format("%02d", space2[1] * 100 / 1024);
                try {
                    views.setTextViewText(R.id.tv_storage_3, space2[0] + "." + megs + " GB");
                } catch (Exception ignore){}
            }
            else views.setTextViewText(R.id.tv_storage_3, space2[1] + " MB");
        }

        //***** EXTENDED VIEW STUFF *****/

        if (sharedPreferences.getBoolean("extendedView_enabled",true)) {

            //LUX
            views.setTextViewText(R.id.tv_lux_1, sharedPreferences.getString("lux", "-"));

            //GPS COORDINATES
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Decimal mode shows the stored text as is. Only one row pair exists, so the
                // flipper alternates latitude and longitude between passes.
                if (sharedPreferences.getBoolean("GPS_Decimal", true)) {

                    //DECIMAL
                    if (!viewFlipper) {
                        // The unflipped half shows latitude, and the flipped half shows longitude.
                        views.setTextViewText(R.id.tv_gps_1, getResources().getString(R.string.latitude));
                        views.setTextViewText(R.id.tv_gps_2, sharedPreferences.getString("latitude", " - "));
                    } else {
                        views.setTextViewText(R.id.tv_gps_1, getResources().getString(R.string.longitude));
                        views.setTextViewText(R.id.tv_gps_2, sharedPreferences.getString("longitude", " - "));
                    }
                } else {

                    //Degrees, minutes, seconds
                    if (!viewFlipper) {
                        try {
                            // The " - " default cannot be parsed, so a missing value throws. The
                            // label is set only after parsing, so on failure only the value row
                            // changes to " - ".
                            Double dLat = Double.parseDouble(sharedPreferences.getString("latitude", " - "));
                            views.setTextViewText(R.id.tv_gps_1, getResources().getString(R.string.latitude));
                            views.setTextViewText(R.id.tv_gps_2, convertDecimalDMS("lat", dLat));
                        } catch (Exception e) {
                            views.setTextViewText(R.id.tv_gps_2, " - ");
                        }
                    } else {
                        try {
                            // Same parse-then-label order as for latitude, with "long" selecting
                            // the E/W suffix.
                            Double dLong = Double.parseDouble(sharedPreferences.getString("longitude", " - "));
                            views.setTextViewText(R.id.tv_gps_1, getResources().getString(R.string.longitude));
                            views.setTextViewText(R.id.tv_gps_2, convertDecimalDMS("long", dLong));
                        } catch (Exception e) {
                            views.setTextViewText(R.id.tv_gps_2, " - ");
                        }
                    }
                }
            }
            else {
                // When the GPS provider is off, both rows show "-" whatever is stored.
                views.setTextViewText(R.id.tv_gps_1, "-");
                views.setTextViewText(R.id.tv_gps_2, "-");
            }

            // COMPASS

            String degrees = Float.toString(sharedPreferences.getFloat("compass_degree", 0));

            try {
                // Keeps only the integer digits of the float text, chosen by magnitude. For
                // example, 254.7 gives "254 °", 45.2 gives "45 °" and 9.6 gives "9 °", so the
                // value is truncated, not rounded.
                if (sharedPreferences.getFloat("compass_degree", 0) >= 100)
                    degrees = degrees.substring(0, Math.min(degrees.length(), 3)) + " °";
                else if (sharedPreferences.getFloat("compass_degree", 0) >= 10)
                    degrees = degrees.substring(0, Math.min(degrees.length(), 2)) + " °";
                else
                    degrees = degrees.substring(0, Math.min(degrees.length(), 1)) + " °";
                // The direction name is read from preferences, defaulting to "-", and is set
                // together with the degrees inside the same try.
                views.setTextViewText(R.id.tv_compass_1, sharedPreferences.getString("point_names", "-"));
                views.setTextViewText(R.id.tv_compass_2, degrees);

            } catch (Exception ignore) {}

            // UPTIME

            int [] time = getRunningTime();
            // Zero parts are left out. For example, {1, 0, 5} gives the day part followed by the
            // minute part, and an uptime under one minute gives an empty row.
            String uptime = "";
            if (time[0]!=0) uptime = uptime.concat(time[0] + getResources().getString(R.string.day) + " ");
            if (time[1]!=0) uptime = uptime.concat(time[1] + getResources().getString(R.string.hour) + " ");
            if (time[2]!=0) uptime = uptime.concat(time[2] + getResources().getString(R.string.minute));
            views.setTextViewText(R.id.tv_uptime_1, uptime);
        }


        /*** *** *** ***
         *  NOTIFICATION
         **  *** *** ***/

        if (!viewFlipper) {
            // Stores the opposite of this pass's flag for the next start. The field keeps its
            // value, so the rest of this pass stays consistent.
            editor.putBoolean("ViewFlipper",true).apply();
        } else {
            editor.putBoolean("ViewFlipper",false).apply();
        }

        // The extended layout attaches the views as both normal and big content. In the small
        // layout, only the first branch also sets the big view.
        if (sharedPreferences.getBoolean("extendedView_enabled", true)) {
            // Priority of the checks: red with a level warning, then red alone; both yellow flags
            // give red, and cold with a level warning gives blue. When neither yellow flag is set,
            // cold gives blue and otherwise no light. Exactly one yellow flag falls to the last
            // branch and gives yellow. Missing keys count as set.
            if (sharedPreferences.getBoolean("warning_red", true) && sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    // The LED blinks 5 s on and 10 s off. Being not ongoing lets the user dismiss
                    // the notification, and the timestamp is StartTime, or now if that key is
                    // missing.
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.RED,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    // With LED_Warning off, the branch asks for black with zero on-time and an
                    // off-time of 61 minutes (61 × 60000 ms).
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.BLACK,0,61*60000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (sharedPreferences.getBoolean("warning_red", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.RED,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,61*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (sharedPreferences.getBoolean("warning_yellow", true) && sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.RED,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    // Black with no on-time and a zero off-time.
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (sharedPreferences.getBoolean("warning_cold", true) && sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.BLUE,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (!sharedPreferences.getBoolean("warning_yellow", true) && !sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("warning_cold", true)) {
                    if (sharedPreferences.getBoolean("LED_Warning", true)) {
                        notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.BLUE,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                    } else {
                        notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                    }
                } else {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.YELLOW,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            }
        } else {
            // Small layout, with the same order of checks and LED colors as the extended branch.
            if (sharedPreferences.getBoolean("warning_red", true) && sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.RED,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    // Here the off-time is zero instead of the 61 minutes used in the extended
                    // branch.
                    notification = new NotificationCompat.Builder(this).setCustomBigContentView(views).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.BLACK,0,0*60000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (sharedPreferences.getBoolean("warning_red", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.RED,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (sharedPreferences.getBoolean("warning_yellow", true) && sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.RED,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (sharedPreferences.getBoolean("warning_cold", true) && sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.BLUE,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else if (!sharedPreferences.getBoolean("warning_yellow", true) && !sharedPreferences.getBoolean("warning_yellow_2", true)) {
                if (sharedPreferences.getBoolean("warning_cold", true)) {
                    if (sharedPreferences.getBoolean("LED_Warning", true)) {
                        notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.BLUE,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                    } else {
                        notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                    }
                } else {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            } else {
                if (sharedPreferences.getBoolean("LED_Warning", true)) {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setLights(Color.YELLOW,5000,10000).setOngoing(false).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                } else {
                    notification = new NotificationCompat.Builder(this).setContent(views).setSmallIcon(R.drawable.smallicon).setOngoing(false).setLights(Color.BLACK,0,0*60000).setWhen(sharedPreferences.getLong("StartTime", System.currentTimeMillis())).getNotification();
                }
            }
        }

        // Cleared after the first completed update.
        if (sharedPreferences.getBoolean("FirstRun", true))
            editor.putBoolean("FirstRun",false).apply();

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id -1 means each post replaces the previous notification instead of adding a
        // new one.
        nm.notify(-1, notification);
    }

    /**
     * Uses reflection on an internal platform class: it builds the object with this Context, then
     * calls getAveragePower("battery.capacity"). Each step has its own try, and failures are only
     * printed.
     */
    public void getBatteryCapacity() {
        Object powerProfile = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            // If this fails, powerProfile stays null and the invoke below throws as well, so
            // batteryCapacity keeps its old value.
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The boxed Double result is unboxed into the field. This value is the full capacity
            // that updateNotification multiplies by the level.
            batteryCapacity = (Double) Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(powerProfile, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Leaves foreground state, removing any notification tied to it, and asks the service to stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        stopSelf();
    }
    /**
     * Returns {days, hours, minutes} since boot, with seconds dropped. For example, 200000 s gives
     * 2 days (172800 s), then 27200 s gives 7 hours (25200 s), then 2000 s gives 33 minutes.
     */
    public int [] getRunningTime() {
        int [] array = new int[3];
        float min = 60;
        float hour = 3600;
        float day = 86400;
        // elapsedRealtime counts milliseconds since boot, including deep sleep, and is converted
        // to whole seconds here.
        Long uptime = SystemClock.elapsedRealtime() / 1000;
        float howManyDays=uptime/day;
        // Each unit is taken by truncation, and the remainder is carried to the next smaller unit.
        int completedays=(int) (howManyDays);
        array[0]= completedays;
        float remainingDays=uptime-(completedays*day);
        float howManyHours=remainingDays/hour;
        int completeHours=(int) (howManyHours);
        array[1]=completeHours;
        float remainingHours=remainingDays-(completeHours*hour);
        float howManyMin=remainingHours/min;
        int completeMins=(int) (howManyMin);
        array[2]=completeMins;
        return array;
    }
    /**
     * Splits a byte count into {whole GiB, leftover MiB}. For example, 1598029824 bytes (1 GiB
     * plus 500 MiB) gives {1, 500}, and 734003200 bytes gives {0, 700}.
     */
    public int [] getSpace (long raw) {
        int [] array = new int[2];
        int mb = 1024 * 1024;
        // Whole MiB first, then whole GiB, both truncated by integer division.
        int GB = (int) (raw / mb) / 1024;
        array[0] = GB;
        // Subtracts the whole GiB in bytes and divides by 1048576 for the leftover MiB.
        array[1] = (int) (raw - GB*1024*mb) / mb;
        return array;
    }

    /**
     * Degrees and minutes truncate toward zero, and seconds round. Example: 48.8584 gives 48°,
     * then 0.8584*60 = 51.50 gives 51', then 0.504*60 = 30.24 gives 30'', so "48° 51' 30'' N".
     * The parts are shown without sign, so -48.8584 gives "48° 51' 30'' S". Zero counts as S or
     * W. The result is written to the degrees field, not to the local of that name in the compass
     * code.
     */
    public String convertDecimalDMS(String lat_long, Double d){

        if (d<0) {
            // ceil for negatives and floor otherwise both move toward zero, so -48.86 gives -48
            // and 48.86 gives 48.
            degrees = String.valueOf((int) Math.ceil(d));
        } else if (d>=0) {
            degrees = String.valueOf((int) Math.floor(d));
        }

        // For a negative input the fraction is negative too. For example, -48.8584 − (-48) =
        // -0.8584, and × 60 = -51.504 truncates to -51, leaving signs that the final replace
        // removes.
        String minutes = String.valueOf((int)(((d-Integer.parseInt(degrees)))*60));
        // Seconds reuse the unrounded minutes. With -51.504 − (-51) = -0.504, × 60 = -30.24 rounds
        // to -30.
        String seconds = String.valueOf(Math.round((((((d-Integer.parseInt(degrees)))*60))-Integer.parseInt(minutes))*60));
        String orientation;

        // Any text other than "long" is treated as latitude, giving N or S.
        if (lat_long.equals("long")){
            if (d>0) {
                orientation = getResources().getString(R.string.E);
            } else orientation = getResources().getString(R.string.W);
        } else if (d>0) {
            orientation = getResources().getString(R.string.N);
        } else orientation = getResources().getString(R.string.S);

        // replace strips every minus sign from the assembled text, so only the suffix shows the
        // hemisphere.
        return (degrees + "° " + minutes + "' " + seconds + "'' ").replace("-", "") + orientation;
    }
}
