/*
 * Welcome screen that moves to RegisterActivity only once a device identifier is available. On
 * creation it asks for READ_PHONE_STATE on API 26 to 28. The confirm button reads an id through
 * getSerialNumber and moves on only if the id is non-empty; otherwise it asks for the permission
 * again. A denied request is asked again while Android allows a rationale, and otherwise the user
 * is sent to the app's settings page. Pausing and resuming start and stop the application's
 * startup timer.
 */
package com.jalveria.mop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import java.lang.reflect.Method;

public class WelcomeActivity extends Activity {

	private ImageButton confirmButton = null;
	private String deviceId;

	/**
	 * Only API 26 to 28 is covered because that range reads the serial through Build.getSerial,
	 * which needs this permission. Request code 9594 is the one onRequestPermissionsResult
	 * handles.
	 */
	private void requestPhoneStatePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						9594);
			}
		}
	}

	@SuppressLint("HardwareIds")
	public static String getDeviceIdentifier(Context context) {
		String deviceId;
		// From API 29 the ANDROID_ID setting is used. Below that, the telephony device id is tried
		// first, with ANDROID_ID as the fallback when it is null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			deviceId = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} else {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getDeviceId() != null) {
				deviceId = telephonyManager.getDeviceId();
			} else {
				deviceId = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		}
		return deviceId;
	}

	public static String getSerialNumber() {
		String serialNumber = "";
		// On API 29 and up the device identifier is tried first, then four system properties in
		// turn, each only while the result is still empty. Any exception is printed, and the value
		// reached so far is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				serialNumber = getDeviceIdentifier(MOPApplication.getInstance());
				Class<?> systemProperties = Class.forName("android.os.SystemProperties");
				Method getProperty = systemProperties.getMethod("get", String.class);

				if (serialNumber.equals("")) {
					serialNumber = (String) getProperty.invoke(systemProperties, "gsm.sn1");
				}
				if (serialNumber.equals("")) {
					serialNumber = (String) getProperty.invoke(systemProperties, "ril.serialnumber");
				}
				if (serialNumber.equals("")) {
					serialNumber = (String) getProperty.invoke(systemProperties, "ro.serialno");
				}
				if (serialNumber.equals("")) {
					serialNumber = (String) getProperty.invoke(systemProperties, "sys.serialnumber");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			// Without the permission the result stays "", which confirmRegisterClick treats as no
			// id.
			if (ContextCompat.checkSelfPermission(MOPApplication.getInstance(), Manifest.permission.READ_PHONE_STATE) ==
					PackageManager.PERMISSION_GRANTED) {
				serialNumber = Build.getSerial();
			}
		} else {
			serialNumber = Build.SERIAL;
		}
		return serialNumber;
	}

	void goToRegister(View ignore) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		// finish() removes the welcome screen from the back stack, so back from registration does
		// not return here.
		finish();
	}

	public void confirmRegisterClick(View v){

		deviceId = getSerialNumber();
		// An empty id leads to another permission request, which does nothing outside API 26 to
		// 28.
		if (!deviceId.equals("")) {
			AppHelper.playNotificationSound(R.raw.click, v.getContext());

			confirmButton.setVisibility(View.VISIBLE);

			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			finish();
		}else{
			requestPhoneStatePermission();
		}
		return;
	}

	@SuppressLint("InlinedApi")
	public void showPermissionSettingsDialog() {
		new AlertDialog.Builder(this)
				.setTitle("Permissions Required")
				.setMessage(
						"You have forcefully denied some of the required permissions "
								+ "for this action. Please open settings, go to permissions and allow them.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
								getPackageName(), null));
						// NEW_TASK lets the settings screen start in its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}).setCancelable(false).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// When this request returns and the permission is still missing, it is asked for again
		// under 9594, so onRequestPermissionsResult handles the answer.
		if (requestCode == 9593) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_PHONE_STATE}, 9594);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestPhoneStatePermission();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		confirmButton = (ImageButton)findViewById(R.id.confirmButton);
		// The system click sound is off because confirmRegisterClick plays its own click.
		confirmButton.setSoundEffectsEnabled(false);
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and leads to registration instead of the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToRegister(getCurrentFocus());
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The timer runs only while this screen is paused; onResume cancels it.
		super.onPause();
		((MOPApplication) getApplication()).scheduleStartupTimer();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 9594) {
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else {
				// shouldShowRequestPermissionRationale is false once the user has chosen not to be
				// asked again, so only the settings dialog can help then.
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					requestPhoneStatePermission();
				} else {
					showPermissionSettingsDialog();
				}
			}
		}
		super.onRequestPermissionsResult(9594, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MOPApplication) getApplication()).cancelStartupTimer();
	}
}
