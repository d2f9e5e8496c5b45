package de.galvirix.tvproapp.tvpro.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galvirix.tvproapp.tvpro.R;

/**
 * Configuration screen for a new widget. It stores which sections the widget shows (watchlist,
 * tips) under a key built from the widget id.
 */
public class TVProAppWidgetConfigure extends Activity {

    private GoogleAnalytics trackerInstance;
    private Tracker dev_tracking;
    private CheckBox watchToggle;
    private CheckBox tippsToggle;

    /**
     * Stays invalid unless the launching intent supplies an id. onCreate closes the screen in that
     * case.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = TVProAppWidgetConfigure.this;

            final Boolean watchlist = watchToggle.isChecked();
            final Boolean protips = tippsToggle.isChecked();

            // encode the toggle states as "watchlist##tipps"
            String toggle_states = watchlist.toString() + "##" + protips.toString();

            // The last branch also covers the case where both boxes are unchecked.
            if(watchlist.booleanValue() && protips.booleanValue()){
                dev_tracking.setScreenName("android/widget/#watchlist&tipps");
            }
            else if(watchlist.booleanValue() && !protips.booleanValue()){
                dev_tracking.setScreenName("android/widget/#watchlist");
            }
            else{
                dev_tracking.setScreenName("android/widget/#tipps");
            }

            dev_tracking.send(new HitBuilders.AppViewBuilder().build());

            // save the features on or off string
            saveTitlePref(context, mAppWidgetId, toggle_states);
            // Push widget update to surface with newly set prefix
            Intent intent = new Intent (context, TVProWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});

            //Bundle the data to be passed to widget
            intent.putExtra("", toggle_states);

            context.sendBroadcast(intent);

            // The host only keeps the widget when the result is OK and carries the same widget id
            // it passed in.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    // Read the prefix from the SharedPreferences object for this widget.
    static String loadTitlePref(Context context, int appWidgetId) {

        SharedPreferences prefs = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE);
        String titleValue = prefs.getString("widgetConf" + appWidgetId, null);
        // With nothing stored for this id, the widget shows tips only.
        if (titleValue != null)
            return titleValue;
        else
            return "false##true";
    }

    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE).edit();
        prefs.putString("widgetConf" + appWidgetId, text);
        prefs.apply();
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Send a screen view to Google Analytics

        trackerInstance = GoogleAnalytics.getInstance(this);
        dev_tracking = trackerInstance.newTracker(getResources().getString(R.string.analytics_widget_live));

        dev_tracking.setScreenName("android/widget");
        dev_tracking.send(new HitBuilders.AppViewBuilder().build());

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Set the view layout resource to use.
        setContentView(R.layout.tvpro_widget_setup_layout);

        watchToggle = (CheckBox) findViewById(R.id.settings_appwidget_option1);
        tippsToggle = (CheckBox) findViewById(R.id.settings_appwidget_option2);

        // Find the save button and attach a listener.  This button confirms the widget
        // configuration.
        findViewById(R.id.save_Button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }
}
