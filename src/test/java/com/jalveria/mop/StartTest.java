/*
 * Checks that a new install starts on the terms screen with its agree button visible, and that
 * once terms are marked accepted in the preferences a new launch goes straight to registration.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void newInstallShowsTermsThenRegistration() {
        assertTrue(AppHost.app() instanceof MOPApplication);
        host.launch();
        TermsOfUseActivity terms = host.await(TermsOfUseActivity.class);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.button_Agree).getVisibility());

        AppHost.prefs().setTermsAccepted(true);
        host.launch();
        host.await(RegisterActivity.class);
    }
}
