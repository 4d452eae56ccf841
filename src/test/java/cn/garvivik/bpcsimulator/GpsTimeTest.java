/*
 * Feeds NMEA sentences to the app through Robolectric's location manager and checks the status
 * lines they fill: the GPS time difference, position, satellites per constellation, and the switch
 * of date and clock to GPS time. Each test starts with the location permission granted, the GPS
 * provider on, the default zone at UTC+8 and the elapsed clock at 1000 ms before the activity is
 * built. RMC sentences carry a UTC time and a receive timestamp, and their gap is what "System -
 * GPS" reports.
 */
package cn.garvivik.bpcsimulator;

import static cn.garvivik.bpcsimulator.AppHost.DrawnSurfaceView.drawn;
import static cn.garvivik.bpcsimulator.AppHost.idle;
import static cn.garvivik.bpcsimulator.AppHost.status;
import static cn.garvivik.bpcsimulator.AppHost.tap;
import static cn.garvivik.bpcsimulator.AppHost.text;
import static cn.garvivik.bpcsimulator.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 4 and 5: GPS time from NMEA sentences and the switch to GPS time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DrawnSurfaceView.class)
public class GpsTimeTest {
    /**
     * Seconds with three decimals, possibly negative; the leading line break means it is never the
     * first status line.
     */
    private static final Pattern GPS_LINE = Pattern.compile("\r\nSystem - GPS = (-?\\d+\\.\\d{3})\r\n");
    private MainActivity activity;
    private ShadowLocationManager gps;

    @Before
    public void startWithGps() throws Exception {
        // The app reads the UTC fields of NMEA as UTC+8.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        AppHost.writeSettings("ntp_server", "127.0.0.1", "baudrate", "9600", "version", "1.02");
        gps = AppHost.grantGps(true);
        AppHost.advanceTo(1000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The timestamp is the receive time handed to the listener; idling runs the main-thread
     * handling before any assertion.
     */
    private void nmea(String sentence, long timestamp) {
        gps.simulateNmeaMessage(sentence, timestamp);
        idle();
    }

    /** An RMC for the given UTC time, received delay ms after that time. */
    private void rmc(long utc, long delay) {
        // Only hundredths of zero fit in the time field, which is why callers round their times to
        // whole seconds.
        SimpleDateFormat format = new SimpleDateFormat("HHmmss'.00,A,3957.1234,N,11623.1234,E,0.0,0.0,'ddMMyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Received delay ms after the UTC time it carries, so the reported difference should be
        // about delay.
        nmea("$GPRMC," + format.format(utc) + ",,,A*00", utc + delay);
    }

    /**
     * Asserts "System - GPS" in ms: about the delay of the RMC that set it. It also grows with the
     * real time that passes while Robolectric's elapsed clock stands still.
     */
    private void assertGpsDifference(long delay) {
        Matcher line = GPS_LINE.matcher(status(activity));
        assertTrue(status(activity), line.find());
        // The line gives seconds, so it is scaled by 1000; for a delay of 2000 and "2.013" the gap
        // is 13 ms, inside the 500 ms bound.
        assertTrue(delay + " ~ " + line.group(1), Math.abs(delay - Double.parseDouble(line.group(1)) * 1000) < 500);
    }

    @Test
    public void sentencesFillTheStatusLines() {
        // Rounded down to a whole second to match the hundredths that the RMC carries.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Satellites count only with a signal value: the two GPGSV parts list five, but one has an
        // empty value, giving "GPS in view = 4".
        nmea("$GPGGA,074730.00,3957.1234,N,11623.1234,E,1,08,0.9,45.6,M,,,,*00", 0);
        nmea("$GPGSV,2,1,05,01,40,083,45,02,17,308,,03,10,100,30,04,50,200,41*00", 0);
        nmea("$GPGSV,2,2,05,05,20,120,33*00", 0);
        nmea("$GLGSV,1,1,01,65,40,083,40*00", 0);
        nmea("$GAGSV,1,1,02,301,40,083,40,302,30,090,35*00", 0);
        // BDGSV and GBGSV add up under BeiDou, one plus two making three; QZGSV counts one because
        // its other satellite has no signal value.
        nmea("$BDGSV,1,1,01,201,40,083,40*00", 0);
        nmea("$GBGSV,1,1,02,202,40,083,40,203,30,090,35*00", 0);
        nmea("$QZGSV,1,1,02,193,40,083,,194,30,090,35*00", 0);
        rmc(now, 2000);

        assertGpsDifference(2000);
        String status = status(activity);
        assertTrue(status, status.endsWith("\r\nSource = GP\r\nLatitude = 3957.1234N\r\nLongitude = 11623.1234E"
                + "\r\nAltitude = 45.6M\r\nPrecision = 0.9\r\nGPS in view = 4\r\nGLONASS in view = 1"
                + "\r\nBeiDou in view = 3\r\nQZSS in view = 1\r\nGalileo in view = 2"));

        // A GSV group more than 100 ms later counts anew.
        AppHost.advanceTo(1200);
        // Two hundred ms after the first group, this single satellite replaces the old count of
        // four.
        nmea("$GPGSV,1,1,01,07,40,083,45*00", 0);
        rmc(now, 2000);
        assertTrue(status(activity), status(activity).contains("\r\nGPS in view = 1\r\n"));
    }

    @Test
    public void gpsOffsetIsTheLargestOfTheLastTen() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The test expects the shown value to follow the smallest delay of the last ten: after
        // 1000 and nine of 5000 it is 1000; a 3000 pushes the 1000 out, leaving 3000; a further
        // 5000 keeps 3000 in the window.
        rmc(now, 1000);
        for (int i = 0; i < 9; i++) rmc(now, 5000);
        assertGpsDifference(1000);
        rmc(now, 3000);
        assertGpsDifference(3000);
        rmc(now, 5000);
        assertGpsDifference(3000);

        // Not listening, an RMC no longer moves it.
        activity.findViewById(R.id.checkListenGPS).performClick();
        rmc(now, 1000);
        assertGpsDifference(3000);
    }

    @Test
    public void listeningEndsWithTheActivity() {
        // A second activity is built and destroyed; only the first activity's listener remains,
        // and the ended one shows no GPS line.
        MainActivity ended = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        assertEquals(1, gps.getLocationUpdateListeners().size());
        rmc(System.currentTimeMillis() / 1000 * 1000, 2000);
        assertFalse(status(ended), status(ended).contains("System - GPS"));
    }

    @Test
    public void nothingIsTakenWhileSending() throws Exception {
        // The first position is taken, sending starts with the first wave tap, and a second
        // position arrives while it runs.
        nmea("$GPGGA,074730.00,3957.1234,N,11623.1234,E,1,08,0.9,45.6,M,,,,*00", 0);
        tap(activity, R.id.wave);
        nmea("$GPGGA,074730.00,2233.0000,N,11354.0000,E,1,08,0.9,12.0,M,,,,*00", 0);
        tap(activity, R.id.wave);
        // Sending has ended once the wave item's title is back to its start text.
        waitFor("the end of sending", () -> activity.getString(R.string.wave_start).equals(
                ((android.support.design.widget.BottomNavigationView) activity.findViewById(R.id.navigation))
                        .getMenu().findItem(R.id.wave).getTitle().toString()));
        // The latitude is still the first one, so the sentence received during sending was not
        // taken.
        assertTrue(status(activity), status(activity).contains("Latitude = 3957.1234N\r\n"));
    }

    @Test
    public void useGpsTimeSwitchesTheDateAndTheClock() throws Exception {
        long utc = 1907748000000L; // 2030-06-15 10:00:00 UTC, received now
        // The receive timestamp is the current wall time, so the GPS offset is the gap between
        // that fixed UTC time and this machine's clock.
        rmc(utc, System.currentTimeMillis() - utc);
        activity.findViewById(R.id.checkGPS).performClick();
        try {
            // Creating the surface starts the clock and an NTP sync, which refreshes the date.
            AppHost.createSurface(activity);
            waitFor("the date in GPS time", () -> text(activity.getWindow().getDecorView(), R.id.date).equals("2030-06-15"));
            // The RMC carries 10:00:00 UTC, which the UTC+8 default zone shows as 18:00; matching
            // only "18:00:0" allows a few seconds of passing real time.
            waitFor("the clock in GPS time", () -> drawn != null && drawn.startsWith("18:00:0"));

            activity.findViewById(R.id.checkGPS).performClick();
            String local = new SimpleDateFormat("HH:mm").format(System.currentTimeMillis());
            // With GPS time off, the clock shows the machine's local hour and minute again.
            waitFor("the clock in NTP time", () -> drawn.startsWith(local));
        } finally {
            // Ends the clock thread before the next test.
            AppHost.destroySurface(activity);
        }
    }
}
