/*
 * Marks shows on the watch list through the app's watchlist deep link, then drives the widget as a
 * host would. It binds a widget ID, runs the configure activity, builds the list rows from
 * TVProWidgetService's factory, taps a row to open the app, and fires the refresh alarm's service.
 * The factory created once is reused after the refresh, so its row count before and after can be
 * compared. The rows helper lays the factory's RemoteViews out in the widget's real ListView so
 * they can be read and clicked like host rows.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.galvirix.tvproapp.tvpro.appwidget.TVProAppWidgetConfigure;
import de.galvirix.tvproapp.tvpro.appwidget.TVProWidgetProvider;
import de.galvirix.tvproapp.tvpro.appwidget.TVProWidgetService;
import de.galvirix.tvproapp.tvpro.communication.FetchProgramForXDay;
import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.model.TVShowUpcoming;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

/**
 * The home-screen widget: the host starts the configure activity for a new widget, the provider
 * fills it, its list (TVProWidgetService) shows the watch list and today's tips of the user's
 * channels under day headers, a row opens the app on its show, and the 15-minute alarm refreshes
 * the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWidgetTest {

    @Test
    public void theWidgetListsTheWatchListAndTipsAndOpensAShow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<TVProMainActivity> mainController = AppRunner.startApp();
        TVProMainActivity main = mainController.get();
        // The user marks one of today's tips and, from tomorrow's programme, a show in the evening.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // 05:01 lies inside tomorrow's TV day, which runs from 05:00 to 05:00, so the fetch loads
        // tomorrow's programme.
        tomorrow.set(Calendar.HOUR_OF_DAY, 5);
        tomorrow.set(Calendar.MINUTE, 1);
        new FetchProgramForXDay().getShowsForXDay(main, UrlConstants.GET_PROGRAMS_FOR_THE_DAY, tomorrow.getTime(), Channel.getChannels(main));
        Calendar evening = (Calendar) tomorrow.clone();
        evening.set(Calendar.HOUR_OF_DAY, 20);
        List<TVShowUpcoming> tomorrowEvening = new ArrayList<>();
        // The window runs from 20:00 to 21:00 tomorrow (3600000 ms is one hour). The poll refills
        // the list on each pass until the fetched shows reach the database.
        AppRunner.waitFor(() -> {
            tomorrowEvening.clear();
            tomorrowEvening.addAll(TVProDBUtil.findUpcomingShowInDateRange(main, evening.getTime(), new Date(evening.getTimeInMillis() + 3600000)));
            return !tomorrowEvening.isEmpty();
        });
        TVShowBase later = tomorrowEvening.get(0);
        // A pro tip with no other show type whose time is still valid; it is expected to appear
        // under "Heute".
        TVShowToday tip = TVProSharedDataHolder.getInstance().getTodaysShow().stream()
                .filter(s -> s.isProTipp() && s.getShowTypeOther() == null && TVProDateTimeUtil.isShowValid(s)).findFirst().get();
        // The tip is marked before tomorrow's show; each mark waits until the ID is in the stored
        // watch-item set.
        mark(mainController, tip);
        mark(mainController, later);

        // The host adds a widget and starts its configure activity.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Any free ID works; the same ID goes to the configure intent and the service intent
        // below.
        int id = 7;
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, TVProWidgetProvider.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, TVProAppWidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Mirrors the host's configure request: the ACTION_APPWIDGET_CONFIGURE intent names the
        // widget ID the activity must answer for.
        Activity setup = Robolectric.buildActivity(TVProAppWidgetConfigure.class, configure).setup().get();
        ((CheckBox) setup.findViewById(R.id.settings_appwidget_option1)).setChecked(true);
        ((CheckBox) setup.findViewById(R.id.settings_appwidget_option2)).setChecked(true);
        setup.findViewById(R.id.save_Button).performClick();
        AppRunner.waitFor(() -> true);
        // RESULT_OK shows that saving accepted the widget, and the provider has given the host a
        // view for this ID.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        View widget = shadowOf(widgets).getViewFor(id);
        assertNotNull(widget);
        // This checks the empty view's text, not whether it is visible; the list itself is filled
        // below from the factory.
        assertEquals(app.getString(R.string.widget_protipp_watchlist_empty), ((TextView) widget.findViewById(R.id.empty_view)).getText().toString());

        // The list, as the host builds it from the provider's adapter service: today's tips with
        // the marked one once, under "Heute", and the marked show of tomorrow under "Morgen".
        Intent adapter = new Intent(app, TVProWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // onGetViewFactory gets the same extras the host sends. onCreate must run before getCount
        // or getViewAt.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(TVProWidgetService.class, adapter).create().get().onGetViewFactory(adapter);
        factory.onCreate();
        ListView list = widget.findViewById(R.id.appwidget_listView);
        List<View> rows = rows(factory, list);
        // The first row is the day header for today, the last one the header and show for
        // tomorrow.
        assertEquals("Heute", AppRunner.texts(rows.get(0)).get(0));
        List<String> last = AppRunner.texts(rows.get(rows.size() - 1));
        assertEquals("Morgen", last.get(0));
        assertTrue(last.contains(later.getShowName()));
        // getShowStatus holds the show's start time; the row shows it as HH:mm in the default
        // locale.
        String tipTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(tip.getShowStatus());
        // Exactly one row may match time, name and provider, so the marked tip is not listed
        // twice.
        assertEquals(1, rows.stream().map(AppRunner::texts).filter(t -> t.contains(tipTime) && t.contains(tip.getShowName())
                && t.contains(tip.getShowProvider().getStreamProviderShort())).count());

        // A tap on tomorrow's row opens the app on that show.
        list.getChildAt(rows.size() - 1).findViewById(R.id.app_widget_teaserImage).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The show ID is passed as a String extra, not an int.
        assertEquals(String.valueOf(later.getShowServerID()), open.getStringExtra("watchShowID"));
        // The tap's intent is given to the running main activity, which opens the details screen
        // for the show.
        mainController.newIntent(open);
        AppRunner.next(main, TVProDetailsActivity.class);
        assertEquals(later.getShowServerID(), TVProMainActivity.showObject.getShowServerID());

        // Every 15 minutes the alarm starts the service, which has the host reload the list.
        ShadowAlarmManager.ScheduledAlarm refresh = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> a.interval == 15 * 60000).findFirst().get();
        // A show that is not a tip, so marking it adds a row the list did not have before.
        TVShowToday next = TVProSharedDataHolder.getInstance().getTodaysShow().stream()
                .filter(s -> !s.isProTipp() && s.getShowTypeOther() == null && TVProDateTimeUtil.isShowValid(s)).findFirst().get();
        mark(mainController, next);
        // The saved intent of the alarm's PendingIntent must name the widget service.
        Intent service = shadowOf(refresh.operation).getSavedIntent();
        assertEquals(TVProWidgetService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(TVProWidgetService.class, service).create().startCommand(0, 1);
        // The host would call onDataSetChanged after the service's command; the factory then
        // reloads, and the count grows by one for the newly marked show.
        factory.onDataSetChanged();
        assertEquals(rows.size() + 1, factory.getCount());
    }

    /** The rows the factory gives, laid out in the widget's list as the host shows them. */
    private static List<View> rows(RemoteViewsService.RemoteViewsFactory factory, ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Each row is flagged as a child of a collection, as the host flags list rows, before
            // it is inflated into the list's context.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(list.getContext(), list));
        }
        // The adapter returns the prebuilt views and ignores convertView, so each position keeps
        // its own view and its texts stay readable after layout.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int i) {
                return rows.get(i);
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View convertView, ViewGroup parent) {
                return rows.get(i);
            }
        });
        // 320 by 5000 pixels is tall enough to lay out every row as a child, which the getChildAt
        // call in the test relies on.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 5000);
        return rows;
    }

    private static void mark(ActivityController<TVProMainActivity> main, TVShowBase show) {
        // Marks the show through the app's watchlist deep link, delivered to the running main
        // activity, then waits until the ID is in the stored watch-item set.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvpro2://watchlist?id=" + show.getShowServerID())));
        AppRunner.waitFor(() -> TVProPreferenceUtil.getIntSetPreference("TV_PRO_PREFS_WATCHITEMS", main.get()).contains(show.getShowServerID()));
    }
}
