/*
 * Robolectric tests for FmcWidgetProvider. They seed the two shared-preference files the provider
 * reads and trigger it by the update broadcast, by onEnabled or by its scheduled PendingIntent.
 * Then they check the rendered texts, the background drawable and the armed alarms. The figures
 * file holds display strings under w_ keys; the schedule file holds a JSON array of update times
 * in epoch milliseconds under KEY.
 */
package site.fmc360.fmc360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import site.fmc360.shop.R;
import unnamed.MedReminderHelper;

@RunWith(RobolectricTestRunner.class)
public class FmcWidgetTest {
    /**
     * The schedule key is built from the provider's fully qualified class name.
     */
    private static final String KEY = "scheduledUpdates." + FmcWidgetProvider.class.getName();
    private Application app;
    private ShadowAppWidgetManager widgets;
    private SharedPreferences figures;
    private SharedPreferences schedule;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Figures shown on the widget and the internal update schedule live in separate preference
        // files, both opened in private mode.
        figures = app.getSharedPreferences("HomeWidgetPreferences", 0);
        schedule = app.getSharedPreferences("InternalHomeWidgetPreferences", 0);
    }

    /**
     * Reads the text of one view inside the RemoteViews that the shadow manager has inflated for a
     * widget.
     */
    private String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource id that the background ImageView was set from, so role changes
     * can be compared by id.
     */
    private int background(int widget) {
        ImageView bg = widgets.getViewFor(widget).findViewById(R.id.w_bg);
        return shadowOf(bg.getDrawable()).getCreatedFromResId();
    }

    private void refreshAll() {
        // Sends the standard update broadcast straight to the provider with every current widget
        // id. It then idles the looper so onUpdate has finished before any assertion.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, FmcWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, FmcWidgetProvider.class))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the alarms currently set, as recorded by the AlarmManager shadow.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void updateShowsTheStoredFiguresAndATapOpensTheApp() {
        // Two widgets are created; before any figures are stored they show the sign-in prompt and
        // placeholder defaults.
        int[] ids = widgets.createWidgets(FmcWidgetProvider.class, R.layout.fmc_widget, 2);
        assertEquals("Open FMC360 to sign in", text(ids[1], R.id.w_title));
        assertEquals("\u2014", text(ids[1], R.id.w_k3));
        assertEquals("Total Due", text(ids[1], R.id.w_k3_label));

        // apply updates the in-memory preferences at once, so the provider sees these values on
        // the next refresh.
        figures.edit().putString("w_role", "salesman").putString("w_name", "Rahim").putString("w_value", "12,500")
                .putString("w_k2_label", "Orders").apply();
        refreshAll();
        // Every widget gets the same figures, and keys never stored, such as w_k1_label and w_k1,
        // keep their defaults.
        for (int id : ids) {
            assertEquals("Rahim", text(id, R.id.w_name));
            assertEquals("12,500", text(id, R.id.w_value));
            assertEquals("Orders", text(id, R.id.w_k2_label));
            assertEquals("Pending", text(id, R.id.w_k1_label));
            assertEquals("\u2014", text(id, R.id.w_k1));
        }

        // A click on the root view must start MainActivity.
        widgets.getViewFor(ids[0]).findViewById(R.id.w_root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theRoleChoosesTheBackground() {
        // A fresh widget with no role stored uses the wholesaler background.
        int id = widgets.createWidget(FmcWidgetProvider.class, R.layout.fmc_widget);
        assertEquals(R.drawable.widget_bg_wholesaler, background(id));
        // The expected table maps admin to the wholesaler background too.
        String[] roles = {"customer", "salesman", "delivery", "wholesaler", "admin"};
        int[] backgrounds = {R.drawable.widget_bg_customer, R.drawable.widget_bg_salesman,
                R.drawable.widget_bg_delivery, R.drawable.widget_bg_wholesaler, R.drawable.widget_bg_wholesaler};
        for (int i = 0; i < roles.length; i++) {
            figures.edit().putString("w_role", roles[i]).apply();
            refreshAll();
            // The role is the assertion message, so a failure names the role that drew the wrong
            // background.
            assertEquals(roles[i], backgrounds[i], background(id));
        }
    }

    @Test
    public void enableKeepsOnlyLaterTimesAndArmsTheFirst() {
        // Times are relative to now: one is a second past, the others are one and two minutes
        // ahead.
        long now = System.currentTimeMillis();
        schedule.edit().putString(KEY, "[" + (now - 1000) + "," + (now + 60000) + "," + (now + 120000) + "]").apply();
        // onEnabled must drop past times, store the rest and arm a single alarm at the earliest
        // remaining time.
        new FmcWidgetProvider().onEnabled(app);
        assertEquals("[" + (now + 60000) + "," + (now + 120000) + "]", schedule.getString(KEY, null));
        assertEquals(1, alarms().size());
        assertEquals(now + 60000, alarms().get(0).triggerAtTime);

        // A list with only past times and text that is not JSON must both remove the key and leave
        // no alarm.
        for (String stored : new String[] {"[" + (now - 1000) + "]", "not json"}) {
            schedule.edit().putString(KEY, stored).apply();
            new FmcWidgetProvider().onEnabled(app);
            assertNull(schedule.getString(KEY, null));
            assertEquals(0, alarms().size());
            // Re-arms an update before the next round, so the next zero-alarm check also shows
            // that onEnabled clears an alarm already set.
            MedReminderHelper.scheduleWidgetUpdate(app, FmcWidgetProvider.class.getName(), List.of(now + 60000));
        }
    }

    @Test
    public void aScheduledUpdateRefreshesTheWidgetsAndArmsTheNextTime() throws Exception {
        int id = widgets.createWidget(FmcWidgetProvider.class, R.layout.fmc_widget);
        long now = System.currentTimeMillis();
        // The first stored time equals now, so it is due; the second is one minute ahead.
        schedule.edit().putString(KEY, "[" + now + "," + (now + 60000) + "]").apply();
        figures.edit().putString("w_role", "delivery").putString("w_title", "Deliveries today").apply();

        // Sends the provider's update PendingIntent directly, as the alarm would when it fires.
        MedReminderHelper.widgetIntent(0, app, FmcWidgetProvider.class.getName()).send();
        shadowOf(Looper.getMainLooper()).idle();
        // After the update the stored title shows, the due time is gone from the schedule, and the
        // next time is armed.
        assertEquals("Deliveries today", text(id, R.id.w_title));
        assertEquals("[" + (now + 60000) + "]", schedule.getString(KEY, null));
        assertEquals(now + 60000, alarms().get(0).triggerAtTime);
    }
}
