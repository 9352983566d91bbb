package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, from a floor screen and from the site list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void backStoresTheChoicesAndOpensTheChosenFloorScreen() throws Exception {
        FloorListActivity floors = host.registered(AppHost.site(), FloorListActivity.class);
        floors.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = host.await(SettingsActivity.class);
        // The version label reads Version 1.0, and all three choices start checked: floor list,
        // data collection and sounds.
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.settingsVersion)).getText().toString());
        int[] boxes = {R.id.radioList, R.id.useCollectData, R.id.useSounds};
        for (int box : boxes) {
            assertTrue(((CompoundButton) settings.findViewById(box)).isChecked());
        }
        // Clicking the slider radio and both boxes flips every choice, which back must then store.
        settings.findViewById(R.id.radioSlider).performClick();
        settings.findViewById(R.id.useCollectData).performClick();
        settings.findViewById(R.id.useSounds).performClick();
        AppHost.back(settings);

        host.await(SliderActivity.class);
        assertTrue(settings.isFinishing());
        MopPreferences prefs = AppHost.prefs();
        assertEquals(MopPreferences.UI_FLOOR_SLIDER, prefs.getUitype());
        assertFalse(prefs.isCollectUserData());
        assertFalse(prefs.isUseSounds());
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // With sounds off, the system stream volume reads zero from the audio service.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void fromTheSiteListItOpensTermsAndCopyrightAndBackOnlyCloses() throws Exception {
        host.registered(AppHost.site(), FloorListActivity.class).findViewById(R.id.multisiteContainer).performClick();
        host.await(MultiSiteActivity.class).findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = host.await(SettingsActivity.class);

        // The links are driven by a touch down at (1, 1) rather than a click, which AppHost.touch
        // sends.
        AppHost.touch(settings.findViewById(R.id.settingsTerms), MotionEvent.ACTION_DOWN, 1, 1);
        TermsOfUseActivity terms = host.await(TermsOfUseActivity.class);
        assertTrue(((TextView) terms.findViewById(R.id.termsOfUse)).getText().length() > 0);
        AppHost.touch(settings.findViewById(R.id.copyright), MotionEvent.ACTION_DOWN, 1, 1);
        CopyrightActivity copyright = host.await(CopyrightActivity.class);
        assertTrue(((TextView) copyright.findViewById(R.id.copyright)).getText().length() > 0);

        settings.findViewById(R.id.radioSlider).performClick();
        // The activity in front is taken before back so that comparing it afterwards shows back
        // opened no new screen.
        android.app.Activity last = host.settle();
        AppHost.back(settings);
        assertTrue(settings.isFinishing());
        assertEquals(last, host.settle());
        // The slider choice is stored even though no floor screen opens from here.
        assertEquals(MopPreferences.UI_FLOOR_SLIDER, AppHost.prefs().getUitype());
    }
}
