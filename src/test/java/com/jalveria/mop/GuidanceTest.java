package com.jalveria.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Guidance from the destination call until the lift is at the origin floor. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void callTypeThenAllocatedLiftFollowedFloorByFloorUntilItsDoorsOpen() throws Exception {
        // Row 2 is floor 2 and row 0 floor 4, so the trip is 2 to 4.
        GuidanceActivity guidance = host.pick(host.registered(AppHost.site(), FloorListActivity.class), 2, 0);
        ListView types = guidance.findViewById(R.id.callTypeList);
        assertEquals(View.VISIBLE, types.getVisibility());
        AppHost.until(() -> types.getChildCount() == 2);
        // The second of the two offered call types; choosing one hides the list.
        types.performItemClick(types.getChildAt(1), 1, 1);
        assertEquals(View.INVISIBLE, types.getVisibility());

        TextView lift = guidance.findViewById(R.id.output);
        AppHost.until(() -> lift.getText().length() > 0);
        assertEquals("A", lift.getText().toString());
        TextView position = guidance.findViewById(R.id.elevetarFloor1);
        // The two waits run in order, so floor 1 has to show before floor 2, the origin.
        AppHost.until(() -> "1".equals(position.getText().toString()));
        AppHost.until(() -> "2".equals(position.getText().toString()));
        // An animation set on the left door means the doors are opening at the origin.
        AppHost.until(() -> guidance.findViewById(R.id.elevatorDoorLeft).getAnimation() != null);

        // Favorite pair 0 holds the recent call, the higher floor on top: 4 above 2.
        Favorite recent = MOPApplication.getSiteData().getFavoritePair(0);
        assertEquals(4, recent.getTopFavorite());
        assertEquals(2, recent.getBottomFavorite());
        AppHost.back(guidance);
        host.await(FloorListActivity.class);
    }

    @Test
    public void transferAndChangedFloorsAreGuided() throws Exception {
        // A serves P to 2, B serves 2 and 3; no lift serves 4.
        JSONObject site = AppHost.site().put("call_types", new JSONArray("[0]"));
        JSONArray lifts = site.getJSONArray("locations").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
                .getJSONArray("lifts");
        lifts.getJSONObject(0).put("serves", new JSONArray("[0, 1, 2]")).put("start_floor", 1);
        lifts.getJSONObject(1).put("serves", new JSONArray("[2, 3]")).put("start_floor", 3);

        // P to 3: A reaches 2 and B goes on from 2, so 2 is the transfer floor.
        GuidanceActivity guidance = host.pick(host.registered(site, FloorListActivity.class), 4, 1);
        TextView journey = guidance.findViewById(R.id.journeyGuidance);
        AppHost.until(() -> journey.getVisibility() == View.VISIBLE);
        assertEquals(guidance.getString(R.string.transfer_floor_text, "2"), journey.getText().toString());
        assertEquals(View.VISIBLE, guidance.findViewById(R.id.transferUp).getVisibility());
        View next = guidance.findViewById(R.id.continueJourney);
        AppHost.until(() -> next.getVisibility() == View.VISIBLE);
        // Continuing returns to the floor list, which the next pick waits for.
        next.performClick();

        // From 4 to P; no lift serves 4, so the origin becomes 2.
        guidance = host.pick(host.await(FloorListActivity.class), 0, 4);
        TextView changed = guidance.findViewById(R.id.journeyGuidance);
        AppHost.until(() -> changed.getVisibility() == View.VISIBLE);
        assertEquals(guidance.getString(R.string.source_floor_change_text, "2"), changed.getText().toString());
        assertNotNull(MOPApplication.getSiteData().getFavoritePair(0));
        // The recent call is stored with the changed origin, 2 on top above P.
        assertEquals(2, MOPApplication.getSiteData().getFavoritePair(0).getTopFavorite());

        // No lift goes on to 4: the lift takes the passenger to 2, the escalator on to 4.
        AppHost.back(guidance);
        // Row 3 is floor 1 and row 0 floor 4.
        guidance = host.pick(host.await(FloorListActivity.class), 3, 0);
        TextView moved = guidance.findViewById(R.id.journeyGuidance);
        AppHost.until(() -> moved.getVisibility() == View.VISIBLE);
        assertEquals(guidance.getString(R.string.dest_floor_change_text, "4"), moved.getText().toString());
    }
}
