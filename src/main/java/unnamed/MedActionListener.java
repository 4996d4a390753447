/*
 * Click handler that works from a step, two views and a dose identity, all fixed at construction.
 * On early steps it only changes which row is visible. From step 3 on it sends a stop action
 * through OverlayHelper.send, using the same group id, step and dose time.
 */
package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The overlay's Close button. On steps 0-2 it swaps the first row for the follow-up question; on
 * the follow-up step 3, which can't be postponed again, it stops the reminder at once.
 */
public final class MedActionListener implements View.OnClickListener {
    private final int step;
    private final View takenRow;
    private final View followUp;
    private final Context context;
    private final int gid;
    private final long doseTime;

    public MedActionListener(int step, View takenRow, View followUp, Context context, int gid, long doseTime) {
        this.step = step;
        this.takenRow = takenRow;
        this.followUp = followUp;
        this.context = context;
        this.gid = gid;
        this.doseTime = doseTime;
    }

    @Override
    public void onClick(View v) {
        // The check is >= 3, so any step past 3 also stops instead of showing the follow-up row
        // again.
        if (step >= 3) {
            OverlayHelper.send(context, "site.fmc360.MED_STOP", gid, step, doseTime);
            return;
        }
        // Only visibility changes in this branch; no intent is sent.
        takenRow.setVisibility(View.GONE);
        followUp.setVisibility(View.VISIBLE);
    }
}
