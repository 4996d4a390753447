// Stand-in for WorkManager's SystemJobService (not served by the registries reached here): just
// the log tag that MedReminderHelper.getStopReason reads.
package androidx.work.impl.background.systemjob;

public final class SystemJobService {
    public static final String a0 = "SystemJobService";
}
