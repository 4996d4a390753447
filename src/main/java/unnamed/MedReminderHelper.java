/*
 * Schedules daily medicine reminders, shows each one as a notification and, when overlay
 * permission is granted, as a full-screen card, and handles the button the user presses. Dose
 * groups are JSON objects kept under "groups" in the private preferences "fmc_med_alarm".
 * scheduleAll turns each group's hour and minute into its next dose time and arms up to three
 * alarms at 30, 15 and 0 minutes before it. Each alarm is a broadcast PendingIntent to
 * MedAlarmReceiver, keyed by group id and step. handleMedAction clears the notification and the
 * overlay, records the dose under "taken_<id>" and calls scheduleAll again;
 * OverlayHelper.overlayView is the state the two share. The rest are home-widget alarm helpers and
 * thin wrappers over newer platform APIs.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import site.fmc360.fmc360.MedAlarmReceiver;
import site.fmc360.shop.R;

/**
 * The class is abstract and has only static members, so callers use it without an instance.
 */
public abstract class MedReminderHelper {
    // Minutes before the dose time at which each reminder step fires
    public static final int[] reminderOffsetsMinutes = {30, 15, 0};

    /**
     * The groups come from the "groups" string, which defaults to "[]". Any parse failure is
     * caught and gives an empty array, so scheduleAll then loops over nothing instead of failing.
     * Going by the fields read in this class, each element is an object with id, hour, minute,
     * time and lines.
     */
    public static JSONArray loadGroups(Context context) {
        try {
            String raw = context.getSharedPreferences("fmc_med_alarm", Context.MODE_PRIVATE)
                    .getString("groups", "[]");
            return new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * The date comes from the current day in a fixed zone, and each group's dose time is pushed
     * forward past a dose already taken. Alarms are armed only for the steps still in the future.
     * The snooze step 3 is not touched here.
     */
    public static void scheduleAll(Context context) {
        try {
            JSONArray groups = loadGroups(context);
            long now = System.currentTimeMillis();
            for (int gi = 0; gi < groups.length(); gi++) {
                JSONObject g = groups.getJSONObject(gi);

                // The fixed "Asia/Dhaka" zone means hour and minute are read as wall-clock time in
                // that zone, whatever the device's own zone is. getInstance starts from the
                // current instant, so only the date part survives the sets below.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dhaka"));
                cal.set(Calendar.HOUR_OF_DAY, g.optInt("hour"));
                cal.set(Calendar.MINUTE, g.optInt("minute"));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                SharedPreferences prefs = context.getSharedPreferences("fmc_med_alarm", Context.MODE_PRIVATE);
                // When no dose has been recorded yet, this reads 0L, which never equals a real
                // dose time, so only the one-second rule can move the date.
                long lastTakenDose = prefs.getLong("taken_" + g.optInt("id"), 0L);
                // Moves the dose to tomorrow when today's time passed more than a second ago, or
                // when it equals the dose already marked taken for this group. The equality only
                // matches because handleMedAction stores the exact doseTime built here, with
                // seconds and millis zeroed. Example: a dose at 08:00 taken at 07:50 stores
                // today's 08:00, so the next run schedules tomorrow's 08:00. A dose just after
                // midnight taken the evening before stores tomorrow's time, so the moved dose is
                // checked once more and then goes on to the day after.
                boolean alreadyToday = cal.getTimeInMillis() <= System.currentTimeMillis() - 1000L
                        || cal.getTimeInMillis() == lastTakenDose;
                if (alreadyToday) cal.add(Calendar.DAY_OF_YEAR, 1);
                if (cal.getTimeInMillis() == lastTakenDose) cal.add(Calendar.DAY_OF_YEAR, 1);

                long doseTime = cal.getTimeInMillis();

                // Example for a dose at 08:00 when now is 07:40: step 0 would fire at 07:30, which
                // is past, so it is cancelled; step 1 at 07:45 and step 2 at 08:00 are armed. A
                // dose moved to tomorrow gets all three steps.
                for (int step = 0; step < 3; step++) {
                    long fireAt = doseTime - reminderOffsetsMinutes[step] * 60000L;
                    // Cancelling the past steps removes any alarm an earlier run left for the same
                    // group and step, so an old reminder does not fire late.
                    if (fireAt > now) {
                        scheduleAlarm(context, g.optInt("id"), step, fireAt, doseTime);
                    } else {
                        cancelAlarm(context, g.optInt("id"), step);
                    }
                }
            }
        } catch (Throwable t) {
            // The original Throwable is rethrown unchanged, so a JSONException from a non-object
            // element reaches the caller as-is without being declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Below API 31, or when exact alarms are permitted, the alarm fires at the exact time even in
     * Doze. Without that permission, the inexact setAndAllowWhileIdle call lets the system fire it
     * later. Both use RTC_WAKEUP, so the time is wall-clock and the alarm wakes the device.
     */
    public static void scheduleAlarm(Context context, int gid, int step, long fireAtMillis, long doseTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same gid and step give the same PendingIntent, and FLAG_UPDATE_CURRENT rewrites its
        // extras. A new call therefore replaces the earlier alarm for that slot instead of adding
        // a second one.
        PendingIntent pi = alarmIntent(context, gid, step, doseTime);
        boolean canSchedule = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            canSchedule = false;
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMillis, pi);
        }
        if (canSchedule) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMillis, pi);
        }
    }

    public static void cancelAlarm(Context context, int gid, int step) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The 0L dose does not matter here: PendingIntent matching ignores extras, so the action,
        // component and request code alone find the intent that scheduleAlarm armed.
        PendingIntent pi = alarmIntent(context, gid, step, 0L);
        am.cancel(pi);
    }

    public static PendingIntent alarmIntent(Context context, int gid, int step, long doseTime) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent intent = new Intent(context, MedAlarmReceiver.class)
                .setAction("site.fmc360.MED_FIRE")
                .putExtra("id", gid)
                .putExtra("step", step)
                .putExtra("dose", doseTime);
        // The request code is gid*10+step, for example 72 for group 7, step 2. Codes stay apart
        // only while step is 0 to 9; steps 0 to 3 are used in this class.
        return PendingIntent.getBroadcast(context, gid * 10 + step, intent, flags);
    }

    public static boolean isUnisocChip() {
        // The hardware string is lowercased with Locale.ROOT, so the substring checks do not
        // depend on the device language.
        String hardware = Build.HARDWARE;
        // && binds tighter than ||. The result is true for a Spreadtrum SoC on API 31+
        // (SOC_MANUFACTURER does not exist earlier), or for hardware containing "ums", or for an
        // Itel device whose hardware contains "sp".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && "Spreadtrum".equalsIgnoreCase(Build.SOC_MANUFACTURER)
                || (StringChecks.contains(hardware.toLowerCase(Locale.ROOT), "ums", false)
                || (isManufacturerOrBrand("Itel")
                && StringChecks.contains(hardware.toLowerCase(Locale.ROOT), "sp", false)))) {
            return true;
        }
        return false;
    }

    /**
     * True when either the manufacturer or the brand field equals the name, ignoring case.
     */
    public static boolean isManufacturerOrBrand(String name) {
        return Build.MANUFACTURER.equalsIgnoreCase(name) || Build.BRAND.equalsIgnoreCase(name);
    }

    /**
     * Posts the reminder notification with id gid and then, when overlays are allowed, replaces
     * any shown overlay with a new card. Every button in both places sends doseTime back, so
     * handleMedAction can record exactly the dose this reminder was for.
     */
    public static void showMedNotification(Context context, JSONObject group, int stepIdx, long doseTime) throws JSONException {
        int gid = group.optInt("id");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "meds";
        // The channel is created only while it is missing, so later calls leave its existing
        // settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(channelId) == null) {
            ChannelApiCompat.prepare();
            NotificationChannel ch = new NotificationChannel(
                    channelId,
                    "\u0993\u09b7\u09c1\u09a7\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("\u0986\u09aa\u09a8\u09be\u09b0 \u0993\u09b7\u09c1\u09a7 \u0996\u09be\u0993\u09af\u09bc\u09be\u09b0 \u09b8\u09ae\u09af\u09bc \u09ae\u09a8\u09c7 \u0995\u09b0\u09bf\u09af\u09bc\u09c7 \u09a6\u09c7\u09af\u09bc");
            nm.createNotificationChannel(ch);
        }

        JSONArray lines = group.optJSONArray("lines");
        if (lines == null) lines = new JSONArray();

        PendingIntent contentPi = null;
        // The launch intent is null when the package has no launcher activity; the notification
        // then has no tap action. Request code gid keeps one content intent per group, and the
        // "open" extra is set to "meds".
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            contentPi = PendingIntent.getActivity(context, gid, launch.putExtra("open", "meds"), flags);
        }

        InboxStyleCompat inb = new InboxStyleCompat();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String row = line.optString("name");
            // Each inbox row is the line's name, with " — " and its sub text added only when the
            // sub text is not empty.
            if (line.optString("sub").length() > 0) row = row + StringHelper.plus(" \u2014 ", line.optString("sub"));
            inb.texts.add(NotificationBuilderCompat.limitCharSequenceLength(row));
        }

        // The collapsed text joins, with ", ", the strings that ArrayElementMapper gives for each
        // index from 0 up to the number of lines.
        String summary = CollectionHelper.joinToString(RangeHelper.until(0, lines.length()), ", ", null, null,
                new ArrayElementMapper(lines));

        NotificationBuilderCompat b = new NotificationBuilderCompat(context, channelId);
        b.notification.icon = R.drawable.ic_stat_fmc;
        b.color = Color.parseColor("#0B6E5F");
        b.contentTitle = NotificationBuilderCompat.limitCharSequenceLength(buildReminderText(group, stepIdx));
        b.contentText = NotificationBuilderCompat.limitCharSequenceLength(summary);
        b.setStyle(inb);
        b.priority = Notification.PRIORITY_HIGH;
        b.category = Notification.CATEGORY_REMINDER;
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        b.contentIntent = contentPi;

        // Step 3 is the follow-up that a snooze arms at the last step. It gets only the taken
        // button and a Close button that sends MED_STOP, so no further snooze is offered.
        b.addAction(0, actionIntent(context, "site.fmc360.MED_TAKEN", gid, stepIdx, doseTime),
                "\u2713 \u0996\u09c7\u09af\u09bc\u09c7\u099b\u09bf");
        if (stepIdx < 3) {
            b.addAction(0, actionIntent(context, "site.fmc360.MED_LATER", gid, stepIdx, doseTime),
                    "\u09e7\u09eb \u09ae\u09bf\u09a8\u09bf\u099f \u09aa\u09b0\u09c7");
            b.addAction(0, actionIntent(context, "site.fmc360.MED_STOP", gid, stepIdx, doseTime), "\u0986\u09b0 \u09a8\u09be");
        } else {
            b.addAction(0, actionIntent(context, "site.fmc360.MED_STOP", gid, stepIdx, doseTime), "Close");
        }

        try {
            // Using gid as the id means a newer reminder for the same group replaces the older
            // one, and handleMedAction cancels it by the same id. A SecurityException from notify
            // is swallowed, so the overlay is still tried.
            nm.notify(gid, b.build());
        } catch (SecurityException ignored) {
        }

        if (Settings.canDrawOverlays(context)) {
            Context appCtx = context.getApplicationContext();
            // Remove any overlay that is still on screen
            FrameLayout shown = OverlayHelper.overlayView;
            // A failed removeView is ignored, and the reference is cleared either way, so a stale
            // view is never removed twice.
            if (shown != null) {
                try {
                    ((WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE)).removeView(shown);
                } catch (Exception ignored) {
                }
                OverlayHelper.overlayView = null;
            }

            WindowManager wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
            final int C_DARK = Color.parseColor("#10231E");
            final int C_MUTED = Color.parseColor("#6B7F77");
            final int C_PRIMARY = Color.parseColor("#0B6E5F");

            // The bounds check keeps step 3 away from the three-entry array; it gets offset 0.
            // Example: step 2 or step 3 makes isDueNow true and the title uses the primary colour,
            // while steps 0 and 1 use the amber colour.
            int offset = stepIdx >= 0 && stepIdx < reminderOffsetsMinutes.length ? reminderOffsetsMinutes[stepIdx] : 0;
            final boolean isDueNow = (offset == 0);

            LinearLayout card = new LinearLayout(appCtx);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(
                    OverlayHelper.dp(appCtx, 20), OverlayHelper.dp(appCtx, 18),
                    OverlayHelper.dp(appCtx, 20), OverlayHelper.dp(appCtx, 16));

            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(Color.WHITE);
            cardBg.setCornerRadius(OverlayHelper.dp(appCtx, 22));
            card.setBackground(cardBg);
            card.setElevation(OverlayHelper.dp(appCtx, 12));

            TextView tv = new TextView(appCtx);
            tv.setText(buildReminderText(group, stepIdx));
            tv.setTextColor(isDueNow ? C_PRIMARY : Color.parseColor("#B45309"));
            tv.setTextSize(15);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(tv);

            JSONArray ovLines = group.optJSONArray("lines");
            if (ovLines == null) ovLines = new JSONArray();
            for (int i = 0; i < ovLines.length(); i++) {
                JSONObject l = ovLines.getJSONObject(i);
                TextView ln = new TextView(appCtx);
                ln.setText(l.optString("name"));
                ln.setTextColor(C_DARK);
                ln.setTextSize(17);
                ln.setTypeface(Typeface.DEFAULT_BOLD);
                // The first medicine line gets 12dp of top padding to set it off from the title;
                // the lines after it get 9dp.
                ln.setPadding(0, OverlayHelper.dp(appCtx, i == 0 ? 12 : 9), 0, 0);
                card.addView(ln);
                if (l.optString("sub").length() > 0) {
                    TextView sn = new TextView(appCtx);
                    sn.setText(l.optString("sub"));
                    sn.setTextColor(C_MUTED);
                    sn.setTextSize(14);
                    card.addView(sn);
                }
            }

            LinearLayout takenRow = new LinearLayout(appCtx);
            takenRow.setOrientation(LinearLayout.HORIZONTAL);
            takenRow.setPadding(0, OverlayHelper.dp(appCtx, 16), 0, 0);

            // The follow-up question row starts hidden. It is handed, with takenRow, to the Close
            // button's listener below, which holds references to both.
            LinearLayout followUp = new LinearLayout(appCtx);
            followUp.setOrientation(LinearLayout.VERTICAL);
            followUp.setVisibility(View.GONE);
            followUp.setPadding(0, OverlayHelper.dp(appCtx, 16), 0, 0);

            // The taken button sends MED_TAKEN through OverlayHelper.actionButton with the same
            // gid, step and doseTime as the notification action.
            Button takenBtn = OverlayHelper.actionButton(appCtx, C_PRIMARY, gid, stepIdx, doseTime,
                    "\u2713 \u0996\u09c7\u09af\u09bc\u09c7\u099b\u09bf", true, "site.fmc360.MED_TAKEN");
            LinearLayout.LayoutParams takenBtnLp = new LinearLayout.LayoutParams(0, OverlayHelper.dp(appCtx, 48), 1f);
            takenBtnLp.setMarginEnd(OverlayHelper.dp(appCtx, 5));
            takenRow.addView(takenBtn, takenBtnLp);

            Button closeBtn = new Button(appCtx);
            closeBtn.setText("Close");
            closeBtn.setAllCaps(false);
            closeBtn.setTextSize(15);
            closeBtn.setTypeface(Typeface.DEFAULT_BOLD);
            closeBtn.setTextColor(C_PRIMARY);
            closeBtn.setStateListAnimator(null);
            GradientDrawable closeBg = new GradientDrawable();
            closeBg.setCornerRadius(OverlayHelper.dp(appCtx, 12));
            closeBg.setColor(Color.parseColor("#F1FBF7"));
            closeBg.setStroke(OverlayHelper.dp(appCtx, 1), Color.parseColor("#BFE3D6"));
            closeBtn.setBackground(closeBg);
            closeBtn.setMinHeight(OverlayHelper.dp(appCtx, 48));
            closeBtn.setMinimumHeight(OverlayHelper.dp(appCtx, 48));
            // The listener gets the step, both rows, the context, gid and doseTime. Its behaviour
            // lives in MedActionListener.
            closeBtn.setOnClickListener(new MedActionListener(stepIdx, takenRow, followUp, appCtx, gid, doseTime));
            LinearLayout.LayoutParams closeBtnLp = new LinearLayout.LayoutParams(0, OverlayHelper.dp(appCtx, 48), 1f);
            closeBtnLp.setMarginStart(OverlayHelper.dp(appCtx, 5));
            takenRow.addView(closeBtn, closeBtnLp);
            card.addView(takenRow);

            TextView q = new TextView(appCtx);
            q.setText("\u09e7\u09eb \u09ae\u09bf\u09a8\u09bf\u099f \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099c\u09be\u09a8\u09be\u09ac\u09cb?");
            q.setTextColor(C_DARK);
            q.setTextSize(15.5f);
            q.setTypeface(Typeface.DEFAULT_BOLD);
            q.setGravity(Gravity.CENTER);
            followUp.addView(q);

            LinearLayout twoBtnRow = new LinearLayout(appCtx);
            twoBtnRow.setOrientation(LinearLayout.HORIZONTAL);
            twoBtnRow.setPadding(0, OverlayHelper.dp(appCtx, 10), 0, 0);

            // In the follow-up row, the first button sends MED_LATER (snooze) and the second sends
            // MED_STOP.
            Button yesBtn = OverlayHelper.actionButton(appCtx, C_PRIMARY, gid, stepIdx, doseTime,
                    "\u09b9\u09cd\u09af\u09be\u0981, \u099c\u09be\u09a8\u09be\u09a8", true, "site.fmc360.MED_LATER");
            LinearLayout.LayoutParams yesLp = new LinearLayout.LayoutParams(0, OverlayHelper.dp(appCtx, 48), 1f);
            yesLp.setMarginEnd(OverlayHelper.dp(appCtx, 5));
            twoBtnRow.addView(yesBtn, yesLp);

            Button noBtn = OverlayHelper.actionButton(appCtx, C_PRIMARY, gid, stepIdx, doseTime, "\u09a8\u09be", false,
                    "site.fmc360.MED_STOP");
            LinearLayout.LayoutParams noLp = new LinearLayout.LayoutParams(0, OverlayHelper.dp(appCtx, 48), 1f);
            noLp.setMarginStart(OverlayHelper.dp(appCtx, 5));
            twoBtnRow.addView(noBtn, noLp);
            followUp.addView(twoBtnRow);

            card.addView(followUp);

            FrameLayout root = new FrameLayout(appCtx);
            // The root fills the screen with a translucent dark backdrop, and the card sits
            // centred with 24dp side margins.
            root.setBackgroundColor(Color.parseColor("#66000000"));
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            clp.leftMargin = clp.rightMargin = OverlayHelper.dp(appCtx, 24);
            root.addView(card, clp);

            // API 26 and later need TYPE_APPLICATION_OVERLAY for app overlays; earlier versions
            // use TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Only FLAG_LAYOUT_IN_SCREEN is set, with no not-focusable or not-touch-modal flag, so
            // the full-screen window takes the touches until it is removed.
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            try {
                // overlayView is set only after addView succeeds, so the removal code later never
                // tries to remove a view that was never attached.
                wm.addView(root, wlp);
                OverlayHelper.overlayView = root;
            } catch (Exception ignored) {
                OverlayHelper.overlayView = null;
            }
        }
    }

    /**
     * Like alarmIntent, but aimed at a button action, with a per-action offset added to the
     * request code. Example: MED_LATER for group 7, step 2 gives 2000000+72 = 2000072. Any action
     * other than MED_TAKEN or MED_LATER, MED_STOP included, uses 3000000. These codes stay clear
     * of the alarm codes while gid*10+step is below 1000000.
     */
    public static PendingIntent actionIntent(Context context, String action, int gid, int step, long doseTime) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Each action gets its own request-code range so the PendingIntents do not collide
        int base = action.equals("site.fmc360.MED_TAKEN") ? 1000000
                : action.equals("site.fmc360.MED_LATER") ? 2000000
                : 3000000;
        Intent intent = new Intent(context, MedAlarmReceiver.class)
                .setAction(action)
                .putExtra("id", gid)
                .putExtra("step", step)
                .putExtra("dose", doseTime);
        return PendingIntent.getBroadcast(context, gid * 10 + step + base, intent, flags);
    }

    /**
     * Handles a reminder button. The notification and any overlay are removed first. A snooze
     * returns early and records nothing. Taken and stop both record the dose and re-plan the
     * group.
     */
    public static void handleMedAction(Context context, String action, int gid, int step, long doseTime) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by gid, the same id that showMedNotification posts under.
        nm.cancel(gid);

        Context appCtx = context.getApplicationContext();
        FrameLayout shown = OverlayHelper.overlayView;
        if (shown != null) {
            try {
                ((WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE)).removeView(shown);
            } catch (Exception ignored) {
            }
            OverlayHelper.overlayView = null;
        }

        // Only a snooze at step 2 arms step 3, 900000 ms (15 minutes) from now, with the original
        // doseTime. At steps 0 and 1 only the toast is shown, so the user relies on the step
        // alarms scheduleAll already armed.
        if (action.equals("site.fmc360.MED_LATER")) {
            if (step == 2) scheduleAlarm(context, gid, 3, System.currentTimeMillis() + 900000L, doseTime);
            Toast.makeText(context.getApplicationContext(),
                    "\u09a0\u09bf\u0995 \u0986\u099b\u09c7 \u2014 \u09e7\u09eb \u09ae\u09bf\u09a8\u09bf\u099f \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099c\u09be\u09a8\u09be\u09ac\u09cb",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Marks this dose as handled so it is not scheduled again
        context.getSharedPreferences("fmc_med_alarm", Context.MODE_PRIVATE)
                .edit().putLong("taken_" + gid, doseTime).apply();

        // All four slots, snooze included, are cancelled before the re-plan. The write above must
        // come first: scheduleAll compares against "taken_<id>", and without it the same dose
        // would be armed again. Example: taking the 08:00 dose at 07:50 stores today's 08:00, so
        // scheduleAll arms tomorrow's steps.
        for (int s = 0; s <= 3; s++) cancelAlarm(context, gid, s);
        scheduleAll(context);

        // MED_TAKEN gets its own message; any other action that reaches this point, MED_STOP among
        // them, gets the second message.
        String msg = action.equals("site.fmc360.MED_TAKEN")
                ? "\u2713 \u0996\u09c7\u09af\u09bc\u09c7\u099b\u09c7\u09a8 \u2014 \u098f\u0987 \u09ac\u09c7\u09b2\u09be\u09af\u09bc \u0986\u09b0 \u09ae\u09a8\u09c7 \u0995\u09b0\u09be\u09ac\u09cb \u09a8\u09be"
                : "\u09a0\u09bf\u0995 \u0986\u099b\u09c7 \u2014 \u098f\u0987 \u09ac\u09c7\u09b2\u09be\u09af\u09bc \u0986\u09b0 \u099c\u09be\u09a8\u09be\u09ac\u09cb \u09a8\u09be";
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Steps 3 and up are checked first because the offsets array has only three entries. Below
     * that, step 0 matches offset 30, step 1 matches 15 and step 2 falls to default. A negative
     * step would throw ArrayIndexOutOfBoundsException.
     */
    public static String buildReminderText(JSONObject group, int stepIdx) {
        String time = group.optString("time");
        if (stepIdx >= 3) {
            return StringHelper.plus("\ud83d\udc8a \u0993\u09b7\u09c1\u09a7 \u0996\u09c7\u09af\u09bc\u09c7\u099b\u09c7\u09a8? \u09b8\u09ae\u09af\u09bc \u099b\u09bf\u09b2 ", time);
        }
        int offset = reminderOffsetsMinutes[stepIdx];
        switch (offset) {
            case 30:
                return TextHelper.concat("\u23f0 \u09e9\u09e6 \u09ae\u09bf\u09a8\u09bf\u099f \u09aa\u09b0\u09c7 (", time,
                        ") \u0993\u09b7\u09c1\u09a7 \u0996\u09be\u0993\u09af\u09bc\u09be\u09b0 \u09b8\u09ae\u09af\u09bc");
            case 15:
                return TextHelper.concat("\u23f0 \u0986\u09b0 \u09e7\u09eb \u09ae\u09bf\u09a8\u09bf\u099f \u2014 ", time,
                        "-\u098f \u0993\u09b7\u09c1\u09a7");
            default:
                return StringHelper.plus("\ud83d\udc8a \u098f\u0996\u09a8 \u0993\u09b7\u09c1\u09a7 \u0996\u09be\u0993\u09af\u09bc\u09be\u09b0 \u09b8\u09ae\u09af\u09bc \u00b7 ", time);
        }
    }

    /**
     * Only the first entry of scheduledUpdates is armed, read as a Number in epoch millis. The
     * method returns quietly when there is no AlarmManager or no PendingIntent.
     */
    public static void scheduleWidgetUpdate(Context context, String providerClassName, List scheduledUpdates) {
        Object service = context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManager = service instanceof AlarmManager ? (AlarmManager) service : null;
        if (alarmManager == null) return;

        long firstUpdate = ((Number) CollectionHelper.first(scheduledUpdates)).longValue();
        PendingIntent pendingIntent = widgetIntent(PendingIntent.FLAG_UPDATE_CURRENT, context, providerClassName);
        if (pendingIntent == null) return;

        // On API 31 and later, the exact alarm needs permission and otherwise falls back to an
        // inexact one; earlier versions always set it exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstUpdate, pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstUpdate, pendingIntent);
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstUpdate, pendingIntent);
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching intent exists, so there is nothing to cancel
     * then. The stored list is removed from preferences in both cases.
     */
    public static void cancelWidgetUpdates(Context context, String providerClassName) {
        Object service = context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManager = service instanceof AlarmManager ? (AlarmManager) service : null;
        if (alarmManager != null) {
            PendingIntent pendingIntent = widgetIntent(PendingIntent.FLAG_NO_CREATE, context, providerClassName);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
        prefs.edit().remove("scheduledUpdates.".concat(providerClassName)).apply();
    }

    /**
     * The data URI holds the provider class name, so intents for different providers stay distinct
     * even if their hashCode request codes collide, because the data takes part in intent
     * matching.
     */
    public static PendingIntent widgetIntent(int flags, Context context, String providerClassName) {
        Intent intent = new Intent(context.getApplicationContext(), HomeWidgetReceiver.class);
        intent.setAction("es.antonborri.home_widget.action.SCHEDULED_UPDATE");
        intent.setData(Uri.parse("homewidget://scheduled/" + providerClassName));
        intent.putExtra("providerClassName", providerClassName);

        return PendingIntent.getBroadcast(
                context.getApplicationContext(),
                providerClassName.hashCode(),
                intent,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Stores the update times as a JSON array of longs under "scheduledUpdates.<provider>", the
     * same key that cancelWidgetUpdates removes.
     */
    public static void saveScheduledUpdates(Context context, String providerClassName, List updates) {
        JSONArray jsonArray = new JSONArray();
        for (Number update : (List<Number>) updates) {
            jsonArray.put(update.longValue());
        }

        SharedPreferences prefs = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("scheduledUpdates.".concat(providerClassName), jsonArray.toString()).apply();
    }

    /**
     * Lets the notification action run without the user unlocking the device first.
     */
    public static void disableActionAuthentication(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }

    /**
     * A minUpdateIntervalMillis of -1 means "use the main interval". The maximum duration and
     * update count leave the request unlimited, and a max update delay of 0 turns off batched
     * delivery.
     */
    public static LocationRequest buildLocationRequest(LocationRequestParams params) {
        long interval = params.intervalMillis;
        LocationRequest.Builder builder = new LocationRequest.Builder(interval).setQuality(params.quality);
        long minInterval = params.minUpdateIntervalMillis;
        return builder.setMinUpdateIntervalMillis(minInterval != -1L ? minInterval : interval)
                .setDurationMillis(Long.MAX_VALUE)
                .setMaxUpdates(Integer.MAX_VALUE)
                .setMinUpdateDistanceMeters(params.minUpdateDistanceMeters)
                .setMaxUpdateDelayMillis(0L)
                .build();
    }

    /**
     * Returns the transport types the network request asks for.
     */
    public static int[] getTransportTypes(NetworkRequest request) {
        return request.getTransportTypes();
    }

    /**
     * Returns the capabilities the network request requires.
     */
    public static int[] getCapabilities(NetworkRequest request) {
        return request.getCapabilities();
    }

    /**
     * Adds nestedView under viewId with a stable id, so the host can match the child across
     * updates.
     */
    public static void addStableView(RemoteViews views, int viewId, RemoteViews nestedView, int stableId) {
        views.addStableView(viewId, nestedView, stableId);
    }

    /**
     * Builds RemoteViews from a map of sizes to layouts, so the host can pick one by the available
     * size.
     */
    public static RemoteViews createSizedRemoteViews(Map sizedViews) {
        return new RemoteViews(sizedViews);
    }

    /**
     * Builds RemoteViews from a layout, also giving a view id for the root.
     */
    public static RemoteViews createRemoteViewsWithId(int layoutId, int viewId, String packageName) {
        return new RemoteViews(packageName, layoutId, viewId);
    }

    /**
     * Copies each audio and video encoder profile into plain info objects. The last three video
     * arguments are passed as fixed constants, not read from the profile.
     */
    public static EncoderProfilesInfo toEncoderProfilesInfo(EncoderProfiles profiles) {
        int defaultDurationSeconds = profiles.getDefaultDurationSeconds();
        int recommendedFileFormat = profiles.getRecommendedFileFormat();
        ArrayList<AudioProfileInfo> audioProfiles = new ArrayList<>();
        for (EncoderProfiles.AudioProfile profile : profiles.getAudioProfiles()) {
            audioProfiles.add(new AudioProfileInfo(profile.getCodec(), profile.getMediaType(), profile.getBitrate(),
                    profile.getSampleRate(), profile.getChannels(), profile.getProfile()));
        }
        ArrayList<VideoProfileInfo> videoProfiles = new ArrayList<>();
        for (EncoderProfiles.VideoProfile profile : profiles.getVideoProfiles()) {
            videoProfiles.add(new VideoProfileInfo(profile.getCodec(), profile.getMediaType(), profile.getBitrate(),
                    profile.getFrameRate(), profile.getWidth(), profile.getHeight(), profile.getProfile(), 8, 0, 0));
        }
        return EncoderProfilesInfo.create(defaultDurationSeconds, recommendedFileFormat, audioProfiles, videoProfiles);
    }

    /**
     * Looks up every encoder profile for the camera id and quality level.
     */
    public static EncoderProfiles getAllEncoderProfiles(int quality, String cameraId) {
        return CamcorderProfile.getAll(cameraId, quality);
    }

    /**
     * Returns the per-physical-camera results held in a logical camera's capture result.
     */
    public static final Map getPhysicalCameraTotalResults(TotalCaptureResult result) {
        return result.getPhysicalCameraTotalResults();
    }

    /**
     * Maps the platform corner positions to 0 to 3, clockwise from top-left. It returns null below
     * API 31 or when the display reports no corner at that position.
     */
    public static RoundedCornerInfo getRoundedCorner(Display display, int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RoundedCorner roundedCorner = display.getRoundedCorner(position);
            if (roundedCorner != null) {
                int cornerPosition = roundedCorner.getPosition();
                int mapped;
                if (cornerPosition == RoundedCorner.POSITION_TOP_LEFT) {
                    mapped = 0;
                } else if (cornerPosition == RoundedCorner.POSITION_TOP_RIGHT) {
                    mapped = 1;
                } else if (cornerPosition == RoundedCorner.POSITION_BOTTOM_RIGHT) {
                    mapped = 2;
                } else if (cornerPosition == RoundedCorner.POSITION_BOTTOM_LEFT) {
                    mapped = 3;
                } else {
                    Failures.error(TextHelper.appendNumber(cornerPosition, "Invalid position: "));
                    return null;
                }
                int radius = roundedCorner.getRadius();
                Point center = roundedCorner.getCenter();
                return new RoundedCornerInfo(mapped, radius, center);
            }
        }
        return null;
    }

    /**
     * Known stop reasons pass through unchanged; any other value, such as one from a newer
     * platform, is turned into -512.
     */
    public static int getStopReason(JobParameters parameters) {
        int stopReason = parameters.getStopReason();
        switch (stopReason) {
            case JobParameters.STOP_REASON_UNDEFINED:
            case JobParameters.STOP_REASON_CANCELLED_BY_APP:
            case JobParameters.STOP_REASON_PREEMPT:
            case JobParameters.STOP_REASON_TIMEOUT:
            case JobParameters.STOP_REASON_DEVICE_STATE:
            case JobParameters.STOP_REASON_CONSTRAINT_BATTERY_NOT_LOW:
            case JobParameters.STOP_REASON_CONSTRAINT_CHARGING:
            case JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY:
            case JobParameters.STOP_REASON_CONSTRAINT_DEVICE_IDLE:
            case JobParameters.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW:
            case JobParameters.STOP_REASON_QUOTA:
            case JobParameters.STOP_REASON_BACKGROUND_RESTRICTION:
            case JobParameters.STOP_REASON_APP_STANDBY:
            case JobParameters.STOP_REASON_USER:
            case JobParameters.STOP_REASON_SYSTEM_PROCESSING:
            case JobParameters.STOP_REASON_ESTIMATED_APP_LAUNCH_TIME_CHANGED:
                break;
            default:
                stopReason = -512;
                break;
        }
        return stopReason;
    }

    /**
     * Returns the extension types the camera supports.
     */
    public static final List getSupportedExtensions(CameraExtensionCharacteristics characteristics) {
        return characteristics.getSupportedExtensions();
    }

    /**
     * True when the location was reported as a mock location.
     */
    public static boolean isMock(Location location) {
        return location.isMock();
    }

    /**
     * A single entry uses the simple width, height and format constructor. Several entries become
     * one stream info each, tagged with physicalCameraId, and the format is taken from the first
     * entry. An empty list is passed to ArgumentChecks.reject.
     */
    public static final InputConfiguration createInputConfiguration(String physicalCameraId, List configs) {
        if (!configs.isEmpty()) {
            if (configs.size() == 1) {
                InputConfigEntry entry = (InputConfigEntry) CollectionHelper.first(configs);
                return new InputConfiguration(entry.width, entry.height, entry.format);
            }
            ArrayList streamInfos = new ArrayList<>(SizeHelper.collectionSize(configs));
            for (InputConfigEntry entry : (List<InputConfigEntry>) configs) {
                CameraApiCompat.ensureAvailable();
                streamInfos.add(CameraApiCompat.createStreamInfo(entry.width, entry.height, physicalCameraId));
            }
            return CameraApiCompat.createInputConfiguration(((InputConfigEntry) CollectionHelper.first(configs)).format,
                    streamInfos);
        }
        ArgumentChecks.reject("Call to create InputConfiguration but list of InputConfigData is empty.");
        return null;
    }

    /**
     * Stops StrictMode from flagging unsafe intent launches under this VM policy.
     */
    public static StrictMode.VmPolicy.Builder permitUnsafeIntentLaunch(StrictMode.VmPolicy.Builder builder) {
        return builder.permitUnsafeIntentLaunch();
    }

    /**
     * Passes the request, executor and listener straight to LocationManager for the named
     * provider.
     */
    public static void requestLocationUpdates(LocationManager manager, String provider, LocationRequest request,
            LocationUpdateExecutor executor, LocationUpdateListener listener) {
        manager.requestLocationUpdates(provider, request, executor, listener);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as itself, and the
        // declared RuntimeException return only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

}
