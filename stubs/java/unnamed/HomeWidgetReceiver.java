// Stand-in for the home_widget plugin's receiver: when a scheduled update time fires it refreshes
// the widgets of the provider named in "providerClassName" and has that provider's onEnabled prune
// the stored times and arm the next one still to come.
package unnamed;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class HomeWidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"es.antonborri.home_widget.action.SCHEDULED_UPDATE".equals(intent.getAction())) return;
        String providerClassName = intent.getStringExtra("providerClassName");
        if (providerClassName == null) return;
        ComponentName provider = new ComponentName(context, providerClassName);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        try {
            ((AppWidgetProvider) Class.forName(providerClassName).getDeclaredConstructor().newInstance())
                    .onEnabled(context);
        } catch (ReflectiveOperationException e) {
            android.util.Log.e("HomeWidgetReceiver", "No provider " + providerClassName, e);
        }
    }
}
