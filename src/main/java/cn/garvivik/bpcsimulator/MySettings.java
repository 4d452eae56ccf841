/*
 * Settings screen that reads the current values from the launching Intent's extras, shows them in
 * editable fields and a checkbox, and hands the edited values back to the caller. The floating
 * button writes every value back under the same extra keys on that same Intent, returns it with
 * result code 11 and closes the screen. The four numeric fields are parsed in one try block, so
 * one bad field stops the whole save.
 */
package cn.garvivik.bpcsimulator;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

@SuppressWarnings("FieldCanBeLocal")
public class MySettings extends AppCompatActivity {

    private EditText mAudioLatency;

    private AutoCompleteTextView mBaudRate;

    private EditText mNtpUrl;

    private EditText mTouchDelay;

    private EditText mAutocloseMinute;

    private CheckBox mAutoclose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mBaudRate = findViewById(R.id.baudrate);
        ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.baudrate, R.layout.support_simple_spinner_dropdown_item);
        mBaudRate.setAdapter(aa);
        // Suggestions from R.array.baudrate show once typing starts, but any typed number is still
        // accepted.
        mBaudRate.setThreshold(0);

        mAudioLatency = findViewById(R.id.audio_latency);
        mNtpUrl = findViewById(R.id.ntp_server);
        mAutocloseMinute = findViewById(R.id.autoclose_minute);
        mAutoclose = findViewById(R.id.checkAutoClose);

        Intent intent = getIntent();

        String ntp_server = intent.getStringExtra("ntp_server");
        mNtpUrl.setText(ntp_server);

        // A missing "audio_latency" extra shows 250, and a missing "baudrate" below shows 9600;
        // "ntp_server" has no default, so a missing extra leaves that field empty.
        int audio_latency = intent.getIntExtra("audio_latency", 250);
        mAudioLatency.setText(String.valueOf(audio_latency));

        int baudrate = intent.getIntExtra("baudrate", 9600);
        mBaudRate.setText(String.valueOf(baudrate));

        mTouchDelay = findViewById(R.id.touchDelay);
        // Read as a long, so the caller must put "touch_delay" as a long; an int stored under this
        // key reads as the default 60.
        long touch_delay = intent.getLongExtra("touch_delay", 60);
        mTouchDelay.setText(String.valueOf(touch_delay));

        int autoclose_minute = intent.getIntExtra("autoclose_minute", 5);
        mAutocloseMinute.setText(String.valueOf(autoclose_minute));

        boolean auto_close = intent.getBooleanExtra("autoclose", true);
        mAutoclose.setChecked(auto_close);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing onto the launching Intent keeps any extras this screen does not edit, so
                // they go back to the caller unchanged.
                Intent intent = getIntent();

                intent.putExtra("ntp_server", mNtpUrl.getText().toString());
                try {
                    // Integer.valueOf accepts a leading sign, so "-5" passes, while "3000000000"
                    // overflows int and goes to the catch below.
                    intent.putExtra("audio_latency", Integer.valueOf(mAudioLatency.getText().toString()));
                    intent.putExtra("baudrate", Integer.valueOf(mBaudRate.getText().toString()));
                    intent.putExtra("touch_delay", Long.valueOf(mTouchDelay.getText().toString()));
                    intent.putExtra("autoclose_minute", Integer.valueOf(mAutocloseMinute.getText().toString()));
                } catch (NumberFormatException e) {
                    // An empty or non-numeric number field keeps this screen open and returns nothing.
                    Toast.makeText(MySettings.this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stored only after all four numbers parse, so a failed save changes nothing on
                // the Intent except possibly the fields parsed before the bad one.
                intent.putExtra("autoclose", mAutoclose.isChecked());

                // The caller must compare against 11, not RESULT_OK, to detect a save; leaving
                // with Back returns no data.
                MySettings.this.setResult(11, intent);

                finish();
            }
        });
    }

}
