/*
 * Robolectric tests for the settings screen of MainActivity: each test opens the activity, clicks
 * its switches and step buttons, drags colour sliders or changes the spinner, then checks both the
 * values in prefs() and what the views show. Several tests call open() a second time so the new
 * activity must rebuild its views from what the first one stored, and some write preferences
 * directly before open() to feed it input. The private helpers cast views found by id to the
 * widget type each check needs, so an id naming a different widget fails with a
 * ClassCastException.
 */
package daltavik.hardwareliveinfo;

import static daltavik.hardwareliveinfo.Device.MB;
import static daltavik.hardwareliveinfo.Device.click;
import static daltavik.hardwareliveinfo.Device.idle;
import static daltavik.hardwareliveinfo.Device.open;
import static daltavik.hardwareliveinfo.Device.prefs;
import static daltavik.hardwareliveinfo.Device.text;
import static daltavik.hardwareliveinfo.Device.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static boolean checked(MainActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Reads the colour only when the background is a ColorDrawable; a null or other drawable makes
     * this throw, so the tested views must be painted with plain colours.
     */
    private static int background(MainActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /**
     * getTextSize reports pixels, and the tests compare it directly with the stored sizes, e.g. 15
     * stored and 15f read.
     */
    private static float textSize(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getTextSize();
    }

    /**
     * A count of zero clicks nothing.
     */
    private static void press(MainActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) click(activity, id);
    }

    /** A user's drag: the slider moves with fromUser true. */
    private static void drag(MainActivity activity, int id, int progress) {
        // Calls ProgressBar's hidden setProgressInternal(progress, fromUser, animate) with
        // animation off, because the public setProgress reports fromUser false and the change
        // listener would not see a user's drag.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, activity.findViewById(id), "setProgressInternal",
                from(int.class, progress), from(boolean.class, true), from(boolean.class, false));
    }

    /**
     * A Spinner reports a new selection later, not inside setSelection, so idle() lets that
     * callback run before the test reads the sliders.
     */
    private static void select(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    /**
     * The AdView in this document calls onAdFailedToLoad at once from loadAd when a listener is
     * set, so the failure handling has already run by the time open() returns.
     */
    @Test
    public void appOpensAndHidesTheAdRowAfterTheFailedLoad() {
        MainActivity activity = open();

        assertEquals(View.GONE, visibility(activity, R.id.adLayout));
        assertEquals(View.GONE, visibility(activity, R.id.space_ad));
    }

    @Test
    public void openShowsTheSettingsSavedBefore() {
        MainActivity first = open();
        click(first, R.id.switch_temp);
        click(first, R.id.switch_capacity_warning);
        click(first, R.id.switch_format_mode);
        click(first, R.id.btn_update_plus);
        press(first, R.id.btn_textsize_extended_plus, 2);
        // Written after the first activity is built, so only the second open() can show these
        // totals.
        prefs().edit().putLong("wifiData_Total", 1536 * MB).putLong("mobileData_Total", 300 * MB).apply();

        MainActivity activity = open();

        assertTrue(checked(activity, R.id.switch_temp));
        assertTrue(checked(activity, R.id.switch_capacity_warning));
        assertFalse(checked(activity, R.id.switch_temp_warning));
        assertTrue(checked(activity, R.id.switch_format_mode));
        // The default 5 s plus one press gives 6 s; two presses from the extended default of 14
        // give 16.
        assertEquals("6 s", text(activity, R.id.tv_update_interval));
        assertEquals(16f, textSize(activity, R.id.tv_textsize_extended), 0.01f);
        assertEquals(View.VISIBLE, visibility(activity, R.id.ly_textsize_extended));
        assertEquals(View.GONE, visibility(activity, R.id.ly_textsize_small));
        // The Celsius switch was turned off, so the 40 °C threshold shows as 40 × 9 / 5 + 32 = 104
        // °F.
        assertEquals("> 104 °F", text(activity, R.id.tv_notify_hot));
        assertEquals("< 15 %", text(activity, R.id.tv_notify_cap_low));
        assertEquals("> 90 %", text(activity, R.id.tv_notify_cap_high));
        assertEquals("Lux, GPS, Compass, Uptime", text(activity, R.id.extended_description));
        // The LED row shows with only the capacity warning on, although the temperature warning is
        // off.
        assertEquals(View.VISIBLE, visibility(activity, R.id.switch_led_warning));
        assertEquals(Color.parseColor("#ffdc32"), background(activity, R.id.colorFB_red));
        assertEquals(Color.rgb(250, 250, 250), background(activity, R.id.preview_day));
        assertEquals(Color.rgb(69, 69, 69), background(activity, R.id.preview_night));
        assertEquals("1.50 GB", text(activity, R.id.tv_usedData_wifi));
        assertEquals("300 MB", text(activity, R.id.tv_usedData_mobile));
    }

    @Test
    public void temperatureUnitSwitchRelabelsTheThresholds() {
        MainActivity activity = open();

        click(activity, R.id.switch_temp);
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the assertion.
        assertFalse(prefs().getBoolean("Celsius", true));
        assertEquals("> 104 °F", text(activity, R.id.tv_notify_hot));
        // The 10 °C threshold becomes 10 × 9 / 5 + 32 = 50 °F.
        assertEquals("< 50 °F", text(activity, R.id.tv_notify_cold));

        click(activity, R.id.switch_temp);
        assertTrue(prefs().getBoolean("Celsius", false));
        assertEquals("> 40 °C", text(activity, R.id.tv_notify_hot));
        assertEquals("< 10 °C", text(activity, R.id.tv_notify_cold));
    }

    @Test
    public void gpsFormatSwitchStoresTheInverseAndKeepsItAcrossAStart() {
        MainActivity activity = open();
        // The switch shows the inverse of the stored flag: the key is true here while the switch
        // starts unchecked, and a checked switch goes with false.
        assertTrue(prefs().getBoolean("GPS_Decimal", false));

        click(activity, R.id.switch_gps);
        assertFalse(prefs().getBoolean("GPS_Decimal", true));

        MainActivity again = open();
        assertTrue(checked(again, R.id.switch_gps));
        assertFalse(prefs().getBoolean("GPS_Decimal", true));

        click(again, R.id.switch_gps);
        assertTrue(prefs().getBoolean("GPS_Decimal", false));
        assertFalse(checked(open(), R.id.switch_gps));
    }

    @Test
    public void warningSwitchesShowTheLedRowAndTheirColours() {
        MainActivity activity = open();
        assertEquals(View.GONE, visibility(activity, R.id.switch_led_warning));
        assertEquals(View.GONE, visibility(activity, R.id.tv_LED_heading));
        assertEquals(View.GONE, visibility(activity, R.id.colorFB_blue));

        click(activity, R.id.switch_temp_warning);
        assertTrue(prefs().getBoolean("TempWarning", false));
        assertEquals(View.VISIBLE, visibility(activity, R.id.switch_led_warning));
        assertEquals(View.VISIBLE, visibility(activity, R.id.tv_LED_heading));
        // With only the temperature warning on, each colour bar keeps its own colour: blue,
        // yellow, red.
        assertEquals(Color.parseColor("#00c8ff"), background(activity, R.id.colorFB_blue));
        assertEquals(Color.parseColor("#ffdc32"), background(activity, R.id.colorFB_yellow));
        assertEquals(Color.parseColor("#ff0000"), background(activity, R.id.colorFB_red));

        click(activity, R.id.switch_led_warning);
        assertTrue(prefs().getBoolean("LED_Warning", false));

        // Capacity is switched on before temperature is switched off, so at least one warning
        // stays active and the LED row never hides in between.
        click(activity, R.id.switch_capacity_warning);
        click(activity, R.id.switch_temp_warning);
        assertTrue(prefs().getBoolean("CapacityWarning", false));
        assertFalse(prefs().getBoolean("TempWarning", true));
        assertEquals(View.VISIBLE, visibility(activity, R.id.switch_led_warning));
        // With only the capacity warning on, the blue and red bars are both painted yellow.
        assertEquals(Color.parseColor("#ffdc32"), background(activity, R.id.colorFB_blue));
        assertEquals(Color.parseColor("#ffdc32"), background(activity, R.id.colorFB_red));

        click(activity, R.id.switch_capacity_warning);
        assertEquals(View.GONE, visibility(activity, R.id.switch_led_warning));
        assertEquals(View.GONE, visibility(activity, R.id.tv_LED_heading));
        assertEquals(View.GONE, visibility(activity, R.id.colorFB_yellow));
    }

    @Test
    public void nightModeIsStoredAndKeptAcrossAStart() {
        // The first activity is not kept; only the stored flag must carry over to the next open().
        click(open(), R.id.switch_night_mode);
        assertTrue(prefs().getBoolean("NightModeActive", false));

        MainActivity again = open();
        assertTrue(checked(again, R.id.switch_night_mode));

        click(again, R.id.switch_night_mode);
        assertFalse(prefs().getBoolean("NightModeActive", true));
    }

    @Test
    public void viewModeSwapsTheTextSizeRows() {
        MainActivity activity = open();
        assertEquals("Text size (small view)", text(activity, R.id.heading_textsize));

        click(activity, R.id.switch_format_mode);
        assertTrue(prefs().getBoolean("extendedView_enabled", false));
        assertEquals("Text size (extended view)", text(activity, R.id.heading_textsize));
        assertEquals(View.GONE, visibility(activity, R.id.ly_textsize_small));
        assertEquals(View.VISIBLE, visibility(activity, R.id.ly_textsize_extended));

        click(activity, R.id.switch_format_mode);
        assertFalse(prefs().getBoolean("extendedView_enabled", true));
        assertEquals("Text size (small view)", text(activity, R.id.heading_textsize));
        assertEquals(View.VISIBLE, visibility(activity, R.id.ly_textsize_small));
        assertEquals(View.GONE, visibility(activity, R.id.ly_textsize_extended));
    }

    @Test
    public void updateIntervalStepsWithinThreeToTenSeconds() {
        MainActivity activity = open();
        assertEquals("5 s", text(activity, R.id.tv_update_interval));

        // Five presses from 5 reach 10, and the plus button stays enabled at the bound; a button
        // is disabled only when pressed while its value is already at the limit.
        press(activity, R.id.btn_update_plus, 5);
        assertEquals("10 s", text(activity, R.id.tv_update_interval));
        // The interval is stored in milliseconds: 10 s is 10000.
        assertEquals(10000, prefs().getInt("UpdateInterval", 0));
        assertTrue(activity.findViewById(R.id.btn_update_plus).isEnabled());

        click(activity, R.id.btn_update_plus);
        assertEquals("10 s", text(activity, R.id.tv_update_interval));
        assertFalse(activity.findViewById(R.id.btn_update_plus).isEnabled());

        // Seven presses bring 10 down to 3, and the eighth, at the bound, disables minus; any
        // minus press re-enables plus.
        press(activity, R.id.btn_update_minus, 8);
        assertEquals("3 s", text(activity, R.id.tv_update_interval));
        assertEquals(3000, prefs().getInt("UpdateInterval", 0));
        assertTrue(activity.findViewById(R.id.btn_update_plus).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_update_minus).isEnabled());
    }

    @Test
    public void textSizesStepWithinTheirBoundsAndSizeThePreview() {
        MainActivity activity = open();
        assertEquals(11f, textSize(activity, R.id.tv_textsize_small), 0.01f);

        // From 11 the fourth press reaches the maximum of 15, and the fifth, at the bound,
        // disables plus.
        press(activity, R.id.btn_textsize_small_plus, 5);
        assertEquals(15, prefs().getInt("textsize_small", 0));
        assertEquals(15f, textSize(activity, R.id.tv_textsize_small), 0.01f);
        assertFalse(activity.findViewById(R.id.btn_textsize_small_plus).isEnabled());

        // Nine presses take 15 down to the minimum of 6, and the tenth disables minus.
        press(activity, R.id.btn_textsize_small_minus, 10);
        assertEquals(6, prefs().getInt("textsize_small", 0));
        assertEquals(6f, textSize(activity, R.id.tv_textsize_small), 0.01f);
        assertFalse(activity.findViewById(R.id.btn_textsize_small_minus).isEnabled());

        // Switches to extended view first so that the extended row is the one shown before its
        // buttons are pressed.
        click(activity, R.id.switch_format_mode);
        // From 14, four presses reach 18 and the fifth disables plus; then ten of the eleven minus
        // presses go from 18 to 8.
        press(activity, R.id.btn_textsize_extended_plus, 5);
        assertEquals(18, prefs().getInt("textsize_extended", 0));
        assertFalse(activity.findViewById(R.id.btn_textsize_extended_plus).isEnabled());
        press(activity, R.id.btn_textsize_extended_minus, 11);
        assertEquals(8, prefs().getInt("textsize_extended", 0));
        assertEquals(8f, textSize(activity, R.id.tv_textsize_extended), 0.01f);
        assertFalse(activity.findViewById(R.id.btn_textsize_extended_minus).isEnabled());
    }

    @Test
    public void coloursLoadIntoTheSlidersAndADragStoresAndPaintsThemToBeKeptAcrossAStart() {
        MainActivity activity = open();
        SeekBar red = activity.findViewById(R.id.colorSlider_red);
        assertEquals(250, red.getProgress());

        // Spinner positions pick what the sliders edit: 0 day background, 1 night background, 2
        // day text, 3 night text, each with its own r, g and b keys.
        select(activity, 3);
        assertEquals(200, red.getProgress());
        drag(activity, R.id.colorSlider_red, 10);
        assertEquals(10, prefs().getInt("color_night_txt_r", 0));
        assertEquals(200, prefs().getInt("color_night_txt_g", 0));
        // Only red was dragged, so the night text colour keeps green and blue at 200.
        assertEquals(Color.rgb(10, 200, 200), ((TextView) activity.findViewById(R.id.preview_night)).getCurrentTextColor());

        select(activity, 1);
        assertEquals(69, red.getProgress());
        drag(activity, R.id.colorSlider_blue, 120);
        assertEquals(120, prefs().getInt("color_night_bg_b", 0));
        assertEquals(Color.rgb(69, 69, 120), background(activity, R.id.preview_night));

        select(activity, 2);
        drag(activity, R.id.colorSlider_green, 30);
        assertEquals(30, prefs().getInt("color_day_txt_g", 0));
        // The day text starts at grey 69, so dragging green to 30 gives (69, 30, 69).
        assertEquals(Color.rgb(69, 30, 69), ((TextView) activity.findViewById(R.id.preview_day)).getCurrentTextColor());

        select(activity, 0);
        assertEquals(250, red.getProgress());
        drag(activity, R.id.colorSlider_red, 0);
        // The default of -1 keeps a missing key from passing as the expected 0.
        assertEquals(0, prefs().getInt("color_day_bg_r", -1));
        assertEquals(Color.rgb(0, 250, 250), background(activity, R.id.preview_day));
        // The night text red of 10 is untouched by the edit of the day background.
        assertEquals(10, prefs().getInt("color_night_txt_r", 0));

        MainActivity again = open();
        // The new activity's sliders show the day background, whose red was dragged to 0 above.
        assertEquals(0, ((SeekBar) again.findViewById(R.id.colorSlider_red)).getProgress());
        assertEquals(Color.rgb(69, 69, 120), background(again, R.id.preview_night));
        assertEquals(Color.rgb(10, 200, 200), ((TextView) again.findViewById(R.id.preview_night)).getCurrentTextColor());
        assertEquals(30, prefs().getInt("color_day_txt_g", 0));
    }

    @Test
    public void eachResetZeroesItsOwnDataFigure() {
        prefs().edit().putLong("wifiData_Total", 700 * MB).putLong("mobileData_Total", 2048 * MB).apply();
        MainActivity activity = open();
        assertEquals("700 MB", text(activity, R.id.tv_usedData_wifi));
        // 2048 MB is exactly 2 GB, so it shows with two decimals as 2.00 GB.
        assertEquals("2.00 GB", text(activity, R.id.tv_usedData_mobile));

        click(activity, R.id.btn_reset_mobile);
        assertEquals("0 MB", text(activity, R.id.tv_usedData_mobile));
        assertEquals("700 MB", text(activity, R.id.tv_usedData_wifi));
        // The mobile reset leaves the stored WLAN total at its old value.
        assertEquals(700 * MB, prefs().getLong("wifiData_Total", 0));

        click(activity, R.id.btn_reset_wifi);
        assertEquals("0 MB", text(activity, R.id.tv_usedData_wifi));
    }

    @Test
    public void usedDataShowsWholeMegabytesBelowAGigabyteAndTwoCutDecimalsAbove() {
        // 1024 MB makes one GB: one unit below 1024 MB still shows whole megabytes (1023 MB); from
        // 1024 MB on, two decimals are cut, not rounded, so 1025 MB gives 1.00 and 3071 MB (2.999
        // GB) gives 2.99 GB.
        long[] totals = {0, 1023 * MB + MB - 1, 1024 * MB, 1025 * MB, 1536 * MB, 3071 * MB};
        String[] shown = {"0 MB", "1023 MB", "1.00 GB", "1.00 GB", "1.50 GB", "2.99 GB"};
        for (int i = 0; i < totals.length; i++) {
            // A new activity is opened for each value, since the total is read when the screen is
            // built.
            prefs().edit().putLong("mobileData_Total", totals[i]).apply();
            assertEquals(shown[i], text(open(), R.id.tv_usedData_mobile));
        }
    }
}
