/*
 * Checks the round trip of settings: MainActivity loads settings.properties and passes each value
 * to MySettings as an intent extra, and MySettings returns a result that MainActivity writes back
 * to the file. Robolectric does not deliver that result by itself, so tests hand it over with
 * receiveResult. Loading also keeps rules for older files, which the last test shows: no version
 * resets the audio latency, and only "true" turns autoclose on.
 */
package cn.garvivik.bpcsimulator;

import static cn.garvivik.bpcsimulator.AppHost.tap;
import static cn.garvivik.bpcsimulator.AppHost.text;
import static cn.garvivik.bpcsimulator.AppHost.writeSettings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

/** Job 8: the settings screen, settings.properties and the rules that loadSettings keeps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Consumes the next activity started for a result, so each call needs a fresh tap.
     */
    private static Intent openSettings(MainActivity activity) {
        tap(activity, R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MySettings.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void type(MySettings settings, int id, String value) {
        ((EditText) settings.findViewById(id)).setText(value);
    }

    @Test
    public void settingsAreEditedSavedAndLoadedAtTheNextStart() throws Exception {
        // Every key is set to a value that differs from the ones typed later, with autoclose off.
        writeSettings("ntp_server", "127.0.0.1", "audio_latency", "120", "baudrate", "4800",
                "touch_delay", "80", "autoclose_minute", "3", "autoclose", "false", "version", "1.02");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = openSettings(activity);

        // Built with the request intent so the extras fill the fields.
        MySettings settings = Robolectric.buildActivity(MySettings.class, request).setup().get();
        View screen = settings.getWindow().getDecorView();
        assertEquals("127.0.0.1", text(screen, R.id.ntp_server));
        assertEquals("120", text(screen, R.id.audio_latency));
        assertEquals("4800", text(screen, R.id.baudrate));
        assertEquals("80", text(screen, R.id.touchDelay));
        assertEquals("3", text(screen, R.id.autoclose_minute));
        assertFalse(((CheckBox) settings.findViewById(R.id.checkAutoClose)).isChecked());

        type(settings, R.id.ntp_server, "localhost");
        type(settings, R.id.audio_latency, "200");
        type(settings, R.id.baudrate, "115200");
        type(settings, R.id.touchDelay, "40");
        type(settings, R.id.autoclose_minute, "7");
        // The click flips the box from off to on, which is why "true" is expected in the file.
        settings.findViewById(R.id.checkAutoClose).performClick();
        // The fab saves and finishes the screen.
        settings.findViewById(R.id.fab).performClick();
        assertTrue(settings.isFinishing());
        // MainActivity writes the file only when it gets this result.
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(AppHost.settingsFile())) {
            saved.load(in);
        }
        assertEquals("localhost", saved.getProperty("ntp_server"));
        assertEquals("200", saved.getProperty("audio_latency"));
        assertEquals("115200", saved.getProperty("baudrate"));
        assertEquals("40", saved.getProperty("touch_delay"));
        assertEquals("7", saved.getProperty("autoclose_minute"));
        assertEquals("true", saved.getProperty("autoclose"));
        // The version is written back unchanged.
        assertEquals("1.02", saved.getProperty("version"));

        // A new activity loads the saved file; touch_delay travels as a long and the other numbers
        // as ints.
        Intent next = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("localhost", next.getStringExtra("ntp_server"));
        assertEquals(200, next.getIntExtra("audio_latency", 0));
        assertEquals(115200, next.getIntExtra("baudrate", 0));
        assertEquals(40, next.getLongExtra("touch_delay", 0));
        assertEquals(7, next.getIntExtra("autoclose_minute", 0));
        assertTrue(next.getBooleanExtra("autoclose", false));
    }

    @Test
    public void anEmptyNumberKeepsTheScreenOpen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MySettings settings = Robolectric.buildActivity(MySettings.class, openSettings(activity)).setup().get();
        // An empty number cannot be parsed, so the fab shows the invalid-number toast and the
        // screen stays open.
        type(settings, R.id.baudrate, "");
        settings.findViewById(R.id.fab).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithoutTheFabChangesNothing() throws Exception {
        writeSettings("ntp_server", "127.0.0.1", "audio_latency", "120", "version", "1.02");
        // The bytes are kept to prove below that the file is not rewritten at all.
        byte[] written = Files.readAllBytes(AppHost.settingsFile().toPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = openSettings(activity);
        MySettings settings = Robolectric.buildActivity(MySettings.class, request).setup().get();
        type(settings, R.id.audio_latency, "999");

        // Back instead of the fab; whatever result this gives must leave the file unchanged.
        settings.onBackPressed();
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        assertArrayEquals(written, Files.readAllBytes(AppHost.settingsFile().toPath()));
        // The loaded latency is still 120, not the 999 that was typed.
        assertEquals(120, openSettings(activity).getIntExtra("audio_latency", 0));
    }

    @Test
    public void loadRulesForOldFiles() throws Exception {
        // A file without version resets the audio latency to 10; autoclose other than true is off.
        writeSettings("ntp_server", "127.0.0.1", "audio_latency", "300", "autoclose", "yes");
        Intent request = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        // No version key, so the 300 in the file becomes 10.
        assertEquals(10, request.getIntExtra("audio_latency", 0));
        // The default of true means false can only come from the extra, so "yes" loads as off.
        assertFalse(request.getBooleanExtra("autoclose", true));
        assertEquals("127.0.0.1", request.getStringExtra("ntp_server"));
    }
}
