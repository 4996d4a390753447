// Stand-in for the home_widget plugin's launch intent: an immutable PendingIntent that opens the
// app's launcher activity.
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class WidgetIntents {
    public static PendingIntent launchPendingIntent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
