package com.jalveria.mop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SettingsActivity extends Activity {

    private RadioButton listRadioButton = null;
    private RadioButton sliderRadioButton = null;
    private CheckBox collectDataCheckBox = null;
    private CheckBox soundsCheckBox = null;

    /**
     * Only the value 1 changes behaviour, in saveSettings.
     */
    private int startedFrom = 0;
    private MopPreferences preferenceStore = null;

    // This app doesnt allow Landscape mode
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.setContentView(R.layout.activity_settings);

        // Callers must launch this screen with extras, because extras is dereferenced directly. A
        // missing STARTED key reads as 0.
        Bundle extras = this.getIntent().getExtras();
        this.startedFrom = extras.getInt("STARTED");
        this.preferenceStore = new MopPreferences(this.getApplication());

        UIKoneLabel termsLabel = (UIKoneLabel)findViewById(R.id.settingsTerms);
        termsLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(SettingsActivity.this, TermsOfUseActivity.class);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        UIKoneLabel copyright = (UIKoneLabel)findViewById(R.id.copyright);
        copyright.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Intent intent = new Intent(SettingsActivity.this, CopyrightActivity.class);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        this.listRadioButton = (RadioButton)findViewById(R.id.radioList);
        this.sliderRadioButton = (RadioButton)findViewById(R.id.radioSlider);
        this.collectDataCheckBox = (CheckBox)findViewById(R.id.useCollectData);
        this.soundsCheckBox = (CheckBox)findViewById(R.id.useSounds);
        // Any stored type other than UI_LIST shows the slider option as chosen.
        if(this.preferenceStore.getUitype() == MopPreferences.UI_LIST) {
            this.listRadioButton.setChecked(true);
            this.sliderRadioButton.setChecked(false);
        } else {
            this.listRadioButton.setChecked(false);
            this.sliderRadioButton.setChecked(true);
        }

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels with rounding. Density 2.0 gives 20.5, cast to 20; density 1.5
        // gives 15.5, cast to 15. The result is added to each control's left padding; the other
        // sides are kept.
        int dpAsPixels = (int) (10*scale + 0.5f);
        this.listRadioButton.setPadding(this.listRadioButton.getPaddingLeft() + dpAsPixels,
                this.listRadioButton.getPaddingTop(), this.listRadioButton.getPaddingRight(),
                this.listRadioButton.getPaddingBottom());
        this.sliderRadioButton.setPadding(this.sliderRadioButton.getPaddingLeft() + dpAsPixels,
                this.sliderRadioButton.getPaddingTop(), this.sliderRadioButton.getPaddingRight(),
                this.sliderRadioButton.getPaddingBottom());

        this.collectDataCheckBox.setPadding(this.collectDataCheckBox.getPaddingLeft() + dpAsPixels,
                this.collectDataCheckBox.getPaddingTop(), this.collectDataCheckBox.getPaddingRight(),
                this.collectDataCheckBox.getPaddingBottom());
        this.collectDataCheckBox.setChecked(this.preferenceStore.isCollectUserData());

        this.soundsCheckBox.setPadding(this.soundsCheckBox.getPaddingLeft() + dpAsPixels,
                this.soundsCheckBox.getPaddingTop(), this.soundsCheckBox.getPaddingRight(),
                this.soundsCheckBox.getPaddingBottom());
        this.soundsCheckBox.setChecked(this.preferenceStore.isUseSounds());

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionNumber = pinfo.versionName;
            UIKoneLabel versionLabel = (UIKoneLabel) findViewById(R.id.settingsVersion);
            // The version name is appended to the label's layout text. If the package lookup
            // fails, the label keeps its layout text.
            versionLabel.setText(versionLabel.getText() + " " + versionNumber);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings, menu);
        return true;
    }

    void saveSettings() {
        CheckBox collectData = (CheckBox) findViewById(R.id.useCollectData);
        // Collect-data is saved first, and the same flag is then reused for the sounds box.
        boolean isChecked = collectData.isChecked();
        this.preferenceStore.setCollectUserData(isChecked);

        CheckBox useSounds = (CheckBox)findViewById(R.id.useSounds);
        isChecked = useSounds.isChecked();
        this.preferenceStore.setUseSounds(isChecked);
        // Set volume according to setting
        AudioManager audioManager = (AudioManager)this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Checked sets the system stream to its maximum volume and unchecked mutes it; flags 0
        // changes it without showing the volume UI.
        if(isChecked) {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
        }

        RadioGroup uiGroup = (RadioGroup) findViewById(R.id.radioUI);
        // Slider is the default, so anything but the list button being checked saves the slider
        // type, including no checked button at all.
        int uiType = MopPreferences.UI_FLOOR_SLIDER;
        if(uiGroup.getCheckedRadioButtonId() == R.id.radioList) {
            uiType = MopPreferences.UI_LIST;
        }
        this.preferenceStore.setUitype(uiType);

        // With 1 the floor screen opens next; otherwise this activity just finishes back to the
        // screen below it.
        if(this.startedFrom == 1) {
            openMainScreen();
        }
        finish();
    }

    /**
     * Uses the same floor-count rule as the start screen. More than 2 floors picks list or slider
     * from the preference; exactly 2 picks TwoFloorsActivity; fewer flags a config update and
     * shows note 2010. The screen starts in the current task, with no MultiSiteActivity root.
     */
    private void openMainScreen() {
        Intent uiIntent = null;
        MopPreferences prefs = new MopPreferences(this.getApplication());

        if (MOPApplication.getSiteData().getAllowedFloors().size() > 2) {
            if (prefs.getUitype() == MopPreferences.UI_LIST) {
                uiIntent = new Intent(this, FloorListActivity.class);
            } else {
                uiIntent = new Intent(this, SliderActivity.class);
            }
        } else if (MOPApplication.getSiteData().getAllowedFloors().size() == 2) {
            uiIntent = new Intent(this, TwoFloorsActivity.class);
        } else {
            MOPApplication.getSiteData().setConfigUpdateNeeded(true);
            uiIntent = new Intent(this, ErrorActivity.class);
            uiIntent.putExtra("ERROR_NOTE_ID", 2010);
        }
        startActivity(uiIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and replaced by saveSettings, which finishes the activity itself.
            // Returning true stops the default back handling.
            case KeyEvent.KEYCODE_BACK:
                this.saveSettings();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // Same startup timer handling as the intro screen: scheduled on pause, cancelled on
        // resume.
        super.onPause();
        ((MOPApplication)getApplication()).scheduleStartupTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MOPApplication)getApplication()).cancelStartupTimer();
    }

}
