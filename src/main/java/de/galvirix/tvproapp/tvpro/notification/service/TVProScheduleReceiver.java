/*
 * Forwards a fired schedule broadcast to AlarmService, copying its data and extras such as
 * "show_id", and holds a wake lock through startWakefulService until AlarmService calls
 * completeWakefulIntent.
 */
package de.galvirix.tvproapp.tvpro.notification.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public final class TVProScheduleReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d("TVProScheduleReceiver", "Intent received");
		Intent backgroundIntent = new Intent(context, AlarmService.class);
		backgroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		backgroundIntent.setData(intent.getData());
        backgroundIntent.putExtras(intent);
		startWakefulService(context, backgroundIntent);
	}
}
