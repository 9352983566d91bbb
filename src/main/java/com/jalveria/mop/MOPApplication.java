/*
 * Application object that holds the process-wide preferences, site data and self reference in
 * static fields set in onCreate, and opens the remote call screen at launch. While the network is
 * connected, a background thread wakes every 30 seconds. When the user is registered and no reply
 * is pending, it posts to a handler that asks the elevator client for state. Replies come back
 * through onSuccess or onError, which re-enable polling and react to state, access and
 * configuration changes by updating site data, broadcasting or opening screens. MultiSiteActivity
 * calls scheduleStartupTimer on pause and cancelStartupTimer on resume, so monitoring stops two
 * seconds after leaving the screen unless a resume cancels it.
 */
package com.jalveria.mop;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MOPApplication extends Application implements ResponseCallback {

	// The persistent values
	private static MopPreferences sessionManager;
	private static MOPApplication instance;

	private static boolean startupDelayOver = false;
	/**
	 * Keeps repeated building-status replies from opening the site list twice. MultiSiteActivity
	 * clears it when it is created or resumed.
	 */
	private static boolean multiSiteShown = false;
	private static SiteManager siteData = null;

	// The thread that takes care of polling
	private Thread pollThread = null;
	/**
	 * False from sending a state request until its reply or error arrives, so the poller skips
	 * ticks while a request is outstanding.
	 */
	private boolean pollingEnabled = true;

	// Connectivity monitoring stuff
	private IntentFilter connectivityFilter = null;
	/**
	 * Starts polling when connectivity returns and no poll thread exists, and stops it when the
	 * network drops.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isNetworkConnected()) {
				if (pollThread == null) {
					startPolling();
				}
			} else {
				stopPolling();
			}
		}
	};

	public static MopPreferences getSessionManager() {
		return sessionManager;
	}

	public static MOPApplication getInstance() {
		return instance;
	}

	public static SiteManager getSiteData() {
		return siteData;
	}

	public DatabaseHandler getDatabaseHelper() {
		return siteData.getDatabaseHandler();
	}

	private static boolean isMultiSiteShown() {
		return multiSiteShown;
	}

	// True while a screen is shown, and for 2 s after one pauses, until the startup timer fires.
	public static boolean isInForeground() {
		return !startupDelayOver;
	}

	/**
	 * Local broadcast with action floorAccess, sent after new access configuration is stored so
	 * listeners in this process can refresh.
	 */
	private void sendFloorAccessBroadcast() {
		Intent intent = new Intent("floorAccess");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public static void setMultiSiteShown(boolean shown) {
		multiSiteShown = shown;
	}

	/**
	 * Interrupting wakes the thread from sleep and ends its loop. pollingEnabled is reset so a
	 * reply that never arrived does not block the next thread.
	 */
	private synchronized void stopPolling() {
		if (pollThread != null) {
			pollThread.interrupt();
		}

		pollThread = null;
		pollingEnabled = true;
	}

	private Timer startupTimer;

	private TimerTask startupTimerTask;

	private void startPolling() {

		// Bound to the calling thread's Looper, so handleMessage runs there and the client request
		// is made off the poll thread.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				ElevatorClient.INSTANCE.getState(MOPApplication.this);
				pollingEnabled = false;
			}
		};

		pollThread = new Thread() {

			@Override
			public void run() {
				try {
					MopPreferences prefs = new MopPreferences(MOPApplication.this);
					// Sleeps first, so the first request goes out 30 seconds after polling starts.
					// An interrupt during sleep exits through the catch, and the isInterrupted
					// check covers one that lands just after sleep returns.
					while (true) {
						Thread.sleep(30000);

						if (isInterrupted()) {
							break;
						}
						if (prefs.isRegistered() && pollingEnabled) {
							Message msg = handler.obtainMessage();
							handler.sendMessage(msg);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		pollThread.setPriority(Thread.MAX_PRIORITY);
		pollThread.start();
	}

	/**
	 * Shows the error screen for a code that differs from the client's current status, except the
	 * two codes excluded below. Either way polling is re-enabled so the next tick can send again.
	 */
	@Override
	public void onError(int errorCode) {
		if (ElevatorClient.INSTANCE.getStatus() != errorCode) {
			if ((errorCode != 2001) && (errorCode != 102)) {
				Intent intent = new Intent(this, ErrorActivity.class);
				intent.putExtra("ERROR_NOTE_ID", errorCode);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		pollingEnabled = true;
	}

	@Override
	public void onSuccess(JSONObject response) {
		if (response != null) {
			try {
				// Missing fields take defaults: an empty message, an empty type and status -999. A
				// reply without a status therefore reaches onError as -999.
				JSONObject message = response.has("message") ? response.getJSONObject("message") : new JSONObject();
				String msgType = "";
				if (response.has("msg_type")) {
					msgType = response.getString("msg_type");
				}
				if (response.has("version")) {
					response.getDouble("version");
				}
				int status = -999;
				if (response.has("status")) {
					status = response.getInt("status");
				}
				if (status != 0) {
					onError(status);
				} else {
					// A nonzero access_status requests the access configuration, whose reply comes
					// back as get_access_configuration_resp below. A nonzero configuration_status
					// clears the group configuration and asks the remote call screen to reload it.
					if (msgType.equalsIgnoreCase("get_state_resp")) {
						pollingEnabled = true;
						if (message.has("access_status")) {
							if (message.getInt("access_status") != 0) {
								MOPApplication.getSiteData()
										.setConfigUpdateNeeded(true);
								ElevatorClient.INSTANCE
										.getAccessConfiguration(this);
							}
						}
						if (message.has("configuration_status")) {
							if (message.getInt("configuration_status") != 0) {
								MOPApplication.getSiteData()
										.setConfigUpdateNeeded(true);
								MOPApplication.getSiteData()
										.clearGroupConfig();
								RemoteCallActivity.getInstance()
										.refreshConfiguration();
							}
						}
						if (message.has("site_catalyst")) {
							int siteCatalyst = message.getInt("site_catalyst");
							if (MOPApplication.getSiteData().getSiteCatalyst() != siteCatalyst) {
								MOPApplication.getSiteData().setSiteCatalyst(
										siteCatalyst);
							}
						}

						// Building status 1, 2 or 3 opens the site list in a cleared task, once,
						// then reports error 1063. Any other value clears the flag, so a later
						// such status opens it again.
						if (!message.has("building_status")) {
							return;
						}
						int buildingStatus = message.getInt("building_status");

						if ((buildingStatus == 1) || (buildingStatus == 2)
								|| (buildingStatus == 3)) {
							if (isMultiSiteShown()) {
								return;
							}
							setMultiSiteShown(true);

							Intent intent = new Intent(MOPApplication.this,
									MultiSiteActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							onError(1063);
							return;
						}
						setMultiSiteShown(false);
						return;

					}

					// More than one allowed floor opens the start screen and reports 2008. One or
					// none marks the configuration as needed again and opens the site list
					// followed by the error screen with 2010.
					if (msgType.equalsIgnoreCase("get_access_configuration_resp")) {
						MOPApplication.getSiteData().setFloorAccess(message);
						MOPApplication.getSiteData().setConfigUpdateNeeded(
								false);
						sendFloorAccessBroadcast();

						if (MOPApplication.getSiteData().getAllowedFloors()
								.size() > 1) {
							RemoteCallActivity.getInstance()
									.openStartScreen();
							onError(2008);
						} else {
							MOPApplication.getSiteData().setConfigUpdateNeeded(
									true);
							Intent multiSiteIntent = new Intent(
									MOPApplication.this,
									MultiSiteActivity.class);
							multiSiteIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							multiSiteIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(multiSiteIntent);

							Intent intent = new Intent(MOPApplication.this,
									ErrorActivity.class);
							intent.putExtra("ERROR_NOTE_ID", 2010);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}

					}
				}

			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Checks only the active network; with none, it reports not connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnected();
		}
		return false;
	}

	/**
	 * The static fields are assigned first, so the getters can serve preferences and site data to
	 * the screen started here.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		sessionManager = new MopPreferences(this);
		instance = this;

		// Monitor connectivity
		connectivityFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, connectivityFilter);
		siteData = new SiteManager(MOPApplication.this.getApplicationContext());

		Intent intent = new Intent(MOPApplication.this,
				RemoteCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// Stops connectivity monitoring after a short delay unless cancelled
	public void scheduleStartupTimer() {

		if (startupTimer != null) {
			startupTimer.cancel();
		}
		startupTimer = new Timer();
		startupTimerTask = new TimerTask() {

			@Override
			public void run() {
				startupDelayOver = true;
				stopConnectivityMonitoring();
			}
		};
		startupTimer.schedule(startupTimerTask, 2000);
	}

	/**
	 * Unregistering first avoids a double registration. The exception thrown when the receiver is
	 * not registered is ignored.
	 */
	public void registerConnectivityReceiver() {

		if (pollThread == null) {
			startPolling();
		}
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
		}

		registerReceiver(connectivityReceiver, connectivityFilter);
	}

	/**
	 * Cancels a pending countdown. If it had already fired, monitoring was stopped, so polling and
	 * the receiver are started again. The flag is cleared last, so isInForeground reports true
	 * again.
	 */
	public void cancelStartupTimer() {
		if (startupTimerTask != null) {
			startupTimerTask.cancel();
		}
		if (startupTimer != null) {
			startupTimer.cancel();
		}
		if (startupDelayOver) {
			registerConnectivityReceiver();
		}
		startupDelayOver = false;
	}

	/**
	 * Can be called while already stopped, since the unregister failure is ignored.
	 */
	public void stopConnectivityMonitoring() {

		stopPolling();
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
		}

	}

}
