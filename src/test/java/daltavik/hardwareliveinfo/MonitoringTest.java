/*
 * Robolectric tests of live monitoring. Pressing Start in MainActivity locks the settings, binds
 * and starts NotificationService, registers battery, sensor and location listeners, and stores
 * readings and traffic baselines in the app's SharedPreferences. Each start command of the
 * service, run through Device.runService, rebuilds one notification from those preferences and the
 * system figures. The "ViewFlipper" preference decides which of two faces is shown (false shows
 * level, latitude and flash), and each command switches it. Some tests start from the activity,
 * and others write preferences directly before running the service, so the service can be tested
 * without the activity. The tests also cover warning colours, the LED colour, and how stop and
 * back release everything.
 */
package daltavik.hardwareliveinfo;

import static daltavik.hardwareliveinfo.Device.MB;
import static daltavik.hardwareliveinfo.Device.app;
import static daltavik.hardwareliveinfo.Device.battery;
import static daltavik.hardwareliveinfo.Device.click;
import static daltavik.hardwareliveinfo.Device.connectWifi;
import static daltavik.hardwareliveinfo.Device.figures;
import static daltavik.hardwareliveinfo.Device.idle;
import static daltavik.hardwareliveinfo.Device.idleFor;
import static daltavik.hardwareliveinfo.Device.notification;
import static daltavik.hardwareliveinfo.Device.notifications;
import static daltavik.hardwareliveinfo.Device.open;
import static daltavik.hardwareliveinfo.Device.prefs;
import static daltavik.hardwareliveinfo.Device.runService;
import static daltavik.hardwareliveinfo.Device.shown;
import static daltavik.hardwareliveinfo.Device.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.os.Vibrator;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    /**
     * Shared with the app through the same Application, so sensor events and location fixes sent
     * through these shadows reach the app's listeners.
     */
    private final SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

    @Before
    public void device() {
        // Device.figures gives 2 MB of mobile and 10 MB of total traffic, flash and RAM figures,
        // and a Wi-Fi network "HomeNet" at -61 dBm. The battery is 57 %, 34.9 °C (349 tenths) and
        // 4123 mV.
        figures();
        battery(57, 349, 4123);
        shadowOf(sensors).addSensor(orientation);
        shadowOf(sensors).addSensor(light);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static ShadowApplication system() {
        return shadowOf(app());
    }

    /** Opens the app, sets the view mode and presses Start. */
    private static MainActivity start(boolean extended) {
        MainActivity activity = open();
        // The view mode must be switched before Start, because Start disables the mode switch
        // along with the other settings.
        if (extended) click(activity, R.id.switch_format_mode);
        click(activity, R.id.floatingActionButton);
        return activity;
    }

    /**
     * The last pattern the vibrator was given. Start and stop are expected to give {0, 69}, and a
     * stop with nothing running gives {0, 100, 100}.
     */
    private static long[] vibration() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    private void orientation(float degree) {
        // The degree goes in values[0], the first orientation value. The other two values are
        // zero.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {degree, 0, 0}).build(), orientation);
    }

    private void location(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // idle() runs the main looper so the app's location listener sees the fix before the test
        // reads preferences.
        shadowOf(locations).simulateLocation(fix);
        idle();
    }

    private static int textColor(View shown, int id) {
        return ((TextView) shown.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void startLocksTheSettingsStoresReadingsAndPokesTheServiceEachIntervalUntilDestroyed() {
        MainActivity activity = start(false);

        // Start dims the settings layout to 30 % alpha, disables every listed control, and swaps
        // the Start button for the Stop button.
        assertEquals(0.3f, activity.findViewById(R.id.mainlayout).getAlpha(), 0.001f);
        for (int id : new int[] {R.id.switch_temp, R.id.switch_format_mode, R.id.spinner, R.id.colorSlider_red,
                R.id.btn_update_plus, R.id.btn_reset_wifi, R.id.btn_textsize_small_minus, R.id.btn_textsize_small_plus}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.floatingActionButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(1, system().getBoundServiceConnections().size());
        // Robolectric records the bind as a start too: bound, then started, then started again.
        assertEquals(2, system().getAllStartedServices().size());
        assertEquals(NotificationService.class.getName(), system().getAllStartedServices().get(1).getComponent().getClassName());
        // No new start arrives at 4.9 s, and a third start arrives at 5 s, so the service is poked
        // every five seconds.
        idleFor(4900);
        assertEquals(2, system().getAllStartedServices().size());
        idleFor(100);
        assertEquals(3, system().getAllStartedServices().size());

        // Start stores the battery in readable units: 349 tenths becomes 34.9 °C. The Wi-Fi
        // baseline is total minus mobile traffic: 10,000,000 - 2,000,000 = 8,000,000 bytes. The
        // mobile baseline is 2,000,000 bytes.
        assertEquals(34.9f, prefs().getFloat("Battery_Temp", 0), 0.001f);
        assertEquals(4123f, prefs().getFloat("Battery_Volt", 0), 0.001f);
        assertEquals(8000000L, prefs().getLong("wifiData_start", 0));
        assertEquals(2000000L, prefs().getLong("mobileData_start", 0));
        assertArrayEquals(new long[] {0, 69}, vibration());

        // Recreating the activity stops the service, and no further starts follow over two
        // intervals, so the periodic poke ends with the activity.
        activity.recreate();
        idle();
        assertNotNull(system().getNextStoppedService());
        idleFor(10000);
        assertEquals(3, system().getAllStartedServices().size());
    }

    @Test
    public void extendedViewStoresLightCompassAndLocation() {
        start(true);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {123.5f}).build(), light);
        orientation(349.4f);
        location(48.137154321, -122.4194155);

        assertEquals("123.5", prefs().getString("lux", null));
        // 349.4° is stored as 349, and the nearest of sixteen points is "N".
        assertEquals(349f, prefs().getFloat("compass_degree", 0), 0.001f);
        assertEquals("N", prefs().getString("point_names", null));
        // The expected texts keep the first ten characters of each coordinate: 48.137154321
        // becomes 48.1371543, and -122.4194155 becomes -122.41941.
        assertEquals("48.1371543", prefs().getString("latitude", null));
        assertEquals("-122.41941", prefs().getString("longitude", null));
    }

    @Test
    public void compassStoresOneOfSixteenPointsAroundTheRoundedDegree() {
        start(true);
        // The degrees pin the edges of the sixteen 22.5° sectors after rounding. 11.4 rounds to 11
        // ("N"), while 11.5 rounds to 12 ("NNE"). 348.4 stays "NNW", while 348.5 becomes "N".
        // 359.6 rounds to 360 and wraps to "N".
        float[] degrees = {0, 11.4f, 11.5f, 34, 57, 79, 102, 124, 147, 169, 192, 214, 237, 259, 282, 304, 327, 348.4f, 348.5f, 359.6f};
        String[] points = {"N", "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "NNW", "N", "N"};
        for (int i = 0; i < degrees.length; i++) {
            orientation(degrees[i]);
            assertEquals(degrees[i] + "°", points[i], prefs().getString("point_names", null));
        }
    }

    @Test
    public void notificationAlternatesItsReadingsOnEachStartCommand() {
        start(false);
        // The Intent the activity started the service with, so each runService call below acts as
        // a periodic poke from the activity.
        Intent started = system().getNextStartedService();
        connectWifi();
        // Adds 300 MB of received traffic while Wi-Fi is connected. Wi-Fi use since start is total
        // minus mobile minus the baseline: (10,000,000 + 300 MB) - 2,000,000 - 8,000,000 = 300 MB.
        ShadowTrafficStats.setTotalRxBytes(5000000 + (int) (300 * MB));

        runService(started);
        View shown = shown();
        assertEquals("57 %", text(shown, R.id.tv_battery_1));
        // 570 mAh is 57 % of 1000 mAh, the capacity the hardware screen shows for this device.
        assertEquals("570 mAh", text(shown, R.id.tv_battery_2));
        assertEquals("HomeNet", text(shown, R.id.tv_network_1));
        assertEquals("-61 dBm", text(shown, R.id.tv_network_2));
        assertEquals("WLAN", text(shown, R.id.tv_data_1));
        assertEquals("300 MB", text(shown, R.id.tv_data_2));
        assertEquals("Flash", text(shown, R.id.tv_storage_1));
        // Flash has 976 MB free of 3906 MB, so 75 % is used. Compact mode has no lux view, and the
        // day-mode text size and colours are expected.
        assertEquals("75 %", text(shown, R.id.tv_storage_2));
        assertEquals("976 MB", text(shown, R.id.tv_storage_3));
        assertNull(shown.findViewById(R.id.tv_lux_1));
        assertEquals(11f, ((TextView) shown.findViewById(R.id.tv_battery_1)).getTextSize(), 0.01f);
        assertEquals(Color.rgb(69, 69, 69), textColor(shown, R.id.Battery_heading));
        assertEquals(Color.rgb(250, 250, 250), ((ColorDrawable) shown.getBackground()).getColor());

        runService(started);
        shown = shown();
        // The second command replaces the single notification rather than adding one. Its face
        // shows 34.9 °C as "35.0 °C", 4123 mV as "4.123 V", and RAM at 2560 / 4096 = 62.5 %, shown
        // as 63 %, with 1536 MB shown as "1.50 GB" free.
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals("35.0 °C", text(shown, R.id.tv_battery_1));
        assertEquals("4.123 V", text(shown, R.id.tv_battery_2));
        assertEquals("RAM", text(shown, R.id.tv_storage_1));
        assertEquals("63 %", text(shown, R.id.tv_storage_2));
        assertEquals("1.50 GB", text(shown, R.id.tv_storage_3));
        assertEquals(300 * MB, prefs().getLong("wifiData_Service", 0));
    }

    @Test
    public void dataRowShowsMobileUseSinceStartOrADashOnceTheCountersFallBelowIt() {
        start(false);
        Intent started = system().getNextStartedService();
        // With no Wi-Fi connection, the row is expected to read "Mobile". Mobile use since start
        // is current mobile traffic minus the 2,000,000-byte baseline, here 1536 MB, shown as 1.50
        // GB.
        ShadowTrafficStats.setMobileRxBytes(1000000 + (int) (1536 * MB));

        runService(started);
        assertEquals("Mobile", text(shown(), R.id.tv_data_1));
        assertEquals("1.50 GB", text(shown(), R.id.tv_data_2));
        assertEquals(1536 * MB, prefs().getLong("mobileData_Service", 0));

        // The counters drop to 2000 bytes, below the 2,000,000-byte baseline, so no negative
        // figure is shown and the row reads " - ".
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(1000);
        runService(started);
        assertEquals(" - ", text(shown(), R.id.tv_data_2));
    }

    @Test
    public void extendedNotificationShowsLuxGpsCompassAndUptime() {
        MainActivity activity = open();
        // Night mode and the extended view are both switched on before Start, because the switches
        // are locked afterwards.
        click(activity, R.id.switch_night_mode);
        click(activity, R.id.switch_format_mode);
        click(activity, R.id.floatingActionButton);
        Intent started = system().getNextStartedService();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {80f}).build(), light);
        orientation(135.4f);
        location(48.137154321, 11.575382);
        // 200000 s is 2 days (172800 s) plus 7 h (25200 s) plus 33 min (1980 s) with 20 s left
        // over. The seconds do not appear in "2d 7h 33min".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(200000));

        runService(started);
        View shown = shown();
        assertEquals("80.0", text(shown, R.id.tv_lux_1));
        assertEquals("Latitude", text(shown, R.id.tv_gps_1));
        assertEquals("48.1371543", text(shown, R.id.tv_gps_2));
        assertEquals("SE", text(shown, R.id.tv_compass_1));
        assertEquals("135 °", text(shown, R.id.tv_compass_2));
        assertEquals("2d 7h 33min", text(shown, R.id.tv_uptime_1));
        // Night mode is expected to give 14-unit text, light grey text (200, 200, 200) and a dark
        // background (69, 69, 69).
        assertEquals(14f, ((TextView) shown.findViewById(R.id.tv_lux_1)).getTextSize(), 0.01f);
        assertEquals(Color.rgb(200, 200, 200), textColor(shown, R.id.tv_lux_1));
        assertEquals(Color.rgb(69, 69, 69), ((ColorDrawable) shown.getBackground()).getColor());

        runService(started);
        shown = shown();
        assertEquals("Longitude", text(shown, R.id.tv_gps_1));
        assertEquals("11.575382", text(shown, R.id.tv_gps_2));
    }

    @Test
    public void temperatureWarningBandsColourTheBatteryRowAndSetTheirFlags() {
        // Runs the service without the activity, driven only by preferences. ViewFlipper is set to
        // true before each run so that every case shows the temperature face.
        prefs().edit().putBoolean("TempWarning", true).putBoolean("NightModeActive", false).apply();
        // Below 34.5 °C the text is grey with no flag. From 34.5 °C to 39.9 °C it is yellow with
        // warning_yellow. At 40 °C it is red with warning_red. At 10.1 °C it is grey, and at 10 °C
        // it is blue with warning_cold.
        float[] temperatures = {34f, 34.5f, 39.9f, 40f, 10.1f, 10f};
        int[] colours = {Color.rgb(116, 116, 116), Color.rgb(255, 220, 50), Color.rgb(255, 220, 50), Color.RED,
                Color.rgb(116, 116, 116), Color.rgb(0, 200, 255)};
        String[] flags = {"", "warning_yellow", "warning_yellow", "warning_red", "", "warning_cold"};
        for (int i = 0; i < temperatures.length; i++) {
            prefs().edit().putBoolean("ViewFlipper", true).putFloat("Battery_Temp", temperatures[i]).apply();
            runService();
            assertEquals(temperatures[i] + " °C", colours[i], textColor(shown(), R.id.tv_battery_1));
            for (String flag : new String[] {"warning_yellow", "warning_red", "warning_cold"}) {
                // Checks that exactly the flag of the current band is true and that the other two
                // flags are false.
                assertEquals(temperatures[i] + " °C " + flag, flag.equals(flags[i]), prefs().getBoolean(flag, false));
            }
        }

        // With Celsius off, 34.9 °C is 94.82 °F and is expected as "95.0 °F".
        prefs().edit().putBoolean("ViewFlipper", true).putBoolean("Celsius", false).putFloat("Battery_Temp", 34.9f).apply();
        runService();
        assertEquals("95.0 °F", text(shown(), R.id.tv_battery_1));
    }

    @Test
    public void capacityWarningColoursTheLevelOutsideSixteenToNinetyPercent() {
        prefs().edit().putBoolean("CapacityWarning", true).putBoolean("NightModeActive", false).apply();
        int[] levels = {15, 16, 89, 90};
        boolean[] warned = {true, false, false, true};
        for (int i = 0; i < levels.length; i++) {
            battery(levels[i], 250, 4000);
            // ViewFlipper false gives the level face. Levels 15 and 90 are coloured and flagged,
            // while 16 and 89 are not, so only 16 % to 89 % counts as normal.
            prefs().edit().putBoolean("ViewFlipper", false).apply();
            runService();
            assertEquals(levels[i] + " %", warned[i] ? Color.rgb(255, 220, 50) : Color.rgb(116, 116, 116), textColor(shown(), R.id.tv_battery_1));
            // The default is the opposite of the expected value, so a flag that was never written
            // fails the check.
            assertEquals(levels[i] + " %", warned[i], prefs().getBoolean("warning_yellow_2", !warned[i]));
        }
    }

    @Test
    public void ledTakesTheColourOfTheWarningsThatAreOn() {
        prefs().edit().putBoolean("TempWarning", true).putBoolean("CapacityWarning", true).putBoolean("LED_Warning", true).apply();
        // Each case is {temperature in tenths, level %, LED colour}. 45 °C gives red at any level,
        // 5 °C gives blue, and both 36 °C and a 95 % level give yellow. 25 °C at 50 % gives black.
        int[][] cases = {{450, 10, Color.RED}, {450, 50, Color.RED}, {50, 10, Color.BLUE}, {50, 50, Color.BLUE},
                {360, 50, Color.YELLOW}, {250, 95, Color.YELLOW}, {250, 50, Color.BLACK}};
        for (int[] led : cases) {
            battery(led[1], led[0], 4000);
            prefs().edit().putFloat("Battery_Temp", led[0] / 10f).apply();
            // Two start commands, one for each face of the alternation, before the LED colour is
            // read.
            runService();
            runService();
            assertEquals(led[0] + " / " + led[1] + " %", led[2], notification().ledARGB);
        }

        // With LED_Warning off, the LED is black even at 45 °C.
        prefs().edit().putBoolean("LED_Warning", false).putFloat("Battery_Temp", 45f).apply();
        runService();
        assertEquals(Color.BLACK, notification().ledARGB);
    }

    @Test
    public void gpsShowsDegreesMinutesSecondsWhenChosen() {
        prefs().edit().putBoolean("GPS_Decimal", false).putBoolean("ViewFlipper", false)
                .putString("latitude", "48.8584").putString("longitude", "-122.4194").apply();
        runService();
        assertEquals("Latitude", text(shown(), R.id.tv_gps_1));
        // 48.8584° is 48°, then 0.8584 × 60 = 51.504' gives 51', and 0.504 × 60 = 30.24'' gives
        // 30''. For -122.4194°, 0.164' × 60 = 9.84'' shows as 10'' W, so seconds are rounded.
        assertEquals("48° 51' 30'' N", text(shown(), R.id.tv_gps_2));
        runService();
        assertEquals("Longitude", text(shown(), R.id.tv_gps_1));
        assertEquals("122° 25' 10'' W", text(shown(), R.id.tv_gps_2));

        prefs().edit().putString("latitude", "-33.8688").apply();
        runService();
        // -33.8688° gives 52.128', then 0.128 × 60 = 7.68'', which shows as 8''. The S follows
        // from the negative sign.
        assertEquals("33° 52' 8'' S", text(shown(), R.id.tv_gps_2));

        // With no stored latitude, the value reads " - " while the label stays. With the GPS
        // provider off, both label and value read "-".
        prefs().edit().remove("latitude").putBoolean("ViewFlipper", false).apply();
        runService();
        assertEquals(" - ", text(shown(), R.id.tv_gps_2));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        runService();
        assertEquals("-", text(shown(), R.id.tv_gps_1));
        assertEquals("-", text(shown(), R.id.tv_gps_2));
    }

    @Test
    public void networkRowShowsTheCellTypeAndASignalInsideItsWindow() {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // An LTE cell with a normal RSRP, one at -140 dBm, one with no signal set, and a GSM cell
        // at -75 dBm.
        CellInfo lte = CellInfoLteBuilder.newBuilder().setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build();
        CellInfo lteAtFloor = CellInfoLteBuilder.newBuilder().setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-140).build()).build();
        CellInfo lteUnknown = CellInfoLteBuilder.newBuilder().build();
        CellInfo gsm = CellInfoGsmBuilder.newBuilder().setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()).build();
        // Each case is {network type, cell, type text, signal text}. A signal at -140 dBm shows "
        // ? ". A cell whose kind does not match the network type leaves both texts empty. An
        // unknown type shows "Unknown" with no signal.
        Object[][] cases = {{TelephonyManager.NETWORK_TYPE_LTE, lte, "LTE", "-95 dBm"},
                {TelephonyManager.NETWORK_TYPE_LTE, lteAtFloor, "LTE", " ? "},
                {TelephonyManager.NETWORK_TYPE_LTE, lteUnknown, "LTE", "-41 dBm"},
                {TelephonyManager.NETWORK_TYPE_GSM, gsm, "GSM", "-75 dBm"},
                {TelephonyManager.NETWORK_TYPE_GSM, lte, "", ""},
                {TelephonyManager.NETWORK_TYPE_UNKNOWN, lte, "Unknown", ""}};
        for (Object[] cell : cases) {
            shadowOf(telephony).setNetworkType((Integer) cell[0]);
            shadowOf(telephony).setAllCellInfo(Collections.singletonList((CellInfo) cell[1]));
            // ViewFlipper is reset before every run so that each case is shown on the same face.
            prefs().edit().putBoolean("ViewFlipper", true).apply();
            runService();
            assertEquals(cell[2], text(shown(), R.id.tv_network_1));
            assertEquals(cell[2] + " signal", cell[3], text(shown(), R.id.tv_network_2));
        }

        // With no SIM, the row reads "no" and "SIM" instead of a cell type and signal.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        prefs().edit().putBoolean("ViewFlipper", true).apply();
        runService();
        assertEquals("no", text(shown(), R.id.tv_network_1));
        assertEquals("SIM", text(shown(), R.id.tv_network_2));
    }

    @Test
    public void stopSavesTheTotalsReleasesEverythingAndUnlocksAfterTheDelay() {
        MainActivity activity = start(true);
        connectWifi();
        ShadowTrafficStats.setTotalRxBytes(5000000 + (int) (300 * MB));
        runService(system().getNextStartedService());

        // Stop saves the Wi-Fi use as a total, stops and unbinds the service, unregisters the
        // battery receiver, sensor listeners and location listeners, and cancels the notification.
        // The settings stay locked at first.
        click(activity, R.id.fab);
        assertEquals(300 * MB, prefs().getLong("wifiData_Total", 0));
        assertNotNull(system().getNextStoppedService());
        assertEquals(1, system().getUnboundServiceConnections().size());
        assertFalse(system().hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(0, shadowOf(notifications()).size());
        assertArrayEquals(new long[] {0, 69}, vibration());
        assertFalse(activity.findViewById(R.id.switch_temp).isEnabled());

        // After 1306 ms the controls are enabled again, the layout is at full alpha, the Start
        // button is back, and the saved 300 MB is shown.
        idleFor(1306);
        for (int id : new int[] {R.id.switch_temp, R.id.switch_format_mode, R.id.spinner, R.id.colorSlider_red,
                R.id.btn_update_plus, R.id.btn_reset_wifi, R.id.btn_textsize_small_minus, R.id.btn_textsize_small_plus}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        assertEquals(1f, activity.findViewById(R.id.mainlayout).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingActionButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals("300 MB", text(activity, R.id.tv_usedData_wifi));

        // No further starts come in over 20 s, so stop also ends the periodic poke.
        int started = system().getAllStartedServices().size();
        idleFor(20000);
        assertEquals(started, system().getAllStartedServices().size());
    }

    @Test
    public void stopWithNothingRunningGivesTheErrorVibration() {
        MainActivity activity = open();

        // Stop with no monitoring running gives the {0, 100, 100} pattern and leaves the Start
        // button visible.
        click(activity, R.id.fab);

        assertArrayEquals(new long[] {0, 100, 100}, vibration());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floatingActionButton).getVisibility());
    }

    @Test
    public void backStopsMonitoringAndEndsTheProcess() {
        MainActivity activity = start(false);

        // Back stops and unbinds the service, cancels the notification, and kills the app's own
        // process.
        activity.onBackPressed();

        assertNotNull(system().getNextStoppedService());
        assertEquals(1, system().getUnboundServiceConnections().size());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
