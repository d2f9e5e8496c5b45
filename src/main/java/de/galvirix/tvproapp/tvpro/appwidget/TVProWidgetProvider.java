package de.galvirix.tvproapp.tvpro.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;

import java.util.Calendar;

/**
 * The AppWidget Provider
 */
public class TVProWidgetProvider extends AppWidgetProvider {

	/**
	 * Refresh intervall in ms
	 */
	private static final long REFRESH_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/**
	 * The static message for empty view.
	 */
	protected static final String EMPTY_MESSAGE = "";

	/*
	 * Config data passed in the extras of the update intent
	 */
	private String msgConfig;

	/**
	 * Sets Intent action to prepare for widget to be added
	 */
	public static final String APP_WIDGET_CONFIG = AppWidgetManager.ACTION_APPWIDGET_UPDATE;

	/**
	 * Pending intent for the periodic widget update.
	 */
	private PendingIntent widgetUpdateService = null;

	/**
	 * The ids of all widgets
	 */
	public static int[] appWidgetIDs;

	/**
	 * Gets the default empty Message
	 * 
	 * @param context
	 * @param msg
	 * @return
	 */
	private String getEmptyMessage(Context context, int appWidgetId, String msg) {
		// Without config from the update broadcast, fall back to the title preference stored for
		// this widget id.
		if (msg == null) {
			msg = TVProAppWidgetConfigure.loadTitlePref(context, appWidgetId);
		}
		if (msg != null) {
			// The config is two booleans joined by "##": the first stands for the watch list, the
			// second for the tips. For example "true##false" gives the watch list message. Any
			// other shape, or null, gives the generic list message.
			String[] arrMsg = msg.split("##");

			if (arrMsg.length == 2) {
				if (Boolean.parseBoolean(arrMsg[0])
						&& !Boolean.parseBoolean(arrMsg[1])) {
					return context.getResources().getString(
							R.string.widget_watchlist_empty);
				} else if (!Boolean.parseBoolean(arrMsg[0])
						&& Boolean.parseBoolean(arrMsg[1])) {
					return context.getResources().getString(
							R.string.widget_protipp_empty);
				} else if (Boolean.parseBoolean(arrMsg[0])
						&& Boolean.parseBoolean(arrMsg[1])) {
					return context.getResources().getString(
							R.string.widget_protipp_watchlist_empty);
				} else {
					context.getResources().getString(
							R.string.listview_message);
				}
			}
		}
		return context.getResources().getString(R.string.listview_message);
	}

	/**
	 * Initializes a timer
	 * 
	 * @param context
	 */
	private void initTimer(Context context) {
		// The first alarm fires at the current time, so the service runs at once and then every
		// 900000 ms (15 minutes). RTC does not wake the device; a due alarm waits until it is
		// awake.
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		Intent alarmIntent = new Intent(context, TVProWidgetService.class);
		// The pending intent is built once per provider instance. FLAG_IMMUTABLE exists only from
		// API 23 (M), hence the version check.
		if (widgetUpdateService == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				widgetUpdateService = PendingIntent.getService(context, 0,
						alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT
								| PendingIntent.FLAG_IMMUTABLE);
			} else {
				widgetUpdateService = PendingIntent.getService(context, 0,
						alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
		}
		// run the widget update now and then every 15 minutes
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTime()
				.getTime(), REFRESH_INTERVAL, widgetUpdateService);
	}

	/**
	 * Gets widget properties set from the onReceive intent {inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the update action is handled, and only when it carries at least one widget id.
		if (APP_WIDGET_CONFIG.equals(action)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Kept on the instance so that updateWidgetListView can read it during the
				// onUpdate call below.
				msgConfig = (String) bundle.get(EMPTY_MESSAGE);

				final int[] appWidgetIds = bundle.getIntArray("appWidgetIds");
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					this.onUpdate(context, AppWidgetManager.getInstance(context),
							appWidgetIds);
				}
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * When background updates are to be done onUpdate is called regularly. Take
	 * this chance to update the widget
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// save widget ids (multiple widgets possible)
		appWidgetIDs = appWidgetIds;

		// Update each Widget Id
		final int count = appWidgetIDs.length;
		// Each widget gets its own RemoteViews, because its service intent carries its own id.
		for (int i = 0; i < count; i++) {
			int widgetId = appWidgetIDs[i];
			RemoteViews remoteViews = updateWidgetListView(context,
					appWidgetIDs[i], appWidgetManager);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

		// Runs after every update. setRepeating with an equal pending intent replaces the earlier
		// alarm rather than adding a second one.
		initTimer(context);

		super.onUpdate(context, appWidgetManager, appWidgetIDs);
	}

	/**
	 * When the last widget is removed, cancel the update alarm
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// A null reference means initTimer has not run on this instance, so look up the pending
		// intent it would have created; if none exists there is nothing to cancel.
		if (widgetUpdateService == null) {
			Intent alarmIntent = new Intent(context, TVProWidgetService.class);
			int flags = PendingIntent.FLAG_NO_CREATE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			widgetUpdateService = PendingIntent.getService(context, 0,
					alarmIntent, flags);
		}
		if (widgetUpdateService != null) {
			alarmManager.cancel(widgetUpdateService);
		}
	}

	/**
	 * Basic setup of intents, reads from TVProAppWidgetConfigure title-Property
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param appWidgetManager
	 * @return
	 */
	public RemoteViews updateWidgetListView(Context context, int appWidgetId,
			AppWidgetManager appWidgetManager) {

		// which layout to show on widget
		RemoteViews remoteViews = null;

		// RemoteViews Service needed to provide adapter for ListView
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.tvpro_appwidget_layout);

		Intent svcIntent = new Intent(context, TVProWidgetService.class);

		// passing app widget id to that RemoteViews Service
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// setting a unique URI to the intent
		// this will ensure that the intent is not reused by the PendingIntent
		// later
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// setting adapter to listview of the widget
		remoteViews.setRemoteAdapter(R.id.appwidget_listView, svcIntent);

		// get empty msg
		String emptyMsg = getEmptyMessage(context, appWidgetId, msgConfig);

		// setting an empty view in case of no data
		remoteViews.setEmptyView(R.id.appwidget_listView, R.id.empty_view);
		// This text shows whenever the list adapter reports no items.
		remoteViews.setTextViewText(R.id.empty_view, emptyMsg);

		// Listener to open tvPro on widget
		Intent main = new Intent(context, TVProMainActivity.class);

		// NEW_TASK is needed to start an activity from outside an activity context. CLEAR_TOP
		// returns to an existing TVProMainActivity instead of stacking another.
		main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.setAction(Intent.ACTION_MAIN);

		// if no data we are going to open main nevertheless
		PendingIntent pendingIntent = null;
		// Both activity pending intents use request code 0. They stay distinct only because this
		// intent has ACTION_MAIN and the row intent has no action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getActivity(context, 0, main,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 0, main,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		remoteViews.setOnClickPendingIntent(R.id.empty_view, pendingIntent);

		// if data available we are going to open main, too
		Intent clickIntent = new Intent(context, TVProMainActivity.class);

		PendingIntent clickPI = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Mutable: a row's fill-in intent (its watchShowID) is merged into this template.
			clickPI = PendingIntent
					.getActivity(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			clickPI = PendingIntent.getActivity(context, 0, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// List rows cannot use setOnClickPendingIntent. A click combines this template with the
		// fill-in intent of that row.
		remoteViews.setPendingIntentTemplate(R.id.appwidget_listView, clickPI);

		return remoteViews;
	}

}
