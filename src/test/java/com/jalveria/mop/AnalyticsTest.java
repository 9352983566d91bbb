package com.jalveria.mop;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Usage tracking through the analytics library, which queues its hits (assets/ADBMobileConfig.json). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public final AppHost host = new AppHost();

    /** Registers (one call type, so the call goes out at once); the library starts as on a new install. */
    FloorListActivity registered() throws Exception {
        FloorListActivity floors = host.registered(AppHost.site().put("call_types", new JSONArray("[0]")), FloorListActivity.class);
        host.settle();
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        Analytics.clearQueue();
        return floors;
    }

    /** What the poll thread does: the reply stores the site's catalyst, 1 in the site file. */
    static void poll() {
        ElevatorClient.INSTANCE.getState((MOPApplication) AppHost.app());
        AppHost.until(() -> MOPApplication.getSiteData().getSiteCatalyst() == 1);
    }

    @Test
    public void pagesCallTypesAndDestinationCallsAreQueued() throws Exception {
        FloorListActivity floors = registered();
        poll();
        assertEquals(0, Analytics.getQueueSize());
        GuidanceActivity guidance = host.pick(floors, 4, 1);
        queued(2); // the call type ("list") and the guidance page
        TextView lift = guidance.findViewById(R.id.output);
        AppHost.until(() -> lift.getText().length() > 0);
        queued(3); // the destination call
    }

    @Test
    public void collectDataOffSendsNothingAndOptsOutUntilTurnedOnAgain() throws Exception {
        FloorListActivity floors = registered();
        poll();
        for (int round = 0; round < 2; round++) {
            floors.findViewById(R.id.settingsButton).performClick();
            SettingsActivity settings = host.await(SettingsActivity.class);
            settings.findViewById(R.id.useCollectData).performClick();
            AppHost.back(settings);
            floors = host.await(FloorListActivity.class);
            assertEquals(round == 0 ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT
                    : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
            AppHost.pause(300);
            queued(round * 2); // the floor list's page on its create and resume
        }
    }

    static void queued(long hits) {
        AppHost.until(() -> Analytics.getQueueSize() == hits);
    }
}
