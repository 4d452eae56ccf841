/*
 * Checks the time that the main activity draws on its clock surface, through a shadow canvas that
 * keeps the last text drawn. The test reads the NTP-corrected offset from the activity and builds
 * each expected string from it. Robolectric's elapsed clock moves only when the test advances it,
 * so every later expectation is the first running time shifted by the total advance. A touch_delay
 * of 60 puts each frozen time 60 ms behind the running time.
 */
package cn.garvivik.bpcsimulator;

import static cn.garvivik.bpcsimulator.AppHost.DrawnSurfaceView.drawn;
import static cn.garvivik.bpcsimulator.AppHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;

/** Job 6: the clock surface, its touch freeze and its surface life cycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DrawnSurfaceView.class)
public class ClockDisplayTest {
    /**
     * Parsing and formatting use the default zone, so a parse and format round trip keeps the time
     * of day.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss.SSS");
    private SurfaceView surface;

    /**
     * A single ACTION_DOWN at the current uptime, then an idle so the main looper handles it
     * before the test waits on the drawing.
     */
    private void touch() {
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppHost.idle();
    }

    /**
     * Only the time of day is parsed, so shifts wrap at midnight: "23:59:59.990" shifted by 20
     * gives "00:00:00.010".
     */
    private String shift(String time, long ms) throws Exception {
        return clock.format(clock.parse(time).getTime() + ms);
    }

    @Test
    public void touchFreezesAndRestartsTheClock() throws Exception {
        // The touch_delay of 60 is the 60 ms that the frozen expectations subtract.
        AppHost.writeSettings("ntp_server", "127.0.0.1", "touch_delay", "60", "version", "1.02");
        AppHost.advanceTo(1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        surface = activity.findViewById(R.id.surfaceTime);
        try {
            // drawn is static and shared by all tests, so it is cleared before any wait could
            // match a value left from earlier.
            drawn = null;
            AppHost.createSurface(activity);
            AppHost.waitForNtp(activity);
            // Corrected time stands still with Robolectric's elapsed clock.
            Thread.sleep(50);
            String running = clock.format(SystemClock.elapsedRealtime()
                    + ReflectionHelpers.<Long>getField(activity, "mNetTimeOffset"));
            waitFor("the running clock", () -> running.equals(drawn));

            // Frozen at touch time minus the 60 ms touch delay.
            String frozen = shift(running, -60);
            touch();
            waitFor("the frozen clock", () -> drawn.equals(frozen));
            AppHost.advanceTo(SystemClock.elapsedRealtime() + 2000);
            Thread.sleep(50);
            assertEquals(frozen, drawn);

            // The clock has advanced 2000 ms since the running time was taken.
            String later = shift(running, 2000);
            touch();
            waitFor("the running clock", () -> drawn.equals(later));

            // Re-created while running, it runs on; re-created while frozen, it shows the frozen time.
            AppHost.destroySurface(activity);
            AppHost.createSurface(activity);
            AppHost.advanceTo(SystemClock.elapsedRealtime() + 1000);
            // The total advance is now 3000 ms: 2000 earlier and 1000 here.
            String again = shift(running, 3000);
            waitFor("the clock running again", () -> drawn.equals(again));
            String frozenAgain = shift(running, 3000 - 60);
            touch();
            waitFor("the frozen clock", () -> drawn.equals(frozenAgain));
            AppHost.destroySurface(activity);
            drawn = null;
            // drawn is asserted at once, with no wait, so creating the surface while frozen must
            // draw the frozen time before it returns.
            AppHost.createSurface(activity);
            assertEquals(frozenAgain, drawn);
        } finally {
            // Ends the clock thread so it does not keep drawing into the next test.
            AppHost.destroySurface(activity);
        }
    }
}
