/*
 * Robolectric tests of the medicine reminder flow through MainActivity. They cover the medalarm
 * channel's schedule call, the MED_FIRE, MED_LATER, MED_TAKEN and MED_STOP broadcasts to
 * MedAlarmReceiver, the overlay buttons, boot rescheduling and request codes. Each test stores one
 * group, id 7, in the fmc_med_alarm preferences, with its dose time worked out in Asia/Dhaka time.
 * Armed alarms, keyed by request code, are compared with steps(), which keeps only the step times
 * still ahead. Group 7's step alarms appear under codes 70 to 73, and taken_7 holds the dose time
 * last recorded as taken.
 */
package site.fmc360.fmc360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import site.fmc360.shop.R;
import unnamed.MedReminderHelper;
import unnamed.OverlayHelper;

@RunWith(RobolectricTestRunner.class)
public class MedReminderTest {
    private static final long MINUTE = 60000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void launch() {
        activity = Dart.launch();
        prefs = activity.getSharedPreferences("fmc_med_alarm", Context.MODE_PRIVATE);
        // The overlay root is a static field that outlives each test, so it is cleared first.
        OverlayHelper.overlayView = null;
    }

    /** The dose time, in whole minutes, that lies minutesAhead from now. */
    private static long doseIn(int minutesAhead) {
        // Dhaka time is used, as in groups(), so the hour and minute written to the JSON name this
        // same instant.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dhaka"));
        cal.setTimeInMillis(System.currentTimeMillis() + minutesAhead * MINUTE);
        // Seconds and milliseconds are cleared because groups store only hour and minute; with now
        // at 10:17:42, doseIn(2) gives 10:19:00, only 78 seconds ahead.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Builds a one-group JSON array for group 7 at the dose's Dhaka hour and minute, with a fixed
     * display time and two medicine lines, one of them without a sub text.
     */
    private static String groups(long dose) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dhaka"));
        cal.setTimeInMillis(dose);
        return "[{\"id\":7,\"hour\":" + cal.get(Calendar.HOUR_OF_DAY) + ",\"minute\":" + cal.get(Calendar.MINUTE)
                + ",\"time\":\"08:00\",\"lines\":[{\"name\":\"Napa\",\"sub\":\"1 tab\"},{\"name\":\"Seclo\"}]}]";
    }

    /** Armed alarms by request code, and their times. */
    private TreeMap<Integer, Long> alarms() {
        // Keyed by request code, so the map both counts alarms and shows which step each one is
        // for.
        TreeMap<Integer, Long> armed = new TreeMap<>();
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            armed.put(shadowOf(alarm.operation).getRequestCode(), alarm.getTriggerAtMs());
        }
        return armed;
    }

    /**
     * Expected alarms: for steps 0 to 2, the dose minus that step's offset in minutes, kept only
     * if still ahead of now, under request code 70 + step.
     */
    private TreeMap<Integer, Long> steps(long dose) {
        TreeMap<Integer, Long> expected = new TreeMap<>();
        for (int step = 0; step < 3; step++) {
            long at = dose - MedReminderHelper.reminderOffsetsMinutes[step] * MINUTE;
            if (at > System.currentTimeMillis()) expected.put(70 + step, at);
        }
        return expected;
    }

    /**
     * Sends an explicit broadcast to MedAlarmReceiver with group 7, the step and the dose time. It
     * then idles the looper so the receiver has finished.
     */
    private void broadcast(String action, int step, long dose) {
        activity.sendBroadcast(new Intent(activity, MedAlarmReceiver.class).setAction(action)
                .putExtra("id", 7).putExtra("step", step).putExtra("dose", dose));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // The reminder notification is posted under the group id, 7; null means none is shown.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
    }

    /**
     * Depth-first search of a view tree for the first Button whose text equals text exactly, or
     * null.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void scheduleStoresTheGroupsAndArmsTheirReminders() {
        // A dose two hours ahead leaves all three step times in the future, so three alarms are
        // armed.
        long dose = doseIn(120);
        assertEquals(Boolean.TRUE, Dart.call(activity, "fmc360/medalarm", "schedule", "groups", groups(dose)));
        assertEquals(groups(dose), prefs.getString("groups", null));
        assertEquals(steps(dose), alarms());
        assertEquals(3, alarms().size());

        // A JSON object instead of an array is refused with false and leaves the stored groups
        // unchanged.
        assertEquals(Boolean.FALSE, Dart.call(activity, "fmc360/medalarm", "schedule", "groups", "{}"));
        assertEquals(groups(dose), prefs.getString("groups", null));
        // Without a groups argument, schedule still answers true and stores an empty array.
        assertEquals(Boolean.TRUE, Dart.call(activity, "fmc360/medalarm", "schedule"));
        assertEquals("[]", prefs.getString("groups", null));
        // An unknown method name gets a notImplemented reply.
        assertEquals(Dart.NOT_IMPLEMENTED, Dart.call(activity, "fmc360/medalarm", "nope"));
    }

    @Test
    public void scheduleAllSkipsPassedStepsAndMovesATakenDoseToTheNextDay() throws Exception {
        // In the last minutes of a Dhaka (UTC+6) day no later dose is left today: wait for the new day.
        long dhaka = 6 * 60 * MINUTE;
        // Waits while adding two minutes would cross midnight in Dhaka. Dividing the shifted epoch
        // time by DAY gives the local day number, so at 23:59 local the loop sleeps until 00:00.
        while ((System.currentTimeMillis() + dhaka + 2 * MINUTE) / DAY != (System.currentTimeMillis() + dhaka) / DAY) {
            Thread.sleep(1000);
        }
        // For a dose this close, only one of the three step times is still ahead, so exactly one
        // alarm is expected.
        long dose = doseIn(2);
        prefs.edit().putString("groups", groups(dose)).apply();
        MedReminderHelper.scheduleAll(activity);
        assertEquals(steps(dose), alarms());
        assertEquals(1, alarms().size());

        // Recording today's dose as taken must move all steps to the same time tomorrow.
        prefs.edit().putLong("taken_7", dose).apply();
        MedReminderHelper.scheduleAll(activity);
        assertEquals(steps(dose + DAY), alarms());

        // A dose five minutes past and not taken is also scheduled for the next day.
        long passed = doseIn(-5);
        prefs.edit().putString("groups", groups(passed)).apply();
        MedReminderHelper.scheduleAll(activity);
        assertEquals(steps(passed + DAY), alarms());

        // Taken from a reminder for tomorrow's dose (one just after midnight, taken the evening before).
        broadcast("site.fmc360.MED_TAKEN", 0, passed + DAY);
        // Taking tomorrow's dose pushes the schedule a further day ahead, to the passed time plus
        // two days.
        assertEquals(steps(passed + 2 * DAY), alarms());
    }

    @Test
    public void fireShowsTheNotificationAndOverlay() throws Exception {
        // Overlay permission is granted, so firing also adds the overlay.
        ShadowSettings.setCanDrawOverlays(true);
        long dose = doseIn(120);
        prefs.edit().putString("groups", groups(dose)).apply();
        broadcast("site.fmc360.MED_FIRE", 0, dose);

        Notification n = notification();
        assertEquals("meds", n.getChannelId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("meds"));
        // Strips the array brackets to get the single group object that the title is built from.
        JSONObject group = new JSONObject(groups(dose).substring(1, groups(dose).length() - 1));
        assertEquals(MedReminderHelper.buildReminderText(group, 0), n.extras.getCharSequence(Notification.EXTRA_TITLE));
        // The summary joins line names with a comma and space; the expanded lines add the sub text
        // after a separator only when a line has one.
        assertEquals("Napa, Seclo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new CharSequence[] {"Napa \u2014 1 tab", "Seclo"},
                n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // Icon, colour, reminder category and auto-cancel are checked as fixed for every reminder.
        assertEquals(R.drawable.ic_stat_fmc, n.getSmallIcon().getResId());
        assertEquals(0xFF0B6E5F, n.color);
        assertEquals(Notification.CATEGORY_REMINDER, n.category);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The content intent carries open=meds, which the launchTarget call later returns.
        assertEquals("meds", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open"));
        // Step 0 offers three actions, and no alarm is armed, because this test never scheduled
        // one.
        assertEquals(3, n.actions.length);
        assertNotNull(OverlayHelper.overlayView);
        assertTrue(alarms().isEmpty());

        // Firing the follow-up step 3 re-arms the group's step alarms, and its notification has
        // two actions, Close second.
        broadcast("site.fmc360.MED_FIRE", 3, dose);
        assertEquals(2, notification().actions.length);
        assertEquals("Close", notification().actions[1].title.toString());
        assertEquals(steps(dose), alarms());
    }

    @Test
    public void fireForAGroupNoLongerStoredShowsNothing() {
        // No groups are stored in this test, so firing for group 7 must post nothing and arm
        // nothing.
        broadcast("site.fmc360.MED_FIRE", 2, doseIn(0));
        assertNull(notification());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void laterArmsTheFollowUpAndTakenOrStopMovesTheGroupOn() {
        // A dose one minute past, so every re-armed step falls on the next day.
        long dose = doseIn(-1);
        prefs.edit().putString("groups", groups(dose)).apply();
        // Both Taken and Stop on the follow-up step must end the reminder the same way.
        for (String action : new String[] {"site.fmc360.MED_TAKEN", "site.fmc360.MED_STOP"}) {
            ShadowSettings.setCanDrawOverlays(true);
            broadcast("site.fmc360.MED_FIRE", 2, dose);
            // Later must clear the notification and the overlay and arm the follow-up, request
            // code 73.
            broadcast("site.fmc360.MED_LATER", 2, dose);
            assertNull(notification());
            assertNull(OverlayHelper.overlayView);
            long followUp = alarms().get(73) - System.currentTimeMillis();
            // The 14 to 15 minute window allows for the time elapsed since the alarm was armed.
            assertTrue(followUp > 14 * MINUTE && followUp <= 15 * MINUTE);
            String laterToast = ShadowToast.getTextOfLatestToast();
            // Later must not record the dose as taken; 0 is the default for an absent key.
            assertEquals(0L, prefs.getLong("taken_7", 0L));

            // Acting on step 3 records the dose in taken_7, moves all steps a day ahead and shows
            // a toast that differs from the Later one.
            broadcast(action, 3, dose);
            assertEquals(dose, prefs.getLong("taken_7", 0L));
            assertEquals(steps(dose + DAY), alarms());
            assertTrue(!laterToast.equals(ShadowToast.getTextOfLatestToast()));
            // The taken mark is removed, so the next round starts from not taken.
            prefs.edit().remove("taken_7").apply();
        }
        // The final toast, shown after Stop, is checked only by its first character.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u09a0"));
    }

    @Test
    public void overlayCloseAsksAgainThenStopsOnTheFollowUp() {
        ShadowSettings.setCanDrawOverlays(true);
        long dose = doseIn(120);
        prefs.edit().putString("groups", groups(dose)).apply();
        broadcast("site.fmc360.MED_FIRE", 0, dose);
        // Close on step 0 hides its own row without sending anything.
        Button close = button(OverlayHelper.overlayView, "Close");
        close.performClick();
        assertEquals(View.GONE, ((View) close.getParent()).getVisibility());
        Button yes = button(OverlayHelper.overlayView, "\u09b9\u09cd\u09af\u09be\u0981, \u099c\u09be\u09a8\u09be\u09a8");
        // The follow-up button sits two levels down in the now visible follow-up row.
        assertEquals(View.VISIBLE, ((View) yes.getParent().getParent()).getVisibility());
        // Pressing it closes the overlay without recording the dose as taken.
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(OverlayHelper.overlayView);
        assertEquals(0L, prefs.getLong("taken_7", 0L));

        broadcast("site.fmc360.MED_FIRE", 3, dose);
        // On step 3 Close stops at once: the overlay goes and the dose is recorded as taken.
        button(OverlayHelper.overlayView, "Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(OverlayHelper.overlayView);
        assertEquals(dose, prefs.getLong("taken_7", 0L));
    }

    @Test
    public void bootReschedulesEveryGroup() {
        long dose = doseIn(120);
        prefs.edit().putString("groups", groups(dose)).apply();
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON"}) {
            // Cancels the three step alarms before each broadcast, so only the receiver's
            // rescheduling can arm them again.
            for (int step = 0; step < 3; step++) MedReminderHelper.cancelAlarm(activity, 7, step);
            // Each of the three start-up actions must restore all three alarms from the stored
            // groups.
            activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // The action is the assertion message, so a failure names the broadcast that did not
            // reschedule.
            assertEquals(action, steps(dose), alarms());
        }
    }

    @Test
    public void aReminderTapOpensTheAppWithTheMedsTarget() {
        long dose = doseIn(120);
        prefs.edit().putString("groups", groups(dose)).apply();
        broadcast("site.fmc360.MED_FIRE", 0, dose);
        // Launches a new activity from the notification's saved content intent, as a tap would.
        MainActivity opened = Dart.launch(shadowOf(notification().contentIntent).getSavedIntent());
        // launchTarget must answer the open extra carried by the launching intent.
        assertEquals("meds", Dart.call(opened, "fmc360/medalarm", "launchTarget"));
    }

    @Test
    public void reminderTextsFollowTheStep() throws Exception {
        // A group holding only a time field is enough to build the text for every step.
        JSONObject group = new JSONObject().put("time", "08:00");
        // Each step's text is checked by a prefix, a fragment or a suffix, and every step includes
        // the group's time.
        assertTrue(MedReminderHelper.buildReminderText(group, 0).startsWith("\u23f0 \u09e9\u09e6"));
        assertTrue(MedReminderHelper.buildReminderText(group, 0).contains("(08:00)"));
        assertTrue(MedReminderHelper.buildReminderText(group, 1).contains("\u09e7\u09eb \u09ae\u09bf\u09a8\u09bf\u099f \u2014 08:00-"));
        assertTrue(MedReminderHelper.buildReminderText(group, 2).startsWith("\ud83d\udc8a \u098f\u0996\u09a8"));
        assertTrue(MedReminderHelper.buildReminderText(group, 2).endsWith("\u00b7 08:00"));
        assertTrue(MedReminderHelper.buildReminderText(group, 3).endsWith("\u099b\u09bf\u09b2 08:00"));
    }

    @Test
    public void requestCodesKeepAlarmsAndActionsApart() {
        // The step alarm for group 7, step 2 uses request code 72. Each action adds (index + 1) *
        // 1,000,000 to that, so the action intents and the alarm for the same group and step have
        // different codes.
        assertEquals(72, shadowOf(MedReminderHelper.alarmIntent(activity, 7, 2, 0L)).getRequestCode());
        String[] actions = {"site.fmc360.MED_TAKEN", "site.fmc360.MED_LATER", "site.fmc360.MED_STOP"};
        for (int i = 0; i < actions.length; i++) {
            assertEquals((i + 1) * 1000000 + 72,
                    shadowOf(MedReminderHelper.actionIntent(activity, actions[i], 7, 2, 0L)).getRequestCode());
        }
    }
}
