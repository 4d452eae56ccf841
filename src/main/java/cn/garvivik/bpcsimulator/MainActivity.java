/*
 * Shows a running clock and sends a time code as audio tones, using a time base from an SNTP
 * server or from GPS. Each time base is an offset that, added to SystemClock.elapsedRealtime(),
 * gives corrected wall time in milliseconds; getCorrectedTimeMillis picks the GPS or network
 * offset from a checkbox. Network offsets come from SNTP worker threads. GPS offsets come from
 * NMEA sentences on Android N and later, or from location fixes on earlier versions. The wave menu
 * item starts TimeSynRunnable2, which waits for a 20-second boundary and then plays repeated
 * 20-second frames of one-second tones. Worker threads hand results to the UI thread by posting
 * UpdateStatusRunnable actions to mTextMessage, and settings are kept in a properties file.
 */
package cn.garvivik.bpcsimulator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{

    private TextView mTextMessage;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private OnNmeaMessageListener mNmeaListener;
    private GpsStatus.Listener mGpsStatusListener;
    private CheckBox mCheckGPS, mCheckListenGPS;
    private MySurfaceView mTimeView;
    private TextView mDateText;
    private GestureDetector mGestureDetector;
    private boolean bAdjustTime = false;
    /**
     * Long.MIN_VALUE means no difference has been measured yet: showStatus prints "--" for it, and
     * surfaceCreated starts an SNTP request only while mNetDef still holds it.
     */
    private long mGpsDef = Long.MIN_VALUE;
    private long mNetDef = Long.MIN_VALUE;
    /**
     * The two time offsets are wall time minus elapsedRealtime, in ms; mNmeaOffset is the
     * estimated serial transmit time of the last RMC sentence, in ms.
     */
    private long mGpsTimeOffset,mNetTimeOffset,mNmeaOffset;
    private TimeSynRunnable2 mTimeSynRunnable;
    /**
     * mGpsCount is how many of the ten slots in mGpsOffsets are filled; once all ten are filled,
     * mGpsIndex is the next slot to overwrite.
     */
    private int mGpsCount = 0, mGpsIndex = 0;
    private String mGPSProvider = "", mLatitude = "", mLongitude = "", mAntenna="", mHPrecision="";
    private String mSatelliteUsed = "", mGPinView = "", mGAinView = "", mGLinView = "", mBDinView = "", mQZinView = "", mGNinView = "";
    /**
     * Time of the last GSV sentence for each talker. A gap of more than 100 ms starts a new
     * satellite list, so the parts of one GSV group add to the same list.
     */
    private long gpLastTick = 0, glLastTick = 0, bdLastTick = 0, qzLastTick = 0, gaLastTick = 0, gnLastTick = 0;
    /**
     * useGPSSyn picks the GPS offset over the network offset for the clock and for new
     * transmissions; updateGPSTime lets GPS data change the GPS offset at all.
     */
    private boolean useGPSSyn = false, updateGPSTime = true;
    private long[] mGpsOffsets = new long[10];
    /**
     * Whether the running clock should be started again after the surface is re-created or a
     * transmission ends.
     */
    private boolean mTimerActived = true;
    /**
     * mAudioLatency in ms is added to the offset handed to a transmission; mSampleRate sizes the
     * tone buffers and the AudioTracks.
     */
    private int mAudioLatency = 10, mSampleRate;
    private boolean mStreamMode = false;
    /**
     * Used to estimate how long an NMEA sentence took over the serial link.
     */
    private int mBaudRate = 9600;
    private long mLastElapsedTime = 0;
    private String mNtpUrl = "202.108.6.95";
    private int mStatus;
    /**
     * mPauseTime is the frozen time drawn by showPauseTime; mTick is when the last touch was
     * accepted, for the 500 ms debounce.
     */
    private long mPauseTime, mTick;
    private int mSatTotal = 0, mSatUsed = 0;
    private FastTimeRunnable mFastTime = null;
    /**
     * Milliseconds taken off the frozen time when a touch stops the clock.
     */
    private long mTouchDelay = 60;
    private int mAutocloseMinute = 5;
    private boolean mAutoclose = true;
    private File mConfig;

    BottomNavigationView navigation;

    /**
     * Satellite IDs per constellation, filled from GSV sentences; only their sizes are shown.
     */
    private List<String> gpList, glList, bdList, qzList, gaList, gnList;

    /**
     * SetStatus acts on STATUS_NONE and STATUS_COUNT_DOWN only; STATUS_SENDING leaves the controls
     * as they are.
     */
    static int STATUS_NONE = 0;
    static int STATUS_SENDING = 2;
    static int STATUS_COUNT_DOWN = 1;

    /**
     * Locks or unlocks the first and third navigation items and both checkboxes. onCreate calls it
     * before navigation is assigned, so the null check returns early there and onResume applies
     * the state later.
     */
    private void SetStatus(int Status)
    {
        mStatus = Status;
        if(navigation == null) return;
        if(mStatus == STATUS_NONE) {
            Menu menu = navigation.getMenu();
            menu.getItem(0).setEnabled(true);
            menu.getItem(2).setEnabled(true);
            mCheckGPS.setEnabled(true);
            mCheckListenGPS.setEnabled(true);
        }
        else if(mStatus == STATUS_COUNT_DOWN) {
            Menu menu = navigation.getMenu();
            menu.getItem(0).setEnabled(false);
            menu.getItem(2).setEnabled(false);
            mCheckGPS.setEnabled(false);
            mCheckListenGPS.setEnabled(false);
        }
    }

    //记录连续接收GPS的时间校准值，最多保存10组，取其中的最大值
    private long averageGPSOffset(long newOffset)
    {
        // Returns the largest stored offset, not an average. Example: samples 5, 8 and 6 give 5,
        // then 8, then 8. Because result starts at 0, a value of zero or less never wins.
        long result = 0;
        if(mGpsCount < 10)
        {
            //保存到数组中未满
            mGpsOffsets[mGpsCount] = newOffset;
            //求当前已保存值中的最大值
            for(int i = 0; i <= mGpsCount; i++)
                if(mGpsOffsets[i] > result) result = mGpsOffsets[i];
            //校准组数加1，将插入下一组值的游标置位
            mGpsCount++;
            // While filling, the next write slot equals the count, so after the tenth sample
            // mGpsIndex is 10 and the full branch wraps to slot 0.
            mGpsIndex = mGpsCount;
        }
        else
        {
            //保存到数组中已满，则对应index上值用新值取代
            if(mGpsIndex >= 10)
            {
                // Slot 0 is overwritten and the index moves to 1, so the ten slots act as a ring
                // holding the last ten samples.
                mGpsOffsets[0] = newOffset;
                mGpsIndex = 1;
            }
            else
            {
                mGpsOffsets[mGpsIndex] = newOffset;
                mGpsIndex++;
            }
            //求最大值
            for(int i = 0; i < 10; i++)
                if(mGpsOffsets[i] > result) result = mGpsOffsets[i];
        }

        return result;
    }

    /**
     * No request code is checked: any result that carries data replaces all six settings, falling
     * back to the same defaults loadSettings uses, and saves them at once so the file matches
     * memory.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data == null) return;
        mNtpUrl = data.getStringExtra("ntp_server");
        mAudioLatency = data.getIntExtra("audio_latency",10);
        mBaudRate = data.getIntExtra("baudrate",9600);
        mTouchDelay = data.getLongExtra("touch_delay",60);
        mAutocloseMinute = data.getIntExtra("autoclose_minute",5);
        mAutoclose = data.getBooleanExtra("autoclose",true);
        saveSettings();
    }

    /**
     * Writes all six settings and the app version to mConfig as a properties file. mConfig must
     * already be set, which onCreate does before any save can run.
     */
    private void saveSettings()
    {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mConfig);
            Properties ps = new Properties();
            ps.setProperty("ntp_server", mNtpUrl);
            ps.setProperty("audio_latency", String.valueOf(mAudioLatency));
            ps.setProperty("baudrate", String.valueOf(mBaudRate));
            ps.setProperty("touch_delay", String.valueOf(mTouchDelay));
            ps.setProperty("autoclose_minute", String.valueOf(mAutocloseMinute));
            ps.setProperty("autoclose", String.valueOf(mAutoclose));
            String version;
            try{
                // A version entry is always written, so a later loadSettings keeps the stored
                // audio latency.
                version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            }catch (Exception e)
            {
                e.printStackTrace();
                version = "1.02";
            }
            ps.setProperty("version", version);
            ps.store(fos, null);
        } catch (IOException e) {
            // A failed write deletes the file, so the next loadSettings finds nothing and keeps
            // the defaults.
            mConfig.delete();
            e.printStackTrace();
        } finally {
            try{
                if(fos != null)
                    fos.close();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads mConfig when it exists; each numeric key missing from the file falls back to the
     * default shown beside it.
     */
    private void loadSettings()
    {
        if(mConfig.exists())
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mConfig);
                Properties ps = new Properties();
                ps.load(fis);
                mNtpUrl = ps.getProperty("ntp_server");
                mAudioLatency = Integer.valueOf(ps.getProperty("audio_latency", "10"));
                mBaudRate = Integer.valueOf(ps.getProperty("baudrate", "9600"));
                mTouchDelay = Long.valueOf(ps.getProperty("touch_delay", "60"));
                mAutocloseMinute = Integer.valueOf(ps.getProperty("autoclose_minute", "5"));
                // A missing or empty autoclose entry counts as true; any other text goes through
                // Boolean.valueOf, where only "true" (in any case) gives true.
                String autoclose = ps.getProperty("autoclose", "");
                if(autoclose.equals(""))
                    mAutoclose = true;
                else
                    mAutoclose = Boolean.valueOf(autoclose);
                // A file with no version entry gets its audio latency reset to 10 ms, whatever it
                // stored.
                if(ps.getProperty("version", "").equals(""))
                    mAudioLatency = 10;
            }
            catch (IOException e) {
                mConfig.delete();
                e.printStackTrace();
            }
            finally {
                try{
                    fis.close();
                }catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The bottom navigation handler: settings opens MySettings with the current values (they come
     * back through onActivityResult), ntp starts a one-shot SNTP sync, and wave starts or stops a
     * transmission.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.settings:
                    Intent intent = new Intent(getApplicationContext(), MySettings.class);
                    intent.putExtra("ntp_server", mNtpUrl);
                    intent.putExtra("audio_latency", mAudioLatency);
                    intent.putExtra("baudrate", mBaudRate);
                    intent.putExtra("touch_delay", mTouchDelay);
                    intent.putExtra("autoclose_minute", mAutocloseMinute);
                    intent.putExtra("autoclose", mAutoclose);
                    // Request code 11 is not checked in onActivityResult.
                    startActivityForResult(intent, 11);
                    return true;
                case R.id.ntp:
                    //同步网络时间
                    new Thread(new GetNTPTimeRunnable()).start();
                    return true;
                // mTimeSynRunnable is non-null from start until the WAVE_END post clears it, so
                // one item toggles between start and stop.
                case R.id.wave:
                    if(mTimeSynRunnable == null)
                    {
                        // Stops the running clock for the transmission and records whether it was
                        // running, so WAVE_END starts it again only in that case; mPauseTime
                        // freezes the time shown meanwhile.
                        if(mFastTime != null)
                        {
                            mFastTime.Terminated = true;
                            mTimerActived = true;
                            mPauseTime = getCorrectedTimeMillis();
                        }
                        else
                            mTimerActived = false;
                        // The count-down lock covers the whole transmission and is lifted by
                        // WAVE_END.
                        SetStatus(STATUS_COUNT_DOWN);
                        // These callbacks run on the transmission thread, so each posts its action
                        // to the UI thread through mTextMessage.
                        OnEndListener listener = new OnEndListener() {
                            @Override
                            public void onEnd() {
                                mTextMessage.post(new UpdateStatusRunnable(UpdateStatusRunnable.WAVE_END));
                            }

                            @Override
                            public void onCountDown() {
                                mTextMessage.post(new UpdateStatusRunnable(UpdateStatusRunnable.COUNT_DOWN));
                            }

                            @Override
                            public void onStart() {
                                mTextMessage.post(new UpdateStatusRunnable(UpdateStatusRunnable.WAVE_START));
                            }

                            @Override
                            public void onTick() {
                                mTextMessage.post(new UpdateStatusRunnable(UpdateStatusRunnable.WAVE_TICK));
                            }
                        };
                        // An autoMinute of 0 turns off the automatic stop in TimeSynRunnable2.
                        int autoMinute;
                        if(mAutoclose)
                            autoMinute = mAutocloseMinute;
                        else
                            autoMinute = 0;
                        // The offset is copied at start, so later GPS or SNTP updates do not move
                        // a running transmission. Adding mAudioLatency makes the thread's clock
                        // read later, so each tone starts that many ms earlier in real time.
                        if(useGPSSyn)
                            mTimeSynRunnable = new TimeSynRunnable2(mGpsTimeOffset + mAudioLatency,autoMinute, mSampleRate, listener);
                        else
                            mTimeSynRunnable = new TimeSynRunnable2(mNetTimeOffset + mAudioLatency,autoMinute, mSampleRate, listener);
                        new Thread(mTimeSynRunnable).start();
                        item.setTitle(R.string.wave_stop);
                    }
                    else
                    {
                        // Only sets the flag; the thread leaves at its next check and then calls
                        // onEnd, which resets mTimeSynRunnable and restores the controls.
                        mTimeSynRunnable.Terminated = true;
                        mTextMessage.setText(R.string.wave_stop);
                        item.setTitle(R.string.wave_start);
                    }
                    return true;
            }
            return true;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A transmission that still runs keeps the controls locked.
        if(mTimeSynRunnable == null) SetStatus(STATUS_NONE);
    }

    @Override
    protected void onDestroy() {
        // The GPS listeners end with the activity, so a re-created one does not add to them.
        if(mLocationListener != null) mLocationManager.removeUpdates(mLocationListener);
        if(mNmeaListener != null) mLocationManager.removeNmeaListener(mNmeaListener);
        if(mGpsStatusListener != null) mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        super.onDestroy();
    }

    /**
     * Corrected wall time in ms. Until a sync runs, both offsets equal system time minus
     * elapsedRealtime taken in onCreate, so the value tracks the system clock.
     */
    private long getCorrectedTimeMillis()
    {
        if(useGPSSyn)
            return SystemClock.elapsedRealtime() + mGpsTimeOffset;
        else
            return SystemClock.elapsedRealtime() + mNetTimeOffset;
    }

    private Long getNTPTime()
    {
        return 0L;
    }

    /**
     * Formats in the device's default time zone.
     */
    private static String getGpsLocalTime(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(calendar.getTime());
    }

    /**
     * Static, so TimeSynReceiver can run it with no activity. It makes up to 20 SNTP requests,
     * needs 10 successes, averages the middle four after sorting, and then starts a transmission
     * with a 5-minute auto stop, 48000 Hz and no listener.
     */
    private static class GetNTPTimeRunnableStatic implements Runnable{
        private String mNtpUrl;
        private int mLatency;
        private SntpClient client;

        /**
         * Returns server time minus elapsedRealtime, or 0 when the request fails within its 1000
         * ms timeout.
         */
        private long getTimeOffset() {
            if (client.requestTime(mNtpUrl, 1000)) {
                return (client.currentTimeMillis() - SystemClock.elapsedRealtime());
            }
            return 0;
        }
        private GetNTPTimeRunnableStatic(String url, int latency) {
            mNtpUrl = url;
            mLatency = latency;
        }
        @Override
        public void run() {
            long offset = 0;
            client = new SntpClient();
            long[] offsets = new long[10];
            int count = 0, i = 0;
            // Only positive offsets count as successes; the loop stops once ten are gathered or
            // after 20 attempts.
            while(i < 20)
            {
                offset = getTimeOffset();
                if(offset > 0)
                {
                    offsets[count] = offset;
                    count++;
                    if(count >= 10) break;
                }
                i++;
            }
            // With fewer than ten successes nothing is sent.
            if(count < 10) return;
            Arrays.sort(offsets, 0, 10);
            offset = 0;
            // Indices 3 to 6 of the ten sorted values are summed and divided by 4, which drops the
            // three lowest and three highest readings.
            for(i=3;i<7;i++)
                offset += offsets[i];
            offset = offset / 4;
            // The latency from the broadcast is added to the offset just as the wave menu item
            // adds mAudioLatency.
            TimeSynRunnable2 runnable = new TimeSynRunnable2(offset + mLatency, 5, 48000, null);
            new Thread(runnable).start();
        }
    }

    //同步网络NTP时间
    private class GetNTPTimeRunnable implements Runnable {
        private SntpClient client;
        /**
         * A return of 0 means the request to mNtpUrl failed; run treats it as a failure.
         */
        private long getTimeOffset() {
            if (client.requestTime(mNtpUrl, 1000)) {
                return (client.currentTimeMillis() - SystemClock.elapsedRealtime());
            }
            return 0;
        }
        /**
         * One SNTP request on a worker thread; the fields it sets are shown later by the
         * NTP_RECEIVED action on the UI thread.
         */
        @Override
        public void run() {
            long offset = 0;
            client = new SntpClient();
            offset = getTimeOffset();
            if(offset == 0)
            {
                mTextMessage.post(new UpdateStatusRunnable(UpdateStatusRunnable.NTP_FAIL));
                return;
            }
            mNetTimeOffset = offset;
            //计算系统时钟与网络时钟的差值
            //返回网络时间误差
            mNetDef = System.currentTimeMillis() - (SystemClock.elapsedRealtime() + mNetTimeOffset);
            mTextMessage.post(new UpdateStatusRunnable(UpdateStatusRunnable.NTP_RECEIVED));
        }
    };

    /**
     * Redraws the corrected time on the surface without pausing until Terminated is set; the touch
     * handler, the wave item and surfaceDestroyed stop it this way.
     */
    private class FastTimeRunnable implements  Runnable
    {
        public volatile boolean Terminated = false;
        @Override
        public void run() {
            SurfaceHolder holder = mTimeView.getHolder();
            Canvas c;
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(90);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            float w = paint.measureText("00:00:00.000");
            // Scales the font so the sample text fills 80% of the view width. Example: width 1000
            // px and width 500 px at size 90 give size 90 × 800 / 500 = 144.
            paint.setTextSize(mTimeView.getWidth() * 0.8f / w * 90);
            w = paint.measureText("00:00:00.000");
            float x = (mTimeView.getWidth() - w) / 2;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Moves the baseline below the middle by half the difference of ascent and descent,
            // which centres the digits vertically.
            float baseline = mTimeView.getHeight()/2 + (Math.abs(fm.ascent) - fm.descent)/2;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            while(!Terminated)
            {
                // lockCanvas gives null while the surface is not ready, and that frame is skipped.
                c = holder.lockCanvas();
                if(c != null)
                {
                    c.drawColor(Color.BLACK);
                    c.drawText(sdf.format(getCorrectedTimeMillis()),
                            x, baseline, paint);
                    holder.unlockCanvasAndPost(c);
                }
            }
            // Clearing mFastTime before posting lets the touch handler and WAVE_END start a fresh
            // thread; UPDATE_TIME then draws the frozen mPauseTime.
            mFastTime = null;
            mTextMessage.post(new UpdateStatusRunnable(UpdateStatusRunnable.UPDATE_TIME));
        }
    }
    /**
     * A UI-thread action posted by worker threads; the constants pick which view update run
     * performs.
     */
    private class UpdateStatusRunnable implements  Runnable
    {
        static final short NTP_RECEIVED = 1;
        static final short UPDATE_TIME = 2;
        static final short NTP_FAIL = 3;
        static final short WAVE_END = 4;
        static final short COUNT_DOWN = 5;
        static final short WAVE_TICK = 6;
        static final short WAVE_START = 7;
        private short mAction;
        public UpdateStatusRunnable(short Action)
        {
            mAction = Action;
        }
        @Override
        public void run() {
            switch(mAction)
            {
                case NTP_RECEIVED:
                    showStatus();
                    UpdateDateText();
                    break;
                case UPDATE_TIME:
                    showPauseTime();
                    break;
                case NTP_FAIL:
                    Snackbar.make(mTextMessage, R.string.ntp_fail, Snackbar.LENGTH_LONG).show();
                    UpdateDateText();
                break;
                case WAVE_END:
                    // Clearing the runnable lets the wave item start a new transmission and lets
                    // the NMEA listener work again.
                    mTimeSynRunnable = null;
                    // Starts the clock again only if it was running when the transmission began.
                    if(mTimerActived)
                    {
                        mFastTime = new FastTimeRunnable();
                        new Thread(mFastTime).start();
                    }
                    MenuItem item = navigation.getMenu().findItem(R.id.wave);
                    item.setTitle(getApplicationContext().getString(R.string.wave_start));
                    showStatus();
                    SetStatus(STATUS_NONE);
                break;
                case COUNT_DOWN:
                    // Seconds left to the next 20-second boundary in corrected time. Example:
                    // corrected time mod 20000 = 7300 gives (20000 − 7300) / 1000 = 12.
                    long time2Start = (20000 - getCorrectedTimeMillis() % 20000)/1000;
                    mTextMessage.setText(getApplicationContext().getString(R.string.wave_count_down) + "(" + time2Start + ")");
                break;
                case WAVE_START:
                    mTextMessage.setText(getString(R.string.sending_wave));
                break;
                // Each tone switch shows the second it started. Rounding: 12:00:05.620 + 500 ms
                // floored to whole seconds gives 12:00:06.000.
                case WAVE_TICK:
                    if(mTimerActived)
                    {
                        mPauseTime = (getCorrectedTimeMillis() + 500) / 1000 * 1000;
                        showPauseTime();
                    }
                break;
            }
        }
    }
    /**
     * Builds five one-second tone buffers and, on its own thread, sends a time code as one lead
     * tone and nineteen symbols per 20-second frame.
     */
    private static class TimeSynRunnable2 implements Runnable {
        private int mSampleRate;
        private Long mTimeOffset;
        private OnEndListener mEndListener;
        private int mAutocloseMinute;
        private short[] mBuf0, mBuf1, mBuf2, mBuf3, mBuf4;
        public volatile boolean Terminated;
        /**
         * timeOffset is added to elapsedRealtime for the thread's clock; autocloseMinute 0 means
         * no automatic stop; listener may be null.
         */
        private TimeSynRunnable2(Long timeOffset, int autocloseMinute, int sampleRate, OnEndListener listener) {
            mTimeOffset = timeOffset;
            mEndListener = listener;
            mSampleRate = sampleRate;
            mAutocloseMinute = autocloseMinute;
            mBuf0 = new short[mSampleRate];
            mBuf1 = new short[mSampleRate];
            mBuf2 = new short[mSampleRate];
            mBuf3 = new short[mSampleRate];
            mBuf4 = new short[mSampleRate];
            for(int i=0;i<mSampleRate;i++) {
                // Each buffer holds mSampleRate samples, exactly one second, and the
                // sine completes 13700 cycles across it. mBuf1 to mBuf4 begin with silence for
                // 1/10, 2/10, 3/10 and 4/10 of that second. At 44100 Hz that is 4410, 8820, 13230
                // and 17640 zero samples, so 100 to 400 ms. mBuf0 is tone for the whole second.
                double r = Math.sin(i * 2 * Math.PI / mSampleRate * 13700) * 32767;
                if (i >= mSampleRate / 10)
                    mBuf1[i] = (short) r;
                else
                    mBuf1[i] = 0;
                if (i >= mSampleRate / 10 * 2)
                    mBuf2[i] = (short) r;
                else
                    mBuf2[i] = 0;
                if (i >= mSampleRate / 10 * 3)
                    mBuf3[i] = (short) r;
                else
                    mBuf3[i] = 0;
                if (i >= mSampleRate / 10 * 4)
                    mBuf4[i] = (short) r;
                else
                    mBuf4[i] = 0;
                mBuf0[i] = (short)r;
            }
            Terminated = false;
        }

        /**
         * Uses the offset copied at construction, so it is fixed for the life of the transmission.
         */
        private long GetCorrectedTimeMillis()
        {
            return SystemClock.elapsedRealtime() + mTimeOffset;
        }

        /**
         * Plays with two static AudioTracks in turn: the next symbol is written into one while the
         * other plays, and they swap exactly on each second. Busy-wait loops are used so the swap
         * lands on the millisecond.
         */
        @Override
        public void run() {
            long TsTime, TmTime;
            // Start time for the auto stop; it includes the wait for the first frame.
            TmTime = SystemClock.elapsedRealtime();
            // One second of 16-bit mono needs two bytes per sample.
            int m=0, i = mSampleRate * 2;
            Calendar calendar = Calendar.getInstance();
            AudioTrack[] tracks = new AudioTrack[2];
            try {
                // Buffer size is mSampleRate * 2 bytes, one second of 16-bit mono. At 44100 Hz that
                // is 88 200 bytes, matching each short buffer.
                tracks[0] = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, i, AudioTrack.MODE_STATIC);
                tracks[1] = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, i, AudioTrack.MODE_STATIC);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            // Both tracks get full volume once; stop and reloadStaticData later rewind them
            // without rebuilding.
            tracks[0].setVolume(AudioTrack.getMaxVolume());
            tracks[1].setVolume(AudioTrack.getMaxVolume());
            byte[] timeByte = new byte[19];
            //同步开始时间
            do
            {
                // TsTime is one second ahead, so the loop exits one second before a 20-second
                // boundary with TsTime on that boundary. onCountDown fires only when a pass lands
                // exactly on a whole second.
                TsTime = GetCorrectedTimeMillis()+1000;
                if(TsTime % 1000 == 0 && mEndListener != null)
                    mEndListener.onCountDown();
            }while((TsTime % 20000) != 0 && !Terminated);
            //明确表示引导码开始的秒数
            int signCount = 0;
            //开始发送
            while(!Terminated) {
                // Frame n starts at TsTime + (n − 1) × 20000: a one-second lead tone at TcTime,
                // then symbol i at TcTime + 1000 × (i + 1), filling the 20 seconds.
                long TcTime = TsTime + signCount * 20000;
                signCount++;
                //根据TcTime构造Time Code
                calendar.setTimeInMillis(TcTime);
                //sign mark, 3 symbols
                int field = calendar.get(Calendar.SECOND);
                // Seconds 0, 20 and 40 map to symbols 0, 1 and 2; any other second leaves the
                // value from the last frame.
                if (field == 0) timeByte[0] = 0;
                else if (field == 20) timeByte[0] = 1;
                else if (field == 40) timeByte[0] = 2;
                //Position words, use timeByte[1] as P0 and P1
                //hour in day
                timeByte[1] = 0;
                // Calendar.HOUR is 0 to 11 and becomes two base-4 digits; AM or PM is carried in
                // timeByte[9]. Example: 9 gives 2 and 1.
                field = calendar.get(Calendar.HOUR);
                timeByte[2] = (byte) (field / 4);
                timeByte[3] = (byte) (field % 4);
                //minute in hour
                field = calendar.get(Calendar.MINUTE);
                // The minute becomes three base-4 digits. Example: 47 gives 47 / 16 = 2, then 15
                // gives 3 and 3.
                timeByte[4] = (byte) (field / 16);
                field = field % 16;
                timeByte[5] = (byte) (field / 4);
                timeByte[6] = (byte) (field % 4);
                //Day in week
                field = calendar.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers Sunday as 1; this maps Monday to 1 through Saturday to 6 and
                // Sunday to 7. Example: 7 gives the digits 1 and 3.
                if (field == 1) field = 7;
                else field--;
                timeByte[7] = (byte) (field / 4);
                timeByte[8] = (byte) (field % 4);
                //parity check
                int count = 0;
                // Counts set bits across symbols 0 to 8: digits 1 and 2 have one bit, 3 has two, 0
                // has none.
                for (i = 0; i <= 8; i++) {
                    switch (timeByte[i]) {
                        case 1:
                        case 2:
                            count++;
                            break;
                        case 3:
                            count += 2;
                            break;
                    }
                }
                // Low bit is the parity of that count and the value 2 marks PM. Example: digits
                // 0,0,2,1,2,3,3,1,3 give 10 bits, even, so 0; in the afternoon the symbol is 2.
                if (count % 2 == 0) timeByte[9] = 0;
                else timeByte[9] = 1;
                if (calendar.get(Calendar.AM_PM) == Calendar.AM) timeByte[9] += 0;
                else timeByte[9] += 2;
                //Day in month
                field = calendar.get(Calendar.DATE);
                timeByte[10] = (byte) (field / 16);
                field = field % 16;
                timeByte[11] = (byte) (field / 4);
                timeByte[12] = (byte) (field % 4);
                //month in year
                field = calendar.get(Calendar.MONTH);
                // Calendar.MONTH is zero-based; after the +1 the month 1 to 12 becomes two base-4
                // digits, for example 12 gives 3 and 0.
                field += 1;
                timeByte[13] = (byte) (field / 4);
                timeByte[14] = (byte) (field % 4);
                //year in century
                field = calendar.get(Calendar.YEAR);
                // The year becomes years after 2000 and then three base-4 digits. Example: 37
                // gives 37 / 16 = 2, then 5 gives 1 and 1. m is 1 or more only from 64 years on.
                field -= 2000;
                //century
                m = field / 64;
                timeByte[15] = (byte) (field / 16);
                field = field % 16;
                timeByte[16] = (byte) (field / 4);
                timeByte[17] = (byte) (field % 4);
                // timeByte[18] holds 2 when m is not 0, then gains 1 below if the date symbols 10
                // to 17 hold an odd number of set bits.
                if (m == 0)
                    timeByte[18] = 0;
                else
                    timeByte[18] = 2;
                //parity check for date
                count = 0;
                for (i = 10; i <= 17; i++) {
                    switch (timeByte[i]) {
                        case 1:
                        case 2:
                            count++;
                            break;
                        case 3:
                            count += 2;
                            break;
                    }
                }
                if (count % 2 != 0) timeByte[18]++;
                //sending start
                //第一次先发送引导码
                tracks[0].write(mBuf0, 0, mBuf0.length);
                // The lead tone is already loaded, so play starts the moment the corrected clock
                // reaches TcTime.
                while(GetCorrectedTimeMillis() < TcTime){}
                tracks[0].play();
                // From the second frame on, the last symbol of the previous frame is still on
                // tracks[1]; it is stopped and rewound only after the lead tone starts, so there
                // is no silent gap.
                if( signCount > 1)
                {
                    tracks[1].stop();
                    tracks[1].reloadStaticData();
                }
                else
                    if(mEndListener != null) mEndListener.onStart();
                // Symbol 0 goes to tracks[1] and symbol 18 ends on tracks[1] as well, which is why
                // the lead tone always uses tracks[0].
                if(mEndListener != null) mEndListener.onTick();
                //第二组开始发送TimeCode
                for (i = 0; i < 19; i++) {
                    // Each base-4 digit picks the buffer whose leading silence is (digit + 1) ×
                    // 100 ms; the rest of the second is tone.
                    switch (timeByte[i]) {
                        case 0:
                            tracks[(i + 1) % 2].write(mBuf1, 0, mBuf1.length);
                            break;
                        case 1:
                            tracks[(i + 1) % 2].write(mBuf2, 0, mBuf2.length);
                            break;
                        case 2:
                            tracks[(i + 1) % 2].write(mBuf3, 0, mBuf3.length);
                            break;
                        case 3:
                            tracks[(i + 1) % 2].write(mBuf4, 0, mBuf4.length);
                            break;
                    }
                    // A stop request is checked after each write and before the wait, so the loop
                    // leaves within about a second.
                    if(Terminated) break;
                    // Waits for the start of this symbol's second in corrected time.
                    while (true) {
                        if (GetCorrectedTimeMillis() >= TcTime + 1000 * (i + 1)) {
                            break;
                        }
                    }
                    // The new symbol starts first, then the previous track is stopped and rewound
                    // so it can take the next write.
                    tracks[(i + 1) % 2].play();
                    tracks[i % 2].stop();
                    tracks[i % 2].reloadStaticData();
                    if(mEndListener != null) mEndListener.onTick();
                }
                // Checked once per frame, so the stop lands on a frame boundary at or after the
                // set minutes. Example: 5 minutes is 300000 ms.
                if(mAutocloseMinute > 0)
                {
                    if(SystemClock.elapsedRealtime() - TmTime >= mAutocloseMinute * 60 * 1000)
                        Terminated = true;
                }
            }
            // Also runs when a stop request ends the first wait, so the UI always unlocks.
            if(mEndListener != null) mEndListener.onEnd();
        }
    }

    /**
     * Callbacks from TimeSynRunnable2, called on its thread.
     */
    public interface OnEndListener
    {
        void onEnd();
        void onCountDown();
        void onStart();
        void onTick();
    }

    /**
     * Explains why location access is needed; OK asks for fine location with request code 1, which
     * onRequestPermissionsResult handles.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity parent = getActivity();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.request_gps_permission))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runtime permission requests exist from Android M on; older versions
                            // grant permissions at install.
                            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
                                parent.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create();
        }
    }

    /**
     * Each broadcast starts an SNTP sync and a transmission with no UI updates. A missing latency
     * extra defaults to 250 ms.
     */
    public static class TimeSynReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            int latency = intent.getIntExtra("latency", 250);
            new Thread(new GetNTPTimeRunnableStatic(url, latency)).start();
            Log.d("MyDebug", "alarm received");
        }
    }

    /**
     * Shows the explanation dialog when the system asks for one and otherwise requests fine
     * location directly; both use request code 1.
     */
    private void requestGPSPermission()
    {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
        {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new ConfirmationDialog().show(getSupportFragmentManager(), "dialog");
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }
    /**
     * On a granted code-1 request, location updates start and the status text is refreshed; a
     * denial changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length==1 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    InitGPSTime();
                    showStatus();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Uses the same request code 1, so a coarse-location grant also runs InitGPSTime.
     */
    private void requestNetPermission()
    {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
        {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                new ConfirmationDialog().show(getSupportFragmentManager(), "dialog");
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }

    /**
     * The two checkboxes set the flags read by getCorrectedTimeMillis and the GPS listeners;
     * clicks on the time view and date text match neither case.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.checkGPS:
                useGPSSyn = mCheckGPS.isChecked();
                break;
            case R.id.checkListenGPS:
                updateGPSTime = mCheckListenGPS.isChecked();
                break;
        }
    }

    /**
     * Without fine location permission no listener is registered; below Android N nothing is
     * registered here and the LocationListener does the work.
     */
    private void setNmeaListener() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N) {
            mNmeaListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    // Sentences are ignored during a transmission, so the status text set by the
                    // transmission is not replaced.
                    if(mTimeSynRunnable != null) return;
                    // The checksum after '*' is cut off before splitting, so the last field is
                    // clean.
                    int starIndex = message.indexOf("*");
                    String[] items;
                    if(starIndex >= 0)
                        items = message.substring(0, starIndex).split(",");
                    else
                        items = message.split(",");
                    // items[0] is like "$GPRMC": characters 1 to 3 are the talker and 3 to 6 the
                    // type. Only RMC sentences at a whole second (time ending ".00") are used to
                    // set time.
                    if(items.length > 0 && items[0].substring(3, 6).equals("RMC") && items[1].endsWith(".00")) {
                        if (updateGPSTime) {
                            Calendar calendar = Calendar.getInstance();
                            {
                                //计算回Nmea时间
                                int year = Integer.valueOf("20" + items[9].substring(4, 6));
                                // RMC field 9 is ddmmyy and field 1 is hhmmss.ss; the year is
                                // prefixed with "20".
                                int month = Integer.valueOf(items[9].substring(2, 4));
                                int day = Integer.valueOf(items[9].substring(0, 2));
                                int hour = Integer.valueOf(items[1].substring(0, 2));
                                int minute = Integer.valueOf(items[1].substring(2, 4));
                                int second = Integer.valueOf(items[1].substring(4, 6));
                                // clear() zeroes the milliseconds, so the sentence time sits on a
                                // whole second in the default time zone.
                                calendar.clear();
                                calendar.set(year, month - 1, day, hour, minute, second);
                                //根据Nmea语句长度和波特率计算出总传输时间
                                float txLatency = message.length() * 8.0f/mBaudRate;
                                // Bits sent over bits per second. Example: a 70-character sentence
                                // at 9600 baud takes 70 × 8 / 9600 = 0.0583 s, stored as 58 ms.
                                mNmeaOffset = Math.round(txLatency * 1000);
                                // The timestamp minus the sentence time plus eight hours and the
                                // transmit delay.
                                mGpsDef = timestamp - (calendar.getTimeInMillis() + 8*3600*1000L + mNmeaOffset);
                                // The system clock less mGpsDef less elapsedRealtime gives a
                                // candidate offset in the same form as mNetTimeOffset.
                                long Tos = System.currentTimeMillis() - mGpsDef - SystemClock.elapsedRealtime();
                                // The largest of the last ten candidates becomes the offset in
                                // use.
                                mGpsTimeOffset = averageGPSOffset(Tos);
                                // Recomputed from the chosen offset so the displayed difference
                                // matches the offset that drives the clock.
                                mGpsDef = System.currentTimeMillis() - SystemClock.elapsedRealtime() - mGpsTimeOffset;
                                Log.d("MyDebug", String.valueOf(timestamp) + "\t" + String.valueOf((calendar.getTimeInMillis() + 8 * 3600 * 1000L + mNmeaOffset)) + "\t" + String.valueOf(mGpsDef) + "\t" + String.valueOf(mNetTimeOffset));
                            }
                        }
                        //更新GPS定位来源
                        mGPSProvider = items[0].substring(1, 3);
                        // GGA and GSV data gathered in between are shown on this refresh only,
                        // since those branches do not call showStatus.
                        showStatus();
                    }
                    else if(items[0].substring(3, 6).equals("GGA") && !(items[6].equals("0")))
                    {
                        // Stored only when GGA fix quality (field 6) is not 0. Latitude and
                        // longitude take their hemisphere letters, altitude takes its unit, and
                        // field 8 is the horizontal dilution.
                        mLatitude = items[2]+items[3];
                        mLongitude = items[4]+items[5];
                        mAntenna = items[9] + items[10];
                        mHPrecision = items[8];
                    }
                    else if(items[0].substring(3, 6).equals("GSV"))
                    {
                        // Each GSV satellite block has four fields starting at 4: ID, elevation,
                        // azimuth and SNR. An ID is counted only when its SNR field exists and is
                        // not empty.
                        if(items[0].substring(1,3).equals("GP")) {
                            // Two GSV parts 20 ms apart add to one list; a sentence more than 100
                            // ms after the last one of its talker starts a new list.
                            if((SystemClock.elapsedRealtime()-gpLastTick)>100)
                                gpList = new ArrayList<>();
                            for (int i = 4; (items.length > i + 3); i += 4)
                                if (!(items[i + 3].equals("")))
                                    gpList.add(items[i]);
                            mGPinView = String.valueOf(gpList.size());
                            gpLastTick = SystemClock.elapsedRealtime();
                        }
                        else if(items[0].substring(1,3).equals("GL")) {
                            if((SystemClock.elapsedRealtime()-glLastTick)>100)
                                glList = new ArrayList<>();
                            for (int i = 4; (items.length > i + 3); i += 4)
                                if (!(items[i + 3].equals("")))
                                    glList.add(items[i]);
                            mGLinView = String.valueOf(glList.size());
                            glLastTick = SystemClock.elapsedRealtime();
                        }
                        else if(items[0].substring(1,3).equals("GA")) {
                            if((SystemClock.elapsedRealtime()-gaLastTick)>100)
                                gaList = new ArrayList<>();
                            for (int i = 4; (items.length > i + 3); i += 4)
                                if (!(items[i + 3].equals("")))
                                    gaList.add(items[i]);
                            mGAinView = String.valueOf(gaList.size());
                            gaLastTick = SystemClock.elapsedRealtime();
                        }
                        else if(items[0].substring(1,3).equals("GN")) {
                            if((SystemClock.elapsedRealtime()-gnLastTick)>100)
                                gnList = new ArrayList<>();
                            for (int i = 4; (items.length > i + 3); i += 4)
                                if (!(items[i + 3].equals("")))
                                    gnList.add(items[i]);
                            mGNinView = String.valueOf(gnList.size());
                            gnLastTick = SystemClock.elapsedRealtime();
                        }
                        else if(items[0].substring(1,3).equals("BD") || items[0].substring(1,3).equals("GB")) {
                            if((SystemClock.elapsedRealtime()-bdLastTick)>100)
                                bdList = new ArrayList<>();
                            for(int i=4;(items.length>i+3);i+=4)
                                if(!(items[i+3].equals("")))
                                    bdList.add(items[i]);
                            mBDinView = String.valueOf(bdList.size());
                            bdLastTick = SystemClock.elapsedRealtime();
                        }
                        else if(items[0].substring(1,3).equals("QZ")) {
                            if((SystemClock.elapsedRealtime()-qzLastTick)>100)
                                qzList = new ArrayList<>();
                            for(int i=4;(items.length>i+3);i+=4)
                                if(!(items[i+3].equals("")))
                                    qzList.add(items[i]);
                            mQZinView = String.valueOf(qzList.size());
                            qzLastTick = SystemClock.elapsedRealtime();
                        }
                    }
                }
            };
            mLocationManager.addNmeaListener(mNmeaListener);
        }
    }

    /**
     * Shows the date of the corrected time in the default time zone.
     */
    private void UpdateDateText()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        mDateText.setText(dateFormat.format(getCorrectedTimeMillis()));
    }

    /**
     * Sets up views, listeners, start offsets and location; the settings file is read last because
     * mConfig is only set there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SetStatus(STATUS_NONE);

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mTextMessage = findViewById(R.id.message);
        mTimeView = findViewById(R.id.surfaceTime);
        mTimeView.setOnClickListener(this);
        // Touch starts or freezes the clock, only while idle. Returning false leaves the event for
        // the view's other handlers.
        mTimeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mStatus != STATUS_NONE) return false;
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    //按下时启动走时或暂停显示
                    if(SystemClock.elapsedRealtime() - mTick > 500){
                        // Touches within 500 ms of the last accepted one are ignored.
                        mTick = SystemClock.elapsedRealtime();
                        if(mFastTime == null)
                        {
                            mFastTime = new FastTimeRunnable();
                            new Thread(mFastTime).start();
                        }
                        else {
                            // Freezes mTouchDelay ms before now; the clock thread then posts
                            // UPDATE_TIME, which draws this value.
                            mPauseTime = getCorrectedTimeMillis() - mTouchDelay;
                            mFastTime.Terminated = true;
                        }
                    }
                }
                return false;
            }
        });

        AudioManager devMode = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // sampleRate is empty here, so mSampleRate is always 44100.
        String sampleRate = "";
        if(sampleRate.equals(""))
            mSampleRate = 44100;
        else
            mSampleRate = Integer.valueOf(sampleRate);

        Log.d("MyDebug", sampleRate);

        // Without permission InitGPSTime waits for the permission result instead of running below.
        boolean hasGPS = true;
        //检查定位权限是否打开
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestGPSPermission();
            hasGPS = false;
        }


        mTimeSynRunnable = null;
        mGpsCount = 0;
        mGpsIndex = 0;
        mCheckGPS = findViewById(R.id.checkGPS);
        mCheckGPS.setOnClickListener(this);
        mCheckListenGPS = findViewById(R.id.checkListenGPS);
        mCheckListenGPS.setOnClickListener(this);

        mDateText = findViewById(R.id.date);
        mDateText.setOnClickListener(this);

        // Both offsets start as the system clock so the display shows system time before any sync.
        mNetTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        mGpsTimeOffset = mNetTimeOffset;
        // Start value only; each used RMC sentence replaces it.
        mNmeaOffset = 125;
        mTimerActived = true;

        // The clock thread draws on this surface, so it is started and stopped with the surface.
        mTimeView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Retries SNTP on each new surface until one request has succeeded.
                if(mNetDef == Long.MIN_VALUE)
                    new Thread(new GetNTPTimeRunnable()).start();
                // Starts the clock if it should run and none is running; otherwise redraws the
                // frozen time.
                if(mTimerActived && mFastTime == null)
                {
                    mFastTime = new FastTimeRunnable();
                    new Thread(mFastTime).start();
                }
                else
                    showPauseTime();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Records whether the clock was running so surfaceCreated can start it again.
                if(mFastTime != null)
                {
                    mFastTime.Terminated = true;
                    mTimerActived = true;
                }
                else
                    mTimerActived = false;
            }
        });

        if(hasGPS) InitGPSTime();

        UpdateDateText();

        // Kept in the app's external files directory.
        mConfig = new File(getExternalFilesDir(null), "settings.properties");
        loadSettings();
    }
    /**
     * Registers a GPS location listener, a satellite status listener below Android N, and the NMEA
     * listener. SecurityException is caught because registering needs location permission.
     */
    private void InitGPSTime()
    {
        try
        {
            //初始化定位
            mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            if(mLocationManager == null) return;
            //提示打开定位服务
            if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                // With GPS off, no listener is registered; mLocationManager stays set, so
                // showStatus still shows the GPS lines.
                Toast.makeText(this, "请打开定位服务", Toast.LENGTH_SHORT).show();
                return;
            }
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // From Android N the NMEA listener sets GPS time, so fixes are used only on
                    // older versions and while updateGPSTime is set.
                    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N && updateGPSTime) {
                        //记录系统开机时间与GPS时间的差值
                        Log.d("MyDebug", "Nmea time = " + String.valueOf(Math.round(520000.0f / mBaudRate)));
                        // Age of the fix in ms, from the difference of the two elapsed-realtime
                        // clocks.
                        long Tos = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
                        // Fix time plus its age plus a fixed delay of 520000 / baud ms. Example:
                        // at 9600 baud 54.17 rounds to 54 ms.
                        Tos = location.getTime() + Tos + Math.round(520000.0f / mBaudRate);
                        // Goes through the same ten-sample maximum as the NMEA path.
                        mGpsTimeOffset = averageGPSOffset(Tos - SystemClock.elapsedRealtime());
                        mGpsDef = System.currentTimeMillis() - (SystemClock.elapsedRealtime() + mGpsTimeOffset);
                        mGPSProvider = location.getProvider();
                        // Latitude and longitude are shown without sign, followed by a hemisphere
                        // letter.
                        double d = location.getLatitude();
                        if (d < 0)
                            mLatitude = String.valueOf(Math.abs(d)) + "S";
                        else
                            mLatitude = String.valueOf(Math.abs(d)) + "N";
                        d = location.getLongitude();
                        if (d < 0)
                            mLongitude = String.valueOf(Math.abs(d)) + "W";
                        else
                            mLongitude = String.valueOf(Math.abs(d)) + "E";
                        mAntenna = String.format("%.1f", location.getAltitude());
                        mHPrecision = String.format("%.1f", location.getAccuracy());
                        Log.d("MyDebug", String.valueOf(mGpsDef));
                        showStatus();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };
            // Updates at most every 100 ms, with no minimum distance.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,100,0,mLocationListener);
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                mLocationManager.addGpsStatusListener(mGpsStatusListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int i) {
                        if (updateGPSTime) {
                            try {
                                GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
                                Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
                                // Counts all listed satellites up to the reported maximum, and
                                // those used in the fix, for the used/total line in showStatus.
                                int maxSatellites = gpsStatus.getMaxSatellites();
                                mSatTotal = mSatUsed = 0;
                                while (iterator.hasNext() && mSatTotal < maxSatellites) {
                                    GpsSatellite satellite = iterator.next();
                                    mSatTotal++;
                                    if (satellite.usedInFix()) mSatUsed++;
                                }
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            // Runs after requestLocationUpdates; it registers only on Android N and later with
            // fine location granted.
            setNmeaListener();
        }catch(SecurityException e)
        {
            e.printStackTrace();
        }
    }

    //显示状态，包括系统时间、GPS定位状态
    private void showStatus()
    {
        //网络时间信息
        String text = getString(R.string.sys_ntp) + " = ";
        // Differences are shown in seconds with three decimals; Long.MIN_VALUE shows "--".
        if(mNetDef>Long.MIN_VALUE)
            text += String.format("%.3f", (float)mNetDef * 0.001);
        else
            text += "--";
        //GPS定位时间信息
        text += "\r\n" + getString(R.string.sys_gps) + " = ";
        // Without a location manager the GPS line reads not available, and the position lines
        // below are left out.
        if(mGpsDef>Long.MIN_VALUE)
        {
            text += String.format("%.3f", (float)mGpsDef * 0.001);
        }
        else if(mLocationManager == null)
            text += getString(R.string.gps_not_available);
        else
            text += "--";
        //GPS定位信息
        if(mLocationManager!=null) {
            text += "\r\n" + getString(R.string.gps_source) + " = " + mGPSProvider;
            text += "\r\n" + getString(R.string.latitude) + " = " + mLatitude;
            text += "\r\n" + getString(R.string.longitude) + " = " + mLongitude;
            text += "\r\n" + getString(R.string.antenna) + " = " + mAntenna;
            text += "\r\n" + getString(R.string.h_precise) + " = " + mHPrecision;
            // From Android N the per-constellation counts from GSV are shown; earlier versions
            // show used/total from the status listener.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N) {
                text += "\r\n" + getString(R.string.gp_inview) + " = " + mGPinView;
                text += "\r\n" + getString(R.string.gl_inview) + " = " + mGLinView;
                text += "\r\n" + getString(R.string.bd_inview) + " = " + mBDinView;
                text += "\r\n" + getString(R.string.qz_inview) + " = " + mQZinView;
                text += "\r\n" + getString(R.string.ga_inview) + " = " + mGAinView;
            }
            else
                text += "\r\n" + getString(R.string.satellites) + " = " + String.valueOf(mSatUsed) + "//" + String.valueOf(mSatTotal);
        }
        mTextMessage.setText(text);
    }
    /**
     * Draws mPauseTime once, with the same font sizing and layout as FastTimeRunnable so frozen
     * and running text line up.
     */
    private void showPauseTime()
    {
        SurfaceHolder holder = mTimeView.getHolder();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(90);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        float w = paint.measureText("00:00:00.000");
        paint.setTextSize(mTimeView.getWidth() * 0.8f / w * 90);
        w = paint.measureText("00:00:00.000");
        float x = (mTimeView.getWidth() - w) / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = mTimeView.getHeight()/2 + (Math.abs(fm.ascent) - fm.descent)/2;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        // If the surface is not ready, lockCanvas gives null and nothing is drawn.
        Canvas c = holder.lockCanvas();
        if(c != null)
        {
            c.drawColor(Color.BLACK);
            c.drawText(sdf.format(mPauseTime), x, baseline, paint);
            holder.unlockCanvasAndPost(c);
        }
    }
}
