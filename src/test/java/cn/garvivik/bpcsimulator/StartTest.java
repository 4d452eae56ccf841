/*
 * Builds MainActivity under Robolectric and checks its first screen: the date view shows today's
 * date, and the bottom navigation holds three items in a fixed order, whose titles are then
 * printed.
 */
package cn.garvivik.bpcsimulator;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 1: the launcher activity opens its layout. Run alone, it is the app's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityShowsDateAndNavigation() {
        // setup() runs the activity through create, start, resume and visible, so the layout is
        // inflated before any findViewById call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView date = activity.findViewById(R.id.date);
        // The expected text is formatted from the host clock in the default time zone when this
        // line runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), date.getText().toString());
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertEquals(3, menu.size());
        assertEquals(R.id.ntp, menu.getItem(0).getItemId());
        assertEquals(R.id.wave, menu.getItem(1).getItemId());
        assertEquals(R.id.settings, menu.getItem(2).getItemId());
        System.out.println("MainActivity is up: date " + date.getText() + ", items "
                + menu.getItem(0).getTitle() + " | " + menu.getItem(1).getTitle() + " | " + menu.getItem(2).getTitle());
    }
}
