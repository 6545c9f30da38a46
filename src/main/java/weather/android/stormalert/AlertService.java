package weather.android.stormalert;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Run by MainActivity's repeating alarm: refreshes the temperature bar and, when lightningAlert
 * is on, checks for lightning, then stops.
 */
public class AlertService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startService(new Intent(this, NotificationBarService.class));
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lightningAlert", false)) {
			startService(new Intent(this, LightningServiceJSON.class));
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
