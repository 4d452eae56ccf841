package cn.garvivik.bpcsimulator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helpers: settings file, taps, waits, and captures of what the app draws and sends. */
final class AppHost {
    private AppHost() {
    }

    /** Every short[] written to an AudioTrack, in order. Robolectric's own shadow sees bytes only. */
    @Implements(AudioTrack.class)
    public static class CapturingAudioTrack extends ShadowAudioTrack {
        static final List<short[]> writes = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            writes.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    /** Gives the clock surface a canvas that keeps the last text drawn on it. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        static volatile String drawn;
        private final Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn = text;
            }
        };
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    static void writeSettings(String... keysAndValues) throws IOException {
        Properties ps = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
            ps.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        try (FileOutputStream out = new FileOutputStream(settingsFile())) {
            ps.store(out, null);
        }
    }

    static File settingsFile() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "settings.properties");
    }

    /** Grants ACCESS_FINE_LOCATION and turns the GPS provider on or off; returns the GPS stand-in. */
    static ShadowLocationManager grantGps(boolean enabled) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return gps;
    }

    /** Taps a bottom navigation item as a user does. */
    static void tap(MainActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String status(MainActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.message);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most a minute of real time. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        poll(what, () -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    private static void poll(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(1);
        }
        fail("timed out waiting for " + what);
    }

    /** Whether a thread runs the given class of the app. */
    static boolean running(String className) {
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith(className)));
    }

    /** Waits until no thread runs the given class of the app. */
    static void waitForThreadsOf(String className) throws InterruptedException {
        waitFor("the end of " + className, () -> !running(className));
    }

    private static final Pattern NTP_LINE = Pattern.compile("^System - NTP = (-?\\d+\\.\\d{3})\r\n");

    /** Waits for an NTP result in the status, a difference of well under a second. */
    static void waitForNtp(MainActivity activity) throws InterruptedException {
        waitFor("the NTP status line", () -> NTP_LINE.matcher(status(activity)).find());
        Matcher line = NTP_LINE.matcher(status(activity));
        assertTrue(line.find());
        assertTrue(line.group(), Math.abs(Double.parseDouble(line.group(1))) < 0.5);
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(MainActivity activity) {
        return shadowOf((SurfaceView) activity.findViewById(R.id.surfaceTime)).getFakeSurfaceHolder();
    }

    static void createSurface(MainActivity activity) {
        for (SurfaceHolder.Callback callback : holder(activity).getCallbacks())
            callback.surfaceCreated(holder(activity));
    }

    /** Destroys the clock surface and waits until the clock thread has ended. */
    static void destroySurface(MainActivity activity) throws InterruptedException {
        for (SurfaceHolder.Callback callback : holder(activity).getCallbacks())
            callback.surfaceDestroyed(holder(activity));
        waitForThreadsOf("MainActivity$FastTimeRunnable");
        idle();
    }

    /**
     * Moves the elapsed clock forward to the given value. Idling the main looper may have moved
     * it already (animation frames), which is as good for a sender waiting for that time.
     */
    static void advanceTo(long elapsed) {
        long now = SystemClock.elapsedRealtime();
        if (elapsed > now) ShadowSystemClock.advanceBy(Duration.ofMillis(elapsed - now));
    }

    /** Waits without idling the main looper, which could move the clock under the sender. */
    static void waitForWrites(int count) throws InterruptedException {
        poll(count + " audio writes", () -> CapturingAudioTrack.writes.size() >= count);
    }

    /**
     * Moves the clock of a sender (its corrected time is the elapsed clock plus offset) to one
     * second before its next 20 s boundary, where it writes the frame's full-tone second, and
     * returns that boundary.
     */
    static long toNextFrame(long offset) throws InterruptedException {
        int written = CapturingAudioTrack.writes.size();
        long start = (SystemClock.elapsedRealtime() + offset + 1000 + 19999) / 20000 * 20000;
        advanceTo(start - 1000 - offset);
        waitForWrites(written + 1);
        return start;
    }

    /**
     * Moves the clock through the frame from start, second by second, until the sender has
     * written the next frame's tone; returns what the frame sent.
     */
    static List<short[]> sendFrame(long start, long offset) throws InterruptedException {
        int written = CapturingAudioTrack.writes.size() - 1;
        for (int second = 0; second < 20; second++) {
            waitForWrites(written + second + 1);
            advanceTo(start + second * 1000 - offset);
        }
        waitForWrites(written + 21);
        idle();
        return new ArrayList<>(CapturingAudioTrack.writes.subList(written, written + 20));
    }

    /** A symbol second starts with (value + 1) x 100 ms of silence. */
    static int symbol(short[] second) {
        int silent = 0;
        while (silent < second.length && second[silent] == 0) silent++;
        return silent / (second.length / 10) - 1;
    }
}
