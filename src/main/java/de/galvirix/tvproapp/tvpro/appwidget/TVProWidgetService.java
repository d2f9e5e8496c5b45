/*
 * Backs the widget list and refreshes it: onGetViewFactory gives each bound list a
 * TVProAppWidgetViewFactory built from the application context and the binding intent, while each
 * start of the service, such as by the repeating alarm TVProWidgetProvider sets, runs
 * refreshUpdate.
 */
package de.galvirix.tvproapp.tvpro.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViewsService;

import de.galvirix.tvproapp.tvpro.R;

/**
 * The data provider for the widget, calls the TVProAppWidgetViewFactory
 */
public class TVProWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TVProAppWidgetViewFactory(this.getApplicationContext(),
				intent);
	}

	/**
	 * Service update
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		refreshUpdate();

		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Update the ListView
	 */
	private void refreshUpdate() {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());

		ComponentName thisWidget = new ComponentName(getApplicationContext(),
				TVProWidgetProvider.class);

		// Update the listview (ListView instead Layout)
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		// Only the list data of every placed widget is marked as changed, so each factory is asked
		// for its rows again without rebuilding the layout.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
				R.id.appwidget_listView);
	}
}
