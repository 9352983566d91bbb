/*
 * Runs the app's startup sequence and routes to the right screen. onStart sends users without
 * accepted terms to the terms screen and users with no sites to registration. Otherwise
 * openStartScreen opens the floor screen at once when a location is already selected, or picks a
 * site and location and starts a request chain on the shared ElevatorClient. Replies arrive in
 * onSuccess: version, then schema downloads for api_common and api_mop if stored versions differ,
 * then group configuration, then (unless the current location was cleared) access configuration,
 * whose reply calls openStartScreen again. Failures reach ErrorActivity through onError or a
 * non-zero reply status.
 */
package com.jalveria.mop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the ResponseCallback for each ElevatorClient request made here, since every
 * request passes this activity as its callback.
 */
public class RemoteCallActivity extends Activity implements ResponseCallback, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set to the most recently created activity in onCreate; getInstance returns null until the
     * first onCreate has run.
     */
    private static RemoteCallActivity instance;
    private SharedPreferences preferences;

    public static RemoteCallActivity getInstance() {
        return instance;
    }

    /**
     * Makes RegisterActivity the only activity in a fresh task. Both callers pass true, so this
     * activity also finishes.
     */
    private void openRegisterActivity(boolean finishCurrent) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (finishCurrent) finish();
    }

    @Override
    public void onError(int noteId) {
        // Rebuilds the task with MultiSiteActivity at its root, then stacks ErrorActivity with
        // noteId on top, so leaving the error screen lands on MultiSiteActivity. A failed version
        // range check also ends up here.
        Intent activitiesToStart[] = new Intent[1];
        activitiesToStart[0] = new Intent(this, MultiSiteActivity.class);
        activitiesToStart[0].setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activitiesToStart[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activitiesToStart[0]);

        activitiesToStart[0] = new Intent(this, ErrorActivity.class);
        activitiesToStart[0].putExtra("ERROR_NOTE_ID", noteId);
        startActivity(activitiesToStart[0]);
        finish();
    }

    @Override
    public void onSuccess(JSONObject jsonData) {
        try {
            // All four fields are read before any branching. A missing or mistyped field throws
            // JSONException, and the empty catch drops the reply with no screen change. The
            // version value is read only to force that check.
            JSONObject response = jsonData.getJSONObject("message");
            String responseType = jsonData.getString("msg_type");
            jsonData.getDouble("version");
            int errorCode = jsonData.getInt("status");

            // A non-zero status opens RegisterActivity with ErrorActivity on top, using the status
            // as note id, then finishes. Unlike onError, the task is not cleared.
            if (errorCode != 0) {
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                startActivity(registerIntent);

                Intent errorIntent = new Intent(this, ErrorActivity.class);
                errorIntent.putExtra("ERROR_NOTE_ID", errorCode);
                startActivity(errorIntent);
                finish();

            } else {
                if (responseType.equalsIgnoreCase("get_group_configuration_resp")) {
                    // The config is hashed with the site's key and compared with the stored hash.
                    // The stored config is replaced only when the hash differs or an update was
                    // flagged. openStartScreen flags one when fewer than two floors are allowed;
                    // the access reply clears it.
                    String configHash = AppHelper.sha1Hex(response.toString(), MOPApplication.getSiteData().getHashKey());
                    if (!configHash.contentEquals(MOPApplication.getSiteData().getGroupConfigHash())
                            || MOPApplication.getSiteData().isConfigUpdateNeeded()) {
                        MOPApplication.getSiteData().clearGroupConfig();
                        MOPApplication.getSiteData().updateGroupConfig(response);
                        MOPApplication.getSiteData().setGroupConfigHash(configHash);
                    }
                    // requestAccessConfiguration sends the access configuration request. Its reply
                    // then leads on to openStartScreen.
                    if (!MOPApplication.getSiteData().resetCurrentLocationCleared()) {
                        requestAccessConfiguration();
                    } else {
                        // When the site data reports that the current location was cleared, the
                        // chain stops here and MultiSiteActivity replaces the whole task.
                        Intent multiSiteIntent = new Intent(this, MultiSiteActivity.class);
                        multiSiteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        multiSiteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(multiSiteIntent);
                    }
                } else if (responseType.equalsIgnoreCase("get_access_configuration_resp")) {
                    // Floor access is stored and the update flag cleared before openStartScreen
                    // reads the allowed floors to pick a screen.
                    MOPApplication.getSiteData().setFloorAccess(response);
                    MOPApplication.getSiteData().setConfigUpdateNeeded(false);
                    openStartScreen();
                } else if (responseType.equalsIgnoreCase("get_version_resp")) {
                    // A key missing from the reply leaves its version as the empty string. That
                    // string is passed to the range checks and compared with the stored version as
                    // is.
                    String apiVersionMop = "";
                    String apiVersionCommon = "";
                    if (response.has("api_mop")) {
                        apiVersionMop = response.getString("api_mop");
                    }
                    if (response.has("api_common")) {
                        apiVersionCommon = response.getString("api_common");
                    }
                    // Check version compatibility first
                    int compatibilityResult = AppHelper.checkCommonVersionRange(apiVersionCommon, getApplication());
                    // The api_mop range is checked only if api_common passed. The first non-zero
                    // result becomes onError's note id and stops the chain.
                    if (compatibilityResult == 0) {
                        compatibilityResult = AppHelper.checkMopVersionRange(apiVersionMop, getApplication());
                    }
                    if (compatibilityResult != 0) {
                        onError(compatibilityResult);
                        return;
                    }
                    // then check Schema versions
                    String storedMopVersion = MOPApplication.getSiteData().getSiteMopApiVersion();
                    String storedCommonVersion = MOPApplication.getSiteData().getSiteCommonApiVersion();

                    // Any difference from the stored versions, ignoring case, starts the schema
                    // download. The api_common reply requests api_mop, and the api_mop reply ends
                    // in refreshConfiguration. Matching versions skip straight to the group
                    // configuration.
                    if ((storedMopVersion.compareToIgnoreCase(apiVersionMop) != 0) ||
                            (storedCommonVersion.compareToIgnoreCase(apiVersionCommon) != 0)) {
                        // need schema update, start with api_common
                        ElevatorClient client = ElevatorClient.INSTANCE;
                        client.init(getApplication());
                        client.getSchema(this, "api_common", true);
                    } else {
                        refreshConfiguration();
                    }
                } else if (responseType.equalsIgnoreCase("get_schema_resp")) {
                    // A schema reply with no name, or with a name other than the two APIs, ends
                    // the chain without further requests.
                    if (!response.has("name")) return;
                    String apiName = response.getString("name");
                    if (apiName.equalsIgnoreCase("api_common")) {
                        // got schema for api_common; store it if it is new, then fetch schema for api_mop
                        if (response.has("schema")) {
                            // The version comes from schema.properties.version.value. A schema
                            // missing any of these levels throws, and the reply is dropped.
                            JSONObject schemaObj = response.getJSONObject("schema");
                            JSONObject props = schemaObj.getJSONObject("properties");
                            JSONObject ver = props.getJSONObject("version");
                            String apiVersionCommon = ver.getString("value");
                            MOPApplication.getSiteData().setCommonApiVersion(apiVersionCommon);

                            // If schema is different, store new JSON
                            if (!MOPApplication.getSiteData().hasCommonApiVersion(apiVersionCommon)) {
                                String schemaJson = response.getString("schema");
                                MOPApplication.getSiteData().storeCommonApi(apiVersionCommon, schemaJson);
                            }
                            // Stored or already known, go on to the next schema
                            ElevatorClient client = ElevatorClient.INSTANCE;
                            client.init(getApplication());
                            client.getSchema(this, "api_mop", true);
                            MOPApplication.getSiteData().setCommonApiVersion(apiVersionCommon);
                        }
                        // Returning keeps the api_common reply away from refreshConfiguration;
                        // that call waits for the api_mop reply requested above. A reply with no
                        // schema ends the chain here.
                        return;
                    } else if (apiName.equalsIgnoreCase("api_mop")) {
                        if (response.has("schema")) {
                            JSONObject schemaObj = response.getJSONObject("schema");
                            JSONObject props = schemaObj.getJSONObject("properties");
                            JSONObject ver = props.getJSONObject("version");
                            String apiVersionMop = ver.getString("value");

                            if (!MOPApplication.getSiteData().hasMopApiVersion(apiVersionMop)) {
                                String schemaJson = response.getString("schema");
                                MOPApplication.getSiteData().storeMopApi(apiVersionMop, schemaJson);
                            }
                            MOPApplication.getSiteData().setMopApiVersion(apiVersionMop);
                        }
                    } else {
                        return;
                    }
                    // Reached only after an api_mop reply, with or without a schema. It continues
                    // the chain with the group configuration request.
                    refreshConfiguration();
                }
            }
        } catch(JSONException ex) {
        }
    }

    public void openStartScreen() {
        MopPreferences prefs = new MopPreferences(getApplication());

        // With a location selected, the allowed floor count picks the screen. For example: 5
        // floors with the list preference gives FloorListActivity; 5 with any other preference
        // gives SliderActivity; 2 gives TwoFloorsActivity. 0 or 1 flags a config update and shows
        // ErrorActivity with note 2010.
        if (MOPApplication.getSiteData().isLocationSelected()) {
            Intent activitiesToStart[] = new Intent[2];
            activitiesToStart[0] = new Intent(this, MultiSiteActivity.class);
            activitiesToStart[1] = null;

            int floorCount = MOPApplication.getSiteData().getAllowedFloors().size();
            if (floorCount > 2) {
                if (prefs.getUitype() == MopPreferences.UI_LIST)
                    activitiesToStart[1] = new Intent(this, FloorListActivity.class);
                else
                    activitiesToStart[1] = new Intent(this, SliderActivity.class);
            } else if (floorCount == 2)
                activitiesToStart[1] = new Intent(this, TwoFloorsActivity.class);
            else {
                MOPApplication.getSiteData().setConfigUpdateNeeded(true);
                activitiesToStart[1] = new Intent(this, ErrorActivity.class);
                activitiesToStart[1].putExtra("ERROR_NOTE_ID", 2010);
            }

            // Only the first intent clears the task, so startActivities rebuilds it as
            // MultiSiteActivity beneath the chosen screen. Back from that screen returns to
            // MultiSiteActivity.
            activitiesToStart[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivities(activitiesToStart);
            finish();
        } else {
            boolean useListScreen = false;
            List<Site> sites = MOPApplication.getSiteData().getSites();
            // No sites left means registration is needed again.
            if (sites.isEmpty()) {
                openRegisterActivity(true);
                return;
            } else {
                // The saved site and location are used only when there is a choice: more than one
                // site, or one site with more than one location. One site with one location falls
                // back to the first location and ignores the saved values.
                useListScreen = (sites.size() > 1);
                if (!useListScreen)
                    for (Site site : sites)
                        if (site.getLocationCount() > 1) {
                            useListScreen = true;
                            break;
                        }
            }

            int siteId, locationId;
            locationId = prefs.getSelectedLocate();
            siteId = prefs.getSelectedSite();

            if (useListScreen) {
                /* At least one Site has more than one Locate
                 * or there are more than one Site. */
                MOPApplication.getSiteData().selectSiteLocation(siteId, locationId);
            } else {
                MOPApplication.getSiteData().selectFirstSiteLocation();
            }
            // Starts the request chain; the access configuration reply leads back into this
            // method.
            startNetworkSession();
        }
    }

    /**
     * No init here. Every path into this method in this class comes after startNetworkSession has
     * already called it.
     */
    public void refreshConfiguration() {
        ElevatorClient client = ElevatorClient.INSTANCE;
        client.getGroupConfiguration(this);
    }

    void requestAccessConfiguration() {
        ElevatorClient client = ElevatorClient.INSTANCE;
        client.getAccessConfiguration(this);
    }

    public void startNetworkSession() {
        ElevatorClient client = ElevatorClient.INSTANCE;
        // init runs before each chain start, and before each schema request, on the shared
        // ElevatorClient instance.
        client.init(getApplication());
        // The version request opens the chain, and its reply is handled in onSuccess.
        client.getVersion(this);
    }

    // This app doesnt allow Landscape mode
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.setContentView(R.layout.activity_intro);
        this.preferences = this.getApplication().getSharedPreferences("mop_preferences", MODE_PRIVATE);
        // Registered so a change to collectUserData switches analytics opt-in or opt-out; see
        // onSharedPreferenceChanged.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        // Initialize analytics & tracker instance
        AnalyticsTracker.initAnalytics(this.getApplicationContext());
        AnalyticsTracker.trackCurrentPage("Intro View");

        // Publishes this activity for getInstance; a later onCreate replaces it.
        RemoteCallActivity.instance = this;
    }

    @Override
    protected void onPause() {
        // Pausing schedules the application's startup timer and resuming cancels it, so the timer
        // runs only between a pause and the next resume.
        super.onPause();
        ((MOPApplication)getApplication()).scheduleStartupTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MOPApplication)getApplication()).cancelStartupTimer();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("collectUserData")) {
            // A missing value reads as false and opts out.
            if(sharedPreferences.getBoolean("collectUserData", false)) {
                AnalyticsTracker.optInToPrivacy();
            } else {
                AnalyticsTracker.optOutOfPrivacy();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns to this activity, so the routing and request
        // chain repeat each time.
        MopPreferences prefs = new MopPreferences(this.getApplication());

        // Check If user has accepted terms of use before
        if (!prefs.isTermsAccepted()) {
            // Without accepted terms, the terms screen opens with its dialog requested and this
            // activity finishes before any network work.
            Intent getTerms = new Intent(this.getApplication(), TermsOfUseActivity.class);
            getTerms.putExtra("showDialog", true);
            startActivity(getTerms);
            finish();
            return;
        }

        // If user is not registered, go to Register screen.
        if (MOPApplication.getSiteData().getSiteCount() == 0) {
            openRegisterActivity(true);
        } else {
            // already registered
            openStartScreen();
        }
    }
}
