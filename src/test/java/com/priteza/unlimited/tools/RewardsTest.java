/*
 * Checks the rewards screen against a stored point total and stored reward documents. Each test
 * sets the static point total through open(), builds the activity and reads its views. The main
 * test first saves two reward documents and lays the list out so its rows exist. The tier test
 * reopens the screen once for each point value.
 */
package com.priteza.unlimited.tools;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.tools.rewards.RewardsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Points and Badges: the balance, the points left to the next status, the rewards list, the info dialog. */
public class RewardsTest extends AppTestBase {
    /**
     * The static total is set before setup() so the value is already in place when the activity's
     * lifecycle runs inside that call.
     */
    private RewardsActivity open(long points) {
        MainActivity.totalPoints = points;
        RewardsActivity activity = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(RewardsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBalanceNextStatusRewardsAndInfo() {
        // Both rewards cost 100 points; only their names and descriptions differ, and the rows are
        // told apart by those.
        for (String name : new String[]{"Bronze Badge", "Silver Badge"}) {
            Map<String, Object> reward = new HashMap<>();
            reward.put("imageurl", "file:///" + name + ".png");
            reward.put("name", name);
            reward.put("description", "about " + name);
            reward.put("points", 100L);
            save("rewards", name, reward);
        }
        // The tier cases below put Silver at 1000, so 250 points leaves 1000 - 250 = 750 expected.
        RewardsActivity activity = open(250);
        assertEquals("Points and Badges", activity.getTitle().toString());
        assertEquals("250", text(activity, R.id.tvPointsBalance));
        assertEquals("750 left until Silver Status", text(activity, R.id.tvFuturePoints));
        RecyclerView rv = activity.findViewById(R.id.rvRewards);
        assertEquals(View.VISIBLE, rv.getVisibility());
        // RecyclerView binds no view holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition returns null before this pass.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        assertEquals(2, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Silver Badge", ((TextView) row.findViewById(R.id.tvRewardName)).getText().toString());
        assertEquals("about Silver Badge", ((TextView) row.findViewById(R.id.tvRewardDescription)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_points);
        idle();
        // The info dialog is a framework AlertDialog, which is why ShadowAlertDialog can return
        // it.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rewards are coming this summer!", shadowOf(info).getTitle().toString());
        assertEquals("Got it", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void pointsLeftFollowTheTiersAndNeverFallBackToSilver() {
        // Worked thresholds: 999 is 1 short of Silver at 1000. 1000 reaches Silver and is 4000
        // short of Gold at 5000. 5000 and every larger value stay at "0 left until Gold Status"
        // and never count down to Silver again.
        Object[][] cases = {{999L, "1 left until Silver Status"}, {1000L, "4000 left until Gold Status"},
                {5000L, "0 left until Gold Status"}, {7000L, "0 left until Gold Status"},
                {12000L, "0 left until Gold Status"}};
        for (Object[] c : cases) {
            // Each case builds a fresh activity, and the point value goes into the failure message
            // so a failing case names itself.
            assertEquals("points " + c[0], c[1], text(open((Long) c[0]), R.id.tvFuturePoints));
        }
    }
}
