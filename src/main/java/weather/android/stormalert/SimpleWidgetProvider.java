/*
 * Every update broadcast only starts NotificationBarService; the manager and the widget ids passed
 * in go unused here.
 */
package weather.android.stormalert;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget on R.layout.simple_widget; NotificationBarService fills it.
 */
public class SimpleWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, NotificationBarService.class));
	}
}
