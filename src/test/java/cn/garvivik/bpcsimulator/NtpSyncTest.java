/*
 * Runs the NTP item, the first creation of the clock surface and the sync broadcast against a
 * server that answers and against an address that does not. Audio frames are captured by the
 * AudioTrack shadow into a static list, which is why each test starts by clearing it. The
 * broadcast tests find the sender's corrected time by stepping the elapsed clock, then count the
 * one-second writes it makes.
 */
package cn.garvivik.bpcsimulator;

import static cn.garvivik.bpcsimulator.AppHost.CapturingAudioTrack.writes;
import static cn.garvivik.bpcsimulator.AppHost.status;
import static cn.garvivik.bpcsimulator.AppHost.tap;
import static cn.garvivik.bpcsimulator.AppHost.text;
import static cn.garvivik.bpcsimulator.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.design.R.id;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 3 and 9 against the local NTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.CapturingAudioTrack.class)
public class NtpSyncTest {
    @Before
    public void clearCapture() {
        // The capture list is static and would otherwise carry writes over from earlier tests.
        writes.clear();
    }

    private static MainActivity start(String ntpServer) throws Exception {
        // The version key is written so loading keeps the file's audio latency instead of
        // resetting it.
        AppHost.writeSettings("ntp_server", ntpServer, "version", "1.02");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void ntpItemSyncsAndRefreshesTheDate() throws Exception {
        MainActivity activity = start("127.0.0.1");
        TextView date = activity.findViewById(R.id.date);
        // Cleared so the assertion below shows that the sync rewrote the date.
        date.setText("");

        tap(activity, R.id.ntp);

        AppHost.waitForNtp(activity);
        // The date is compared with today in the default zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), date.getText().toString());
    }

    @Test
    public void firstCreationOfTheClockSurfaceSyncs() throws Exception {
        MainActivity activity = start("127.0.0.1");
        try {
            AppHost.createSurface(activity);
            AppHost.waitForNtp(activity);
        } finally {
            AppHost.destroySurface(activity);
        }
    }

    @Test
    public void serverThatDoesNotAnswerShowsTheFailure() throws Exception {
        MainActivity activity = start("127.0.0.2");
        // Granting and reporting the permission fills the status lines, whose NTP line must read
        // "--" after the failure.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        tap(activity, R.id.ntp);

        waitFor("the failure snackbar", () -> activity.findViewById(id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.ntp_fail), text(activity.getWindow().getDecorView(), id.snackbar_text));
        assertTrue(status(activity), status(activity).startsWith("System - NTP = --\r\n"));
    }

    @Test
    public void syncBroadcastSendsAt48kHz() throws Exception {
        // The offset that maps Robolectric's elapsed clock to this machine's wall clock.
        long before = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        send("127.0.0.1");
        Thread.sleep(1000);

        // The sender's offset is the averaged NTP offset plus the latency: this machine's clock
        // during the ten requests. Step the clock a millisecond at a time until its first frame.
        long high = before + 250 + 1500;
        // Rounds the corrected time plus one second up to a 20 s boundary: 37,500 gives (37,500 +
        // 1000 + 19,999) / 20,000 × 20,000 = 40,000.
        long start = (SystemClock.elapsedRealtime() + high + 1000 + 19999) / 20000 * 20000;
        // Each step lowers the offset by one, which moves the elapsed target one ms later, until
        // the sender writes its first second or the range ends.
        for (long offset = high; offset > before + 250 - 20 && writes.isEmpty(); offset--) {
            AppHost.advanceTo(start - 1000 - offset);
            Thread.sleep(1);
        }
        AppHost.waitForWrites(1);
        // One second of samples is 48,000 shorts, which is 48 kHz.
        assertEquals(48000, writes.get(0).length);

        // It ends by itself after a frame once its five minutes have passed.
        AppHost.advanceTo(SystemClock.elapsedRealtime() + 6 * 60 * 1000);
        AppHost.waitForThreadsOf("MainActivity$TimeSynRunnable2");
        // Twenty one-second writes, one frame, so after the jump past five minutes the sender ends
        // after a single frame.
        assertEquals(20, writes.size());
    }

    @Test
    public void syncBroadcastWithoutAnswersSendsNothing() throws Exception {
        send("127.0.0.2");
        // The thread is seen running first so the following wait cannot pass before it has
        // started.
        waitFor("the sync thread", () -> AppHost.running("MainActivity$GetNTPTimeRunnableStatic"));
        AppHost.waitForThreadsOf("MainActivity$GetNTPTimeRunnableStatic");
        assertTrue(writes.isEmpty());
    }

    /** Sends the broadcast to the receiver that the manifest registers. */
    private static void send(String url) {
        // Addressed by class with the server and a latency of 250 ms as extras.
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), MainActivity.TimeSynReceiver.class)
                .putExtra("url", url).putExtra("latency", 250);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast to the receiver on the main looper.
        AppHost.idle();
    }
}
