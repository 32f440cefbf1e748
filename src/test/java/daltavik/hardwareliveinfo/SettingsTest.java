package daltavik.hardwareliveinfo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void appOpensAndHidesTheAdRowAfterTheFailedLoad() {
        MainActivity activity = open();

        assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.space_ad).getVisibility());
    }
}
