package cn.garvivik.bpcsimulator;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;

/**
 * Asks an NTP server (port 123) for the time through commons-net and keeps the answer moving
 * with the elapsed clock.
 */
class SntpClient {
    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * Returns true when the host answers within timeoutMs. The server's time at the answer is
     * the local receive time moved by the clock offset that the NTP exchange gives.
     */
    boolean requestTime(String host, int timeoutMs) {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofMillis(timeoutMs));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            long reference = SystemClock.elapsedRealtime();
            info.computeDetails();
            if (info.getOffset() == null) return false;
            mNtpTime = info.getReturnTime() + info.getOffset();
            mNtpTimeReference = reference;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            client.close();
        }
    }

    /** The server's time now, from the last answer of requestTime. */
    long currentTimeMillis() {
        return mNtpTime + SystemClock.elapsedRealtime() - mNtpTimeReference;
    }
}
