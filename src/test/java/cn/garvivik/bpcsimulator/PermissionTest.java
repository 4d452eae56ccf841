/*
 * Checks MainActivity's location permission flow: the request made at start, the rationale dialog
 * that asks again, the grant that starts listening for NMEA sentences, and the toast when the GPS
 * provider is off. Tests simulate sentences through Robolectric's location manager and read the
 * effect from the status text.
 */
package cn.garvivik.bpcsimulator;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static cn.garvivik.bpcsimulator.AppHost.idle;
import static cn.garvivik.bpcsimulator.AppHost.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the location permission and the start of GPS. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Test
    public void permissionIsRequestedAndAGrantStartsGps() throws Exception {
        // The version key keeps loading from resetting the audio latency.
        AppHost.writeSettings("ntp_server", "127.0.0.1", "version", "1.02");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Request code 1 is the code that the grant below reports back.
        assertEquals(1, request.requestCode);

        // The provider is turned on before the grant is reported, so GPS can start when the
        // activity handles it.
        ShadowLocationManager gps = AppHost.grantGps(true);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        String status = status(activity);
        // Before any sentence, the status holds "--" for both differences and an empty source.
        assertTrue(status, status.startsWith("System - NTP = --\r\nSystem - GPS = --\r\nSource = \r\nLatitude = "));
        // GPS listens now: a fix sentence reaches the app.
        gps.simulateNmeaMessage("$GPGGA,074730.00,3957.1234,N,11623.1234,E,1,08,0.9,45.6,M,,,,*00", 0);
        // The position comes from the GGA; the test expects it in the status once the RMC has
        // arrived too.
        gps.simulateNmeaMessage("$GPRMC,074730.00,A,3957.1234,N,11623.1234,E,0.0,0.0,201226,,,A*00", 0);
        idle();
        assertTrue(status(activity), status(activity).contains("Source = GP\r\nLatitude = 3957.1234N"));
    }

    @Test
    public void rationaleDialogAsksAgain() {
        // Asking for a rationale makes the activity show a dialog fragment tagged "dialog" instead
        // of requesting at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void gpsProviderOffShowsAToastAndDoesNotListen() {
        // The permission is granted while the provider is off, before the activity is built.
        ShadowLocationManager gps = AppHost.grantGps(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // Turning the provider on later starts nothing: the RMC leaves the status empty.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateNmeaMessage("$GPRMC,074730.00,A,3957.1234,N,11623.1234,E,0.0,0.0,201226,,,A*00", 0);
        idle();
        assertEquals("", status(activity));
    }
}
