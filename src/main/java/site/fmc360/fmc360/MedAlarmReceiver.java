/*
 * Receives medicine reminder broadcasts: alarm firings, the Later, Taken and Stop actions, and
 * system boot or package-replaced events. For a firing, it finds the group in the stored "groups"
 * JSON array whose "id" equals the intent's id and shows its notification through
 * MedReminderHelper. It re-arms all reminders when the step is 2 or more. The three actions pass
 * their extras, with the same defaults, to handleMedAction, and the system events re-arm every
 * reminder.
 */
package site.fmc360.fmc360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MedReminderHelper;

public final class MedAlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored.
        if (action == null) return;
        switch (action) {
            case "site.fmc360.MED_FIRE": {
                int firingGroupId = intent.getIntExtra("id", 0);
                JSONArray scheduled;
                try {
                    SharedPreferences prefs = ctx.getSharedPreferences("fmc_med_alarm", Context.MODE_PRIVATE);
                    String raw = prefs.getString("groups", "[]");
                    scheduled = new JSONArray(raw);
                } catch (Exception ignored) {
                    scheduled = new JSONArray();
                }
                JSONObject group = null;
                try {
                    for (int idx = 0; idx < scheduled.length(); idx++) {
                        // optInt returns 0 for a missing or non-numeric "id", so a group without
                        // one matches an intent that had no "id" extra, since that extra also
                        // defaults to 0.
                        if (scheduled.getJSONObject(idx).optInt("id") == firingGroupId) {
                            group = scheduled.getJSONObject(idx);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // getJSONObject throws when an element is not an object; the checked exception
                    // is rethrown unchecked, so onReceive fails.
                    throw MedAlarmReceiver.<RuntimeException>sneakyThrow(e);
                }
                if (group == null) return;
                // A missing step defaults to 2, which also enables the re-arm below.
                int fireStep = intent.getIntExtra("step", 2);
                long dose = intent.getLongExtra("dose", 0L);
                try {
                    MedReminderHelper.showMedNotification(ctx, group, fireStep, dose);
                } catch (JSONException e) {
                    throw MedAlarmReceiver.<RuntimeException>sneakyThrow(e);
                }
                // Only steps of 2 or more re-arm every reminder; with step 1 nothing is
                // rescheduled here.
                if (fireStep >= 2) MedReminderHelper.scheduleAll(ctx);
                break;
            }
            case "site.fmc360.MED_LATER":
                MedReminderHelper.handleMedAction(ctx, action, intent.getIntExtra("id", 0),
                        intent.getIntExtra("step", 2), intent.getLongExtra("dose", 0L));
                break;
            case "site.fmc360.MED_TAKEN":
                MedReminderHelper.handleMedAction(ctx, action, intent.getIntExtra("id", 0),
                        intent.getIntExtra("step", 2), intent.getLongExtra("dose", 0L));
                break;
            case "site.fmc360.MED_STOP":
                MedReminderHelper.handleMedAction(ctx, action, intent.getIntExtra("id", 0),
                        intent.getIntExtra("step", 2), intent.getLongExtra("dose", 0L));
                break;
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.MY_PACKAGE_REPLACED":
            case "android.intent.action.QUICKBOOT_POWERON":
                MedReminderHelper.scheduleAll(ctx);
                break;
            default:
                break;
        }
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
