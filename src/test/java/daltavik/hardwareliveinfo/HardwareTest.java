/*
 * Robolectric tests of the device-information screen, the Hardware activity, which is reached from
 * MainActivity's "Hardware" button and which the tests open through that button rather than
 * directly. The @Before method fixes RAM and build figures through Robolectric shadows, so every
 * row has a known expected text. hardwareScreen takes the Intent that the button click started and
 * builds the screen from it, and the screen's texts and row visibility are then read back. Battery
 * rows follow ACTION_BATTERY_CHANGED broadcasts, while the other rows are expected to be re-read
 * every five seconds until the screen is left.
 */
package daltavik.hardwareliveinfo;

import static daltavik.hardwareliveinfo.Device.MB;
import static daltavik.hardwareliveinfo.Device.app;
import static daltavik.hardwareliveinfo.Device.click;
import static daltavik.hardwareliveinfo.Device.idle;
import static daltavik.hardwareliveinfo.Device.idleFor;
import static daltavik.hardwareliveinfo.Device.open;
import static daltavik.hardwareliveinfo.Device.text;
import static daltavik.hardwareliveinfo.Device.visibility;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

    /**
     * Kept as a field so that a test can change availMem on this same object after setup and
     * expect the screen's next refresh to show the new figure.
     */
    private final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();

    @Before
    public void device() {
        // With 4096 MB total and 1536 MB available, the screen is expected to show 2560 MB used
        // (4096 - 1536).
        memory.totalMem = 4096 * MB;
        memory.availMem = 1536 * MB;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // These replace Robolectric's default Build values, so the manufacturer, model, patch and
        // radio rows have distinct texts to compare against.
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("Model 7");
        ShadowBuild.setVersionSecurityPatch("2024-05-01");
        ShadowBuild.setRadioVersion("M8996-1");
    }

    /** Opens the device-information screen from the settings screen's "Hardware" button. */
    private static ActivityController<Hardware> hardwareScreen() {
        // Goes through the real button instead of building Hardware directly, so the test also
        // checks that the click starts an activity. getNextStartedActivity gives the Intent that
        // the click produced.
        MainActivity main = open();
        click(main, R.id.btn_hardware);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Hardware.class, started).setup();
    }

    private static Hardware openHardware() {
        return hardwareScreen().get();
    }

    /**
     * A battery Intent holding only technology, status, plugged and health, so tests can drive the
     * battery rows without level or temperature extras.
     */
    private static Intent batteryState(int status, int plugged, int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("technology", "Li-ion")
                .putExtra("status", status).putExtra("plugged", plugged).putExtra("health", health);
    }

    private static void batteryBroadcast(int status, int plugged, int health) {
        // Sent as a normal, non-sticky broadcast, so only receivers registered at that moment get
        // it. The idle() lets the main looper deliver it before the screen is read.
        app().sendBroadcast(batteryState(status, plugged, health));
        idle();
    }

    @Test
    public void hardwareButtonOpensTheDeviceScreenWhichRefreshesEveryFiveSecondsUntilClosed() {
        ActivityController<Hardware> controller = hardwareScreen();
        Hardware screen = controller.get();

        assertEquals("Acme", text(screen, R.id.tv_manufacturer));
        assertEquals("Model 7", text(screen, R.id.tv_model));
        assertEquals(Build.DEVICE, text(screen, R.id.tv_device));
        assertEquals(Build.BOARD, text(screen, R.id.tv_board));
        assertEquals(Build.PRODUCT, text(screen, R.id.tv_product));
        // 2560 MB follows from the @Before memory: 4096 MB total minus 1536 MB available.
        assertEquals("4096 MB", text(screen, R.id.tv_ram_total));
        assertEquals("2560 MB", text(screen, R.id.tv_ram_used));
        assertEquals(System.getProperty("os.arch"), text(screen, R.id.tv_architecture));
        assertEquals(System.getProperty("os.version"), text(screen, R.id.tv_kernel));
        assertEquals("320 x 470", text(screen, R.id.tv_screen_resolution));
        assertEquals("160 dpi", text(screen, R.id.tv_densityDpi));
        assertEquals("35", text(screen, R.id.tv_systemSoftwareVersion));
        assertEquals(Build.VERSION.RELEASE, text(screen, R.id.tv_androidSoftwareVersion));
        assertEquals("2024-05-01", text(screen, R.id.androidSecuPatchVersion));
        assertEquals("M8996-1", text(screen, R.id.radioVersion));
        assertEquals(Build.BOOTLOADER, text(screen, R.id.tv_bootloader));
        assertEquals("1.0", text(screen, R.id.tv_appversion2));

        // Changes the figures without touching the screen. At 4.9 s the old 2560 MB must still
        // show, and once 5 s have passed the screen shows 3072 MB (4096 - 1024) and the new model.
        // This pins the refresh period at exactly five seconds.
        memory.availMem = 1024 * MB;
        ShadowBuild.setModel("Model 8");
        idleFor(4900);
        assertEquals("2560 MB", text(screen, R.id.tv_ram_used));
        idleFor(100);
        assertEquals("3072 MB", text(screen, R.id.tv_ram_used));
        assertEquals("Model 8", text(screen, R.id.tv_model));

        // After back and destroy, availMem drops to 512 MB. The row still reads 3072 MB after
        // another full period, which shows that the periodic refresh stops once the screen is
        // closed.
        screen.onBackPressed();
        controller.pause().stop().destroy();
        memory.availMem = 512 * MB;
        idleFor(5000);
        assertEquals("3072 MB", text(screen, R.id.tv_ram_used));
    }

    @Test
    public void hardwareScreenHidesItsAdRowAfterTheFailedLoad() {
        Hardware screen = openHardware();

        // In the test environment the ad row and its spacer are both expected to be GONE once the
        // screen has been opened.
        assertEquals(View.GONE, visibility(screen, R.id.adview_layout_hw));
        assertEquals(View.GONE, visibility(screen, R.id.space_hw));
    }

    @Test
    public void batteryRowsShowTheDevicesStateAndFollowTheBroadcastsUntilBack() {
        // Made sticky and sent before the screen opens, so the screen's receiver gets these values
        // as soon as it registers. Status 2 maps to "Charging", plugged 1 to "AC" and health 2 to
        // "Good".
        app().sendStickyBroadcast(batteryState(2, 1, 2));
        Hardware screen = openHardware();

        assertEquals("Li-ion", text(screen, R.id.batt_tech));
        assertEquals("1000.0 mAh", text(screen, R.id.batt_cap));
        assertEquals("Charging", text(screen, R.id.batt_status));
        assertEquals("AC", text(screen, R.id.batt_plugged));
        assertEquals(View.VISIBLE, visibility(screen, R.id.plug));
        assertEquals("Good", text(screen, R.id.batt_health));

        // Plugged 0 hides both the plug label and its value, instead of showing an empty text.
        batteryBroadcast(3, 0, 3);
        assertEquals("Discharging", text(screen, R.id.batt_status));
        assertEquals(View.GONE, visibility(screen, R.id.plug));
        assertEquals(View.GONE, visibility(screen, R.id.batt_plugged));
        assertEquals("Overheat", text(screen, R.id.batt_health));

        // After back, a further broadcast leaves the old texts in place, so the screen no longer
        // takes battery broadcasts once it is left.
        screen.onBackPressed();
        batteryBroadcast(5, 4, 7);
        assertEquals("Discharging", text(screen, R.id.batt_status));
        assertEquals("Overheat", text(screen, R.id.batt_health));
    }

    @Test
    public void statusPluggedAndHealthCodesMapToTheirTexts() {
        Hardware screen = openHardware();
        // Index tables for the expected texts. A null plug means that the plug row must be GONE.
        String[] statuses = {"Error", "Error", "Charging", "Discharging", "Error", "Full"};
        String[] plugs = {null, "AC", "USB", "USB", "Wireless"};
        String[] healths = {"Unknown", "Good", "Overheat", "Dead", "Over voltage", "Failure", "Cold"};
        for (int code = 0; code < 7; code++) {
            // Over codes 0 to 6, status walks 0..5 and then 0, plugged walks 0..4 and then 0 and
            // 1, and health walks 1..7. For example, code 6 sends status 0 ("Error"), plugged 1
            // ("AC") and health 7 ("Cold").
            batteryBroadcast(code % 6, code % 5, code + 1);
            assertEquals("status " + code % 6, statuses[code % 6], text(screen, R.id.batt_status));
            assertEquals("health " + (code + 1), healths[code], text(screen, R.id.batt_health));
            String plug = plugs[code % 5];
            assertEquals("plugged " + code % 5, plug == null ? View.GONE : View.VISIBLE, visibility(screen, R.id.plug));
            if (plug != null) assertEquals(plug, text(screen, R.id.batt_plugged));
        }
        // Health code 0 has no text of its own, so the health row keeps "Cold" from the previous
        // broadcast.
        batteryBroadcast(0, 0, 0);
        assertEquals("health 0 keeps the last", "Cold", text(screen, R.id.batt_health));
    }

    @Test
    public void densityIsTheCutAverageOfBothAxesOrTheScaleWithoutThem() {
        // The expected value is the mean of both axes with its fraction cut off: (403.4 + 405.7) /
        // 2 = 404.55, which shows as "404 dpi".
        shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(403.4f);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setYdpi(405.7f);
        Hardware screen = openHardware();
        assertEquals("404 dpi", text(screen, R.id.tv_densityDpi));

        // With one axis at 0, the next five-second refresh shows the display's scale, "1.0",
        // instead of a dpi figure.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(0);
        idleFor(5000);
        assertEquals("1.0", text(screen, R.id.tv_densityDpi));
    }

    @Test
    public void radioRowIsHiddenWithoutARadioVersion() {
        // An empty string and null must both hide the radio label and value, while the
        // security-patch row stays visible. A new screen is opened for each value because the
        // version is set before opening.
        for (String radio : new String[] {"", null}) {
            ShadowBuild.setRadioVersion(radio);
            Hardware screen = openHardware();
            assertEquals(View.GONE, visibility(screen, R.id.radio));
            assertEquals(View.GONE, visibility(screen, R.id.radioVersion));
            assertEquals(View.VISIBLE, visibility(screen, R.id.secupatch));
        }
    }
}
