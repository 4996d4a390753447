// Stand-in for androidx.core's NotificationCompat.InboxStyle: the lines that
// NotificationBuilderCompat.build puts into a real Notification.InboxStyle.
package unnamed;

import java.util.ArrayList;

public final class InboxStyleCompat {
    public final ArrayList<CharSequence> texts = new ArrayList<>();
}
