/*
 * Screen that lists the user's sites as groups and their locations as children, from which one
 * site and location is chosen. Choosing stores the ids in preferences and site data, swaps the
 * list for a connecting view and asks the remote call screen to start a network session. A long
 * press records which group or child was pressed. The context menu then renames it or, for a site,
 * asks to delete it. While this screen is active, connectivity monitoring is off, and pausing
 * starts the application's startup timer.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;

public class MultiSiteActivity extends Activity {
	/**
	 * 9999 marks no selection in these fields. selectedChild at 9999 means the last long press was
	 * on a site rather than a location, which decides whether Delete is offered.
	 */
	private int selectedSiteId = 9999;
	private int selectedLocationId = 9999;
	private int selectedGroup = 9999;
	private int selectedChild = 9999;

	private int pressedPosition = 9999;
	private MultiSiteListAdapter adapter;
	private UIKoneLabel connectingLabel;
	private ProgressBar connectingProgress;
	private ExpandableListView siteList;
	private RelativeLayout container;

	private Button newSiteButton;
	private ImageView menuButton;
	private ImageButton settingsButton;
	private UIKoneLabel locationLabel;

	/**
	 * The label names the location picked by selectSiteLocation, so this must run after that call.
	 */
	private void showConnecting() {
		String s = getString(R.string.multisite_connecting, new Object[] { MOPApplication
				.getSiteData().getLocationName() });
		connectingLabel.setText(s);
		newSiteButton.setVisibility(View.GONE);
		siteList.setVisibility(View.GONE);
		container.setVisibility(View.GONE);
		settingsButton.setVisibility(View.GONE);

		connectingLabel.setVisibility(View.VISIBLE);
		connectingProgress.setVisibility(View.VISIBLE);
		RemoteCallActivity.getInstance().startNetworkSession();

	}

	private void deleteSite(int groupPosition) {
		// A result of 2 (no sites left) replaces the whole task with registration and closes this
		// screen.
		int removeResult = adapter.deleteSiteAt(groupPosition);
		if (removeResult == 2) {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	private void openNextScreen() {

		MopPreferences settings = new MopPreferences(getApplication());
		Intent intent = null;
		int allowedFloors = MOPApplication.getSiteData().getAllowedFloors()
				.size();

		// More than two allowed floors open the list or slider screen, depending on the UI type.
		// Exactly two open the two-floor screen. Fewer start nothing, and this screen stays.
		if (allowedFloors > 2) {
			if (settings.getUitype() == MopPreferences.UI_LIST) {
				intent = new Intent(MultiSiteActivity.this,
						FloorListActivity.class);
			} else {
				intent = new Intent(MultiSiteActivity.this, SliderActivity.class);
			}
		} else if (allowedFloors == 2) {
			intent = new Intent(MultiSiteActivity.this, TwoFloorsActivity.class);
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("STARTED", 2);
		startActivity(intent);
	}

	/**
	 * Preferences and site data are updated before the connecting view is shown, because
	 * showConnecting reads the location name from site data.
	 */
	private void selectSite(int siteId, int locationId) {
		selectedSiteId = siteId;
		selectedLocationId = locationId;
		MOPApplication.getSessionManager().setSelectedSite(siteId);
		MOPApplication.getSessionManager().setSelectedLocate(locationId);
		MOPApplication.getSiteData().selectSiteLocation(siteId,
				locationId);
		showConnecting();
	}

	/**
	 * Reverses showConnecting and is used when the screen restarts. The progress views become
	 * invisible rather than gone, so they keep their space.
	 */
	private void showSiteList() {
		newSiteButton.setVisibility(View.VISIBLE);
		siteList.setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
		settingsButton.setVisibility(View.VISIBLE);

		connectingLabel.setVisibility(View.INVISIBLE);
		connectingProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reselects the ids this screen started with or last chose before closing, so site data
	 * matches them.
	 */
	public void backButtonPressed(View view) {

		MOPApplication.getSiteData().selectSiteLocation(selectedSiteId,
				selectedLocationId);

		finish();
	}

	public ExpandableListView getSiteList() {
		return siteList;
	}

	/**
	 * Matches the item by its title text, because both items share one id. Delete on a location
	 * only resets selectedChild and returns false. Delete on a site asks for confirmation and then
	 * deletes the group pressed last.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getTitle().toString().equals(getString(
				R.string.contextmenu_rename))) {
			adapter.startEditing(pressedPosition, selectedGroup, selectedChild);
			result = true;
		} else if (item.getTitle().toString().equals(getString(
				R.string.contextmenu_delete))) {

			if (selectedChild != 9999) {
				selectedChild = 9999;
			} else {

				new AlertDialog.Builder(this)
						.setTitle(getResources().getText(R.string.delete_header))
						.setMessage(
								getResources().getText(R.string.delete_sure))
						.setPositiveButton(
								getResources().getText(R.string.delete_yes),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										deleteSite(selectedGroup);
										dialog.dismiss();
									}
								})
						.setNegativeButton(
								getResources().getText(R.string.delete_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										dialog.cancel();
									}
								}).show();
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Turns off the enter animation.
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_multisite);
		// Clears the flag MOPApplication sets before opening this screen, so a later building
		// status can open it again.
		MOPApplication.setMultiSiteShown(false);

		siteList = (ExpandableListView) findViewById(R.id.multiSiteList);
		container = (RelativeLayout) findViewById(R.id.multisiteContainer);
		connectingLabel = (UIKoneLabel) findViewById(R.id.multiSiteConnecting);
		connectingProgress = (ProgressBar) findViewById(R.id.connectingProgress);

		newSiteButton = (Button) findViewById(R.id.newSiteButton);
		locationLabel = (UIKoneLabel) findViewById(R.id.siteLocationLabel);
		menuButton = (ImageView) findViewById(R.id.menuButton);

		adapter = new MultiSiteListAdapter(this);
		siteList.setAdapter(adapter);
		siteList.setSoundEffectsEnabled(false);

		siteList.setGroupIndicator(null);
		registerForContextMenu(siteList);

		selectedSiteId = MOPApplication.getSessionManager().getSelectedSite();
		selectedLocationId = MOPApplication.getSessionManager()
				.getSelectedLocate();

		// A value of -1 from preferences means nothing has been chosen yet, so site data is not
		// reselected.
		if ((selectedSiteId != -1) && (selectedLocationId != -1)) {

			MOPApplication.getSiteData().selectSiteLocation(selectedSiteId,
					selectedLocationId);
			StringBuilder builder = new StringBuilder();

			builder.append(MOPApplication.getSiteData().getSiteName());
			builder.append(" > ");
			builder.append(MOPApplication.getSiteData().getLocationName());

			locationLabel.setText(builder.toString());

		}

		// As the task root, as when MOPApplication opens this screen in a cleared task, there is
		// nothing beneath to return to, so it opens a floor screen. Otherwise it acts like Back.
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isTaskRoot()) {
					openNextScreen();
				} else {
					backButtonPressed(v);
				}

			}
		});
		newSiteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MOPApplication.getSiteData().clearCurrentSite();
				Intent intent = new Intent(MultiSiteActivity.this,
						RegisterActivity.class);
				startActivity(intent);

			}
		});

		// A site with exactly one location is chosen at once. With more, returning false lets the
		// group expand to show them. The group id serves as the site id.
		siteList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				selectedGroup = groupPosition;

				List<Location> locations = MOPApplication.getSiteData().getLocationsForSite((int) id);
				if (locations.size() == 1) {
					selectSite(
							(int) adapter.getGroupId(groupPosition),
							locations.get(0).getLocationId());
				}
				return false;
			}
		});

		// The child id serves as the location id and the group id as the site id.
		siteList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				AppHelper.playNotificationSound(R.raw.click,
                        getApplicationContext());
				selectedGroup = groupPosition;
				selectedChild = childPosition;

				selectSite((int) adapter.getGroupId(groupPosition),
						(int) id);
				return false;
			}

		});
		// The flat position is turned into group and child indexes, which the context menu methods
		// read; a group press sets selectedChild to 9999. Returning false lets the list go on to
		// show the context menu.
		siteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				pressedPosition = position;
				int type = ExpandableListView.getPackedPositionType(id);
				long packedPosition;
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					packedPosition = siteList
							.getExpandableListPosition(position);
					selectedChild = ExpandableListView
							.getPackedPositionChild(packedPosition);
					selectedGroup = ExpandableListView
							.getPackedPositionGroup(packedPosition);
				} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					packedPosition = siteList
							.getExpandableListPosition(position);
					selectedChild = 9999;
					selectedGroup = ExpandableListView
							.getPackedPositionGroup(packedPosition);

				}
				return false;
			}

		});
		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		settingsButton.setSoundEffectsEnabled(false);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppHelper.playNotificationSound(R.raw.click,
						getApplicationContext());
				openSettings();
			}
		});

		// Stop monitoring connectivity
		MOPApplication.getInstance().stopConnectivityMonitoring();
		AnalyticsTracker.trackCurrentPage("Site Select View");

		// A single site is expanded at once so its locations show without a tap.
		int count = adapter.getGroupCount();

		if (count == 1) {
			for (int i = 0; i < count; i++) {
				siteList.expandGroup(i);
			}
		}
	}

	/**
	 * Delete appears only for a site, going by the selection stored by the long press just before.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getText(R.string.contextmenu_header));
		menu.add(0, v.getId(), 0,
				getResources().getText(R.string.contextmenu_rename));
		if (selectedChild == 9999) {
			menu.add(0, v.getId(), 0,
					getResources().getText(R.string.contextmenu_delete));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		return true;
	}

	/**
	 * Back goes through backButtonPressed so site data is reselected before the screen closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButtonPressed(getCurrentFocus());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != R.id.menu_settings) {
			return super.onOptionsItemSelected(item);
		}
		openSettings();
		return true;
	}

	/**
	 * Starts the application's two-second timer. If no screen resumes and cancels it, polling and
	 * connectivity monitoring stop.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		((MOPApplication) getApplication()).scheduleStartupTimer();
	}

	/**
	 * On return, for example from registration or settings, the list view is restored and sites
	 * are reloaded, since they may have changed.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		showSiteList();
		adapter.refreshSites();

	}

	/**
	 * Cancelling the timer may restart polling if it had already fired, and the call after it
	 * stops monitoring again, so it stays off on this screen. The label is rebuilt from site data
	 * each time.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		MOPApplication.setMultiSiteShown(false);

		((MOPApplication) getApplication()).cancelStartupTimer();
		MOPApplication.getInstance().stopConnectivityMonitoring();
		AnalyticsTracker.trackCurrentPage("Site Select View");

		StringBuilder builder = new StringBuilder();

		builder.append(MOPApplication.getSiteData().getSiteName());
		builder.append(" > ");
		builder.append(MOPApplication.getSiteData().getLocationName());

		locationLabel.setText(builder.toString());
	}

}
