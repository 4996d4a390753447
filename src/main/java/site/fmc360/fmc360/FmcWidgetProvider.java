/*
 * Draws a home-screen widget from values stored in the "HomeWidgetPreferences" shared preferences,
 * and re-arms its pending refresh times when the widget is first enabled. onEnabled reads a JSON
 * array of millisecond times kept under a key tied to this class in
 * "InternalHomeWidgetPreferences". It keeps only the times later than now, then either cancels
 * updates or stores and schedules those times through MedReminderHelper. onUpdate builds one
 * RemoteViews per widget id, picks a background from the stored role, fills the text fields and
 * makes a tap open the app.
 */
package site.fmc360.fmc360;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import site.fmc360.shop.R;

import unnamed.MedReminderHelper;
import unnamed.CollectionHelper;
import unnamed.WidgetIntents;
import unnamed.ListDefaults;

public final class FmcWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        String cls = getClass().getName();
        SharedPreferences prefs = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
        // The key ends with the fully qualified class name, so each provider class keeps its own
        // schedule list.
        String json = prefs.getString("scheduledUpdates." + cls, null);
        // Starting from the empty default means a missing or unreadable schedule reaches the
        // cancel branch below.
        Iterable all = ListDefaults.EMPTY;
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                ArrayList list = new ArrayList();
                for (int i = 0; i < arr.length(); i++) {
                    // getLong throws JSONException on a non-numeric element, and the whole array
                    // is then dropped because all is not yet reassigned.
                    list.add(arr.getLong(i));
                }
                all = CollectionHelper.toList(list);
            } catch (JSONException ignored) {
                // Unreadable schedule: keep the empty default.
            }
        }
        final long now = System.currentTimeMillis();
        ArrayList future = new ArrayList();
        for (Object ms : all) {
            // The comparison is strict, so a time equal to now is dropped: with now = 1000 and
            // stored times [900, 1000, 1500], only [1500] survives.
            if (((Number) ms).longValue() > now) future.add(ms);
        }
        if (future.isEmpty()) {
            MedReminderHelper.cancelWidgetUpdates(context, cls);
        } else {
            // The pruned list is passed both to be stored and to be scheduled.
            MedReminderHelper.saveScheduledUpdates(context, cls, future);
            MedReminderHelper.scheduleWidgetUpdate(context, cls, future);
        }
    }

    @Override
    public final void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        super.onUpdate(ctx, mgr, ids);
        SharedPreferences p = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        for (int id : ids) {
            RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.fmc_widget);
            // The role and every value below are read from shared keys rather than per-id keys, so
            // all widget ids show the same content.
            String role = p.getString("w_role", null);
            int bg;
            if (role == null) {
                bg = R.drawable.widget_bg_wholesaler;
            } else {
                switch (role) {
                    case "customer": bg = R.drawable.widget_bg_customer; break;
                    case "salesman": bg = R.drawable.widget_bg_salesman; break;
                    case "delivery": bg = R.drawable.widget_bg_delivery; break;
                    // Any role other than the three named ones falls back to the wholesaler
                    // background, the same one used when no role is stored.
                    default: bg = R.drawable.widget_bg_wholesaler; break;
                }
            }
            views.setImageViewResource(R.id.w_bg, bg);
            // Without a role, the stored texts are ignored and a sign-in prompt with fixed labels
            // is shown instead.
            if (role == null) {
                views.setTextViewText(R.id.w_name, "");
                views.setTextViewText(R.id.w_title, "Open FMC360 to sign in");
                views.setTextViewText(R.id.w_value, "—");
                views.setTextViewText(R.id.w_sub, "");
                views.setTextViewText(R.id.w_k1, "—");
                views.setTextViewText(R.id.w_k2, "—");
                views.setTextViewText(R.id.w_k3, "—");
                views.setTextViewText(R.id.w_k1_label, "Pending");
                views.setTextViewText(R.id.w_k2_label, "Due");
                views.setTextViewText(R.id.w_k3_label, "Total Due");
                views.setTextViewText(R.id.w_time, "");
            } else {
                views.setTextViewText(R.id.w_name, p.getString("w_name", ""));
                views.setTextViewText(R.id.w_title, p.getString("w_title", ""));
                views.setTextViewText(R.id.w_value, p.getString("w_value", "—"));
                views.setTextViewText(R.id.w_sub, p.getString("w_sub", ""));
                views.setTextViewText(R.id.w_k1, p.getString("w_k1", "—"));
                views.setTextViewText(R.id.w_k2, p.getString("w_k2", "—"));
                views.setTextViewText(R.id.w_k3, p.getString("w_k3", "—"));
                // These label defaults match the fixed labels of the no-role branch, so a missing
                // key looks the same in both cases.
                views.setTextViewText(R.id.w_k1_label, p.getString("w_k1_label", "Pending"));
                views.setTextViewText(R.id.w_k2_label, p.getString("w_k2_label", "Due"));
                views.setTextViewText(R.id.w_k3_label, p.getString("w_k3_label", "Total Due"));
                views.setTextViewText(R.id.w_time, p.getString("w_time", ""));
            }
            // The click target is the root view, so a tap anywhere on the widget opens the app.
            views.setOnClickPendingIntent(R.id.w_root,
                    WidgetIntents.launchPendingIntent(ctx));
            mgr.updateAppWidget(id, views);
        }
    }
}
