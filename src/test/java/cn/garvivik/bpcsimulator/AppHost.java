package cn.garvivik.bpcsimulator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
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
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(2);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until no thread runs the given class of the app. */
    static void waitForThreadsOf(String className) throws InterruptedException {
        waitFor("the end of " + className, () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith(className))));
    }

    /** Moves the elapsed clock forward to the given value. */
    static void advanceTo(long elapsed) {
        long now = SystemClock.elapsedRealtime();
        assertTrue("the clock cannot go back", elapsed >= now);
        ShadowSystemClock.advanceBy(Duration.ofMillis(elapsed - now));
    }

    static void waitForWrites(int count) throws InterruptedException {
        waitFor(count + " audio writes", () -> CapturingAudioTrack.writes.size() >= count);
    }

    /**
     * Moves the clock of a sender waiting for its first frame (its corrected time is the elapsed
     * clock plus offset) through that frame, one second at a time, and returns what it sent: the
     * full-tone second first, then the 19 symbols.
     */
    static List<short[]> sendFirstFrame(long offset) throws InterruptedException {
        int written = CapturingAudioTrack.writes.size();
        long start = (SystemClock.elapsedRealtime() + offset + 1000 + 19999) / 20000 * 20000;
        advanceTo(start - 1000 - offset);
        for (int second = 0; second < 20; second++) {
            waitForWrites(written + second + 1);
            advanceTo(start + second * 1000 - offset);
        }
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
