/*
 * Displays one error message chosen by the integer code passed in the launching intent, plays an
 * error sound and reports the page to analytics. Dismissing, by button or by the Back key, closes
 * the screen. For code 701 it first restarts the task at the registration or multi-site screen,
 * depending on the current site state. Like the other screens, it schedules the application's
 * startup timer while paused and cancels it on resume.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Activity that shows errors to user.
 *
 */
public class ErrorActivity extends Activity{

	/**
	 * Set by showError and read on dismissal to decide whether to redirect.
	 */
	private int errorCode = 0;
	
	/**
	 * Sends the user to the start view matching the app mode (single site or multisite).
	 */
	private void redirectAfterError() {
    	// State 2 (no sites) opens RegisterActivity and state 3 (several sites) opens
    	// MultiSiteActivity. Any other state starts nothing, and the caller simply finishes.
    	int siteState = MOPApplication.getSiteData().resolveSiteState();
    	Intent intent;
    	switch (siteState) {
		case 2:
	    	intent = new Intent(this, RegisterActivity.class);
	    	break;
		case 3:
			intent = new Intent(this, MultiSiteActivity.class);
			break;
		default:
			return;
		}
		
    	// CLEAR_TASK together with NEW_TASK replaces the whole back stack, so Back cannot return
    	// to the error screen or to earlier screens.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
	}
	
	/**
	 * Dismiss this error note
	 */
	void onDismissClicked(View v) {		
		
		// Only code 701 redirects; every other code just closes the screen.
		if (errorCode == 701) {
			redirectAfterError();			
		}
		
		finish();
	}
	
	public void showError(int errorCode) {
		this.errorCode = errorCode;
		// The generic string is the fallback for any code not listed in the switch.
		String errString=getResources().getString(R.string.ERROR_STRING_COMM);
		
		switch (errorCode) {
		case 701:
			errString=getResources().getString(R.string.ERROR_STRING_701);
			break;
			
		case 301:
			errString=getResources().getString(R.string.ERROR_STRING_301);
			break;
			
		case 302:
			errString=getResources().getString(R.string.ERROR_STRING_302);
			break;
			
		// This code closes the screen at once and shows an empty message. The text update and the
		// sound below still run.
		case 802: // finish error view
			finish();	
			errString="";
			break;
			
		case 101:
			errString=getResources().getString(R.string.ERROR_STRING_101);
			break;
			
		case 103:
			errString=getResources().getString(R.string.ERROR_STRING_103);
			break;
			
		case 1008:
			errString=getResources().getString(R.string.ERROR_STRING_1008);
			break;
			
		case 1001:
			errString=getResources().getString(R.string.ERROR_STRING_1001);
			break;
			
		case 1003:
			errString=getResources().getString(R.string.ERROR_STRING_1003);
			break;
			
		case 1009:
			errString=getResources().getString(R.string.ERROR_STRING_1009);
			break;
            
		// Codes 1007 and 1055 share one message, and 1063 to 1065 below share another.
		case 1007:
	    case 1055:
			errString=getResources().getString(R.string.ERROR_STRING_1007);
			break;
			
		case 1061:
			errString=getResources().getString(R.string.ERROR_STRING_1061);
			break;
			
		case 1052:
			errString=getResources().getString(R.string.ERROR_STRING_1052);
			break;
			
		case 1060:
			errString=getResources().getString(R.string.ERROR_STRING_1060);
			break;
			
		case 1056:
			errString=getResources().getString(R.string.ERROR_STRING_1056);
			break;
			
		case 1050:
			errString=getResources().getString(R.string.ERROR_STRING_1050);
			break;
			
		case 201:
			errString=getResources().getString(R.string.ERROR_STRING_201);
			break;
			
		case 401:
			errString=getResources().getString(R.string.ERROR_STRING_401);
			break;
			
		case 601:
			errString=getResources().getString(R.string.ERROR_STRING_601);
			break;
			
		case 2008:
			errString=getResources().getString(R.string.INFO_FLOOR_ACCESS_CHANGED);
			break;
			
		case 2009:
			errString=getResources().getString(R.string.ALREADY_REGISTERED);
			break;
			
		case 2010:
			errString=getResources().getString(R.string.NO_FLOORS_DEFINED);
			break;

        case 1063:
        case 1064:
        case 1065:
    		// Before showing their shared message, these three codes also set the application's
    		// multi-site-shown flag.
    		MOPApplication.setMultiSiteShown(true);
			errString=getResources().getString(R.string.ERROR_STRING_FIRE);
			break;
		
		case 2006:
			errString=getResources().getString(R.string.GUIDANCE_LOCATION_NOT_VERIFIED);
			break;
			
		default:
			break;
		}
		((TextView)findViewById(R.id.errorText)).setText(errString);
		AppHelper.playNotificationSound(R.raw.error, getApplicationContext());
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		
		Bundle extras = getIntent().getExtras();
		// The code is read from the ERROR_NOTE_ID extra. A missing key reads as 0, which falls
		// through to the generic message.
		showError(extras.getInt("ERROR_NOTE_ID"));
		AnalyticsTracker.trackCurrentPage("Error View");
		
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back behaves exactly like the dismiss button, including the 701 redirect, and the
        	// key event is consumed.
        	onDismissClicked(getCurrentFocus());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onPause() {
		super.onPause();
		((MOPApplication)getApplication()).scheduleStartupTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MOPApplication)getApplication()).cancelStartupTimer();
		// Tracked again on resume, so a return to the screen is counted as well as the first
		// display.
		AnalyticsTracker.trackCurrentPage("Error View");
	}
}
