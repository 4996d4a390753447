// Stand-in for androidx.core's NotificationCompat.InboxStyle: the lines that
// NotificationBuilderCompat.build puts into a real Notification.InboxStyle.
package unnamed;

import java.util.ArrayList;

public final class InboxStyleCompat {
    public final ArrayList<CharSequence> texts = new ArrayList<>();

    /** The int is a compiled class number and selects nothing. */
    public InboxStyleCompat(int classNumber) {
    }
}
