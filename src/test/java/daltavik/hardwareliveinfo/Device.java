package daltavik.hardwareliveinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * Test helpers: the app's own preferences and screens, and device figures given as a device gives
 * them where Robolectric's defaults give none.
 */
final class Device {

    static final long MB = 1024 * 1024;

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("daltavik.hardwareliveinfo_data", 0);
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The sticky BATTERY_CHANGED broadcast: level in %, temperature in tenths of °C, voltage in mV. */
    static void battery(int level, int temperature, int voltage) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("temperature", temperature).putExtra("voltage", voltage));
        idle();
    }

    /**
     * A phone with 2 MB of mobile and 8 MB of other traffic since boot, 976 MB of flash free of
     * 3906 MB, 1.5 GB of RAM free of 4 GB, and a Wi-Fi network in range that it is connected to.
     */
    static void figures() {
        ShadowTrafficStats.setMobileRxBytes(1000000);
        ShadowTrafficStats.setMobileTxBytes(1000000);
        ShadowTrafficStats.setTotalRxBytes(5000000);
        ShadowTrafficStats.setTotalTxBytes(5000000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 300000, 250000);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096 * MB;
        memory.availMem = 1536 * MB;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        wifi("HomeNet", -61);
    }

    static void wifi(String ssid, int dbm) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                new WifiScanResultBuilder().setBssid("aa:bb:cc:dd:ee:ff").setRssi(dbm).build()));
    }

    static void connectWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The system's part: NotificationService created from the intent that the app started, and its start command run. */
    static void runService(Intent intent) {
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    static void runService() {
        runService(new Intent(app(), NotificationService.class));
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification notification() {
        return shadowOf(notifications()).getNotification(-1);
    }

    /** The notification's views as the status bar shows them. */
    static View shown() {
        return notification().contentView.apply(app(), new FrameLayout(app()));
    }
}
