/*
 * Runs MainActivity's wave transmission end to end under Robolectric, with AudioTrack and
 * SurfaceView replaced by AppHost shadows, and reads BPC symbols back from the captured audio
 * writes. Each test writes settings, builds the activity, taps the wave item and moves the clock
 * through AppHost helpers. The GPS test feeds an NMEA fix, checks one frame's symbols and the
 * drawn clock, then stops sending. The auto-close test uses the network offset and checks that
 * sending ends by itself.
 */
package cn.garvivik.bpcsimulator;

import static cn.garvivik.bpcsimulator.AppHost.CapturingAudioTrack.writes;
import static cn.garvivik.bpcsimulator.AppHost.status;
import static cn.garvivik.bpcsimulator.AppHost.symbol;
import static cn.garvivik.bpcsimulator.AppHost.tap;
import static cn.garvivik.bpcsimulator.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/** Job 7 (and 5 for the transmission): BPC frames read back from what the AudioTracks get. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.CapturingAudioTrack.class, AppHost.DrawnSurfaceView.class})
public class TransmissionTest {
    // Written as audio_latency; senderOffset adds it to the activity's offset, and the final clock
    // check takes it off again.
    private static final int LATENCY = 10;

    @Before
    public void setUp() {
        // The NMEA time 07:47:30 UTC reads as 15:47:30 only in this zone, and the SimpleDateFormat
        // in sendAndStop also formats in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // writes is static, so buffers left from an earlier test would shift the counts and
        // indices asserted here.
        writes.clear();
    }

    private static MainActivity start(boolean autoclose, int minutes) throws Exception {
        AppHost.writeSettings("ntp_server", "127.0.0.1", "audio_latency", String.valueOf(LATENCY),
                "autoclose", String.valueOf(autoclose), "autoclose_minute", String.valueOf(minutes), "version", "1.02");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The offset that a new transmission takes: the one in use plus the audio latency. */
    private static long senderOffset(MainActivity activity, String field) {
        // The field is read by reflection as a Long and unboxed, so it must already hold a value.
        return ReflectionHelpers.<Long>getField(activity, field) + LATENCY;
    }

    private static Menu menu(MainActivity activity) {
        return ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
    }

    // Locked means sending: the NTP and settings items and both GPS checkboxes are disabled. The
    // wave item stays enabled so that sending can be stopped, and its title reads wave_stop.
    private static void assertLocked(MainActivity activity, boolean locked) {
        assertEquals(!locked, menu(activity).getItem(0).isEnabled());
        assertTrue(menu(activity).getItem(1).isEnabled());
        assertEquals(!locked, menu(activity).getItem(2).isEnabled());
        assertEquals(!locked, activity.findViewById(R.id.checkGPS).isEnabled());
        assertEquals(!locked, activity.findViewById(R.id.checkListenGPS).isEnabled());
        assertEquals(activity.getString(locked ? R.string.wave_stop : R.string.wave_start),
                menu(activity).findItem(R.id.wave).getTitle().toString());
    }

    private static void waitForEnd(MainActivity activity) throws InterruptedException {
        // The first menu item becomes enabled again when sending is over; waiting on the sender
        // threads afterwards keeps a late write from landing after the counts are checked.
        waitFor("the end of sending", () -> menu(activity).getItem(0).isEnabled());
        AppHost.waitForThreadsOf("MainActivity$TimeSynRunnable2");
    }

    @Test
    public void waveSendsTheBpcCodeOfGpsTime() throws Exception {
        ShadowLocationManager gps = AppHost.grantGps(true);
        MainActivity activity = start(false, 5);
        // GPS says Sunday 2026-12-20 15:47:30 (UTC+8); the next frame is at 15:47:40.
        gps.simulateNmeaMessage(
                "$GPRMC,074730.00,A,3957.1234,N,11623.1234,E,0.0,0.0,201226,,,A*00", System.currentTimeMillis());
        AppHost.idle();
        // After this click the sender offset is read from mGpsTimeOffset rather than
        // mNetTimeOffset.
        activity.findViewById(R.id.checkGPS).performClick();
        AppHost.createSurface(activity);
        // The finally block destroys the surface even when an assertion fails.
        try {
            sendAndStop(activity);
        } finally {
            AppHost.destroySurface(activity);
        }
    }

    private static void sendAndStop(MainActivity activity) throws Exception {
        AppHost.waitForNtp(activity);
        tap(activity, R.id.wave);
        assertLocked(activity, true);

        long offset = senderOffset(activity, "mGpsTimeOffset");
        long start = AppHost.toNextFrame(offset);
        AppHost.idle();
        assertEquals(activity.getString(R.string.wave_count_down) + "(1)", status(activity));

        List<short[]> frame = AppHost.sendFrame(start, offset);
        assertEquals(activity.getString(R.string.sending_wave), status(activity));
        // A frame is 20 writes: a lead buffer of 44100 samples that decodes to -1, followed by 19
        // symbol buffers.
        assertEquals(44100, frame.get(0).length);
        assertEquals(-1, symbol(frame.get(0)));
        int[] symbols = new int[19];
        for (int i = 0; i < 19; i++) symbols[i] = symbol(frame.get(i + 1));
        // second 40, hour 3, minute 47, Sunday 7, odd parity + PM, day 20, month 12, year 26, parity
        assertArrayEquals(new int[]{2, 0, 0, 3, 2, 3, 3, 1, 3, 3, 1, 1, 0, 3, 0, 1, 2, 2, 1}, symbols);
        // The stopped clock shows each tick, rounded to the second.
        assertEquals("15:47:59.000", AppHost.DrawnSurfaceView.drawn);

        // Auto-close is off: two minutes later it still sends, a frame every 20 s.
        AppHost.advanceTo(SystemClock.elapsedRealtime() + 120000);
        // 141 = 20 for the first frame at 15:47:40, plus 6 × 20 for the frames from 15:48:00 to
        // 15:49:40, plus the lead buffer of the 15:50:00 frame.
        AppHost.waitForWrites(20 + 6 * 20 + 1);
        assertLocked(activity, true);

        tap(activity, R.id.wave);
        assertEquals(activity.getString(R.string.wave_stop), status(activity));
        // start is in sender time (the elapsed clock plus offset, as the last check formats it),
        // so this moves the elapsed clock to 140 s past the first frame, which is 15:50:00.
        AppHost.advanceTo(start + 140000 - offset);
        waitForEnd(activity);
        assertLocked(activity, false);
        // The frame at 15:50:00 got its first symbol (second 0) before the sender stopped.
        assertEquals(142, writes.size());
        assertEquals(0, symbol(writes.get(141)));
        // The clock runs again, showing corrected time, which is the sender's less the latency.
        String running = new SimpleDateFormat("HH:mm:ss.SSS").format(SystemClock.elapsedRealtime() + offset - LATENCY);
        waitFor("the clock running again", () -> running.equals(AppHost.DrawnSurfaceView.drawn));
    }

    @Test
    public void autoCloseEndsSendingAfterItsMinutes() throws Exception {
        MainActivity activity = start(true, 1);
        tap(activity, R.id.wave);
        // No GPS click here, so the frame timing follows mNetTimeOffset.
        AppHost.toNextFrame(senderOffset(activity, "mNetTimeOffset"));

        AppHost.advanceTo(SystemClock.elapsedRealtime() + 120000);
        waitForEnd(activity);
        assertLocked(activity, false);
        // With a one-minute auto-close, a single frame of 20 writes is all that reaches the audio
        // tracks.
        assertEquals(20, writes.size());
        // When sending ends, the status line goes back to showing the NTP result.
        assertTrue(status(activity), status(activity).startsWith("System - NTP = "));
    }
}
