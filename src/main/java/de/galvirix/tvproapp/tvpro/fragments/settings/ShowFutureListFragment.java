/*
 * Shows a list of fourteen broadcast days and loads the programme data for the day the user picks,
 * or for all unlocked days at once. onActivityCreated builds the day rows. A tap either reuses
 * today's shows or starts a FetchProgramsForXDayThread, which reports back through setSwitch; on
 * success the chosen date goes into TVProMainActivity.SHOW_ENABLED and the fragment pops itself
 * off the back stack. Arguments can pre-select a day, which onResume turns into a simulated row
 * click once the list is laid out. The popped flag records that some path has already popped the
 * back stack, so onPause does not pop again.
 */
package de.galvirix.tvproapp.tvpro.fragments.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.TVProPrefFragActivity;
import de.galvirix.tvproapp.tvpro.adapters.SimpleDaySelectorAdapter;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchProgramsForXDayThread;
import de.galvirix.tvproapp.tvpro.communication.thread.FetchTodaysShowThread;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShowFutureListFragment extends ListFragment {

    /**
     * Set in onActivityCreated and again in onResume when still null; callers check it for null
     * before use.
     */
    private ListView mListView;
    /**
     * position is the row last tapped, which setSwitch resets on failure; autoPosition is the row
     * index of the pre-selected day and stays 0 when there is none.
     */
    private int position, autoPosition;
    /**
     * Tag from the "AUTOSELECTIONTAG" argument, handed to MagazineFragment.currentTitle when the
     * auto selection fires.
     */
    private String passBACK;
    /**
     * Date in "yyyy-MM-dd" form from the "AUTOSELECTIONDATE" argument; cleared by postdelayed once
     * the auto click has run.
     */
    private String autoSelect;
    private boolean runAUTO;
    /**
     * Keeps the arguments from being read more than once, so a cleared auto selection is not
     * re-armed from the same bundle.
     */
    private boolean argumentsRead;

    /**
     * Set by every path here that calls popBackStack, so onPause does not pop a second entry.
     */
    private boolean popped;
    private View view;
    private TextView headerText;
    private View quickChannels;
    private View donwloadHolder;
    private ProgressBar downloadAllProgress;
    private FirebaseAnalytics firebaseAnalytics;

    private SimpleDaySelectorAdapter simpleDayAdapter;
    /**
     * Date of the current single-day fetch. It starts as TVProMainActivity.DEFAULT_DATE, is set by
     * getShowsForTheDay and is cleared after a successful switch.
     */
    private Date fetchdate;
    /**
     * Only one such thread is tracked; it is nulled whenever it is interrupted.
     */
    private FetchProgramsForXDayThread fetchThread;

    /**
     * Assigned in onActivityCreated; downloadComplete and the subscription intent depend on it
     * being set.
     */
    private FragmentActivity mContext;

    /**
     * Hook the progressbar after downloading all days
     */
    private void downloadComplete() {
        // Called from the download-all worker thread, so all view work is moved onto the UI
        // thread.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set 100 at the end
                downloadAllProgress.setProgress(100);
                // Display it for 2 seconds
                downloadAllProgress.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Set it invisible again
                        downloadAllProgress.setVisibility(View.GONE);
                        if (mListView != null)
                            mListView.setVisibility(View.VISIBLE);
                        // Redraws the day rows after the list comes back into view.
                        simpleDayAdapter.notifyDataSetChanged();
                    }
                }, 2000);
            }
        });
    }

  private void getShowsForTheDay(Date day) {
    // The test compares Date references, not values. A second tap on the same row passes the same
    // Date object and does nothing. fetchdate still changes when a thread is already alive, even
    // though no new thread starts then.
    if (fetchdate != day) {
      fetchdate = day;
      // At most one fetch thread runs at a time; one that has ended gives way to the new one.
      // onPause and onListItemClick detach this fragment from it before interrupting it.
      if (fetchThread == null || !fetchThread.isAlive()) {
        // The day's channel list is read at start time and passed into the thread with the date.
        final List<Channel> channels = FetchTodaysShowThread.getChannelsPlus(getActivity());
        fetchThread = new FetchProgramsForXDayThread(getActivity(), channels, day);
        fetchThread.setDateSelectionfragment(this);
        fetchThread.start();
      }
    }
  }

    public String getTitle() {
        return getResources().getString(R.string.header_fetch_show_for_this_day);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView turns this off again, and onActivityCreated, which runs after it, turns it
        // back on.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();

        if (bundle != null && !argumentsRead) {
            argumentsRead = true;
            // A missing date leaves runAUTO false, so a bare tag on its own triggers nothing.
            String day = bundle.getString("AUTOSELECTIONDATE");

            if (day != null) {
                runAUTO = true;
                autoSelect = day;
                passBACK = bundle.getString("AUTOSELECTIONTAG");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);

        // Resets any date left over from an earlier run before the rows are built.
        fetchdate = TVProMainActivity.DEFAULT_DATE;

        this.simpleDayAdapter = new SimpleDaySelectorAdapter(getActivity());

        mContext = getActivity();

        // Get todays calendar and the one of the day to auto select
        Calendar today = Calendar.getInstance();
        Calendar fetchday = Calendar.getInstance();

        if (autoSelect != null) {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                // If parsing fails, fetchday stays at the current time and the auto match is made
                // against today's date.
                Date selection = simpleDate.parse(autoSelect);
                if (selection != null) {
                    fetchday.setTime(selection);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // show timeframe starts at 5 am
        if (today.get(Calendar.HOUR_OF_DAY) < 5) {
            // move the date back by one day
            today.add(Calendar.DAY_OF_YEAR, -1);
        }
        today.set(Calendar.HOUR_OF_DAY, 5);
        today.set(Calendar.MINUTE, 1);
        today.set(Calendar.SECOND, 0);
        // Row 0 is the current broadcast day and is never marked as needing gold.
        SimpleDayItem simpleDayItem = new SimpleDayItem();
        simpleDayItem.date = today.getTime();
        this.simpleDayAdapter.getmContent().add(simpleDayItem);

        boolean isGoldFeature = SubscriptionManager.getInstance().isGoldActive();

        // add the other 13 days to the list
        for (int i = 0, days = 1; i < 13; i++, days++) {
            today.add(Calendar.DAY_OF_YEAR, 1);
            today.set(Calendar.HOUR_OF_DAY, 5);
            today.set(Calendar.MINUTE, 1);
            today.set(Calendar.SECOND, 0);
            simpleDayItem = new SimpleDayItem();
            if(!isGoldFeature) {
                if(days > 7) {
                    simpleDayItem.goldNeeded = true;
                }
            }
            simpleDayItem.date = today.getTime();
            this.simpleDayAdapter.getmContent().add(simpleDayItem);

            // Only rows 1 to 13 are compared. A pre-selected date equal to row 0 leaves
            // autoPosition at 0, and so does a date outside the range. Example: before 5 am on the
            // 10th, a selection of the 10th matches row 1.
            if (runAUTO && fetchday.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                    && fetchday.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                autoPosition = i+1;
            }
        }

        mListView = getListView();
        setListAdapter(simpleDayAdapter);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mListView == null)
            mListView = getListView();

        // The channel count is read fresh on each resume and placed into the header template.
        List<Channel> selectedTV = Channel.getChannels(getActivity());

        headerText.setText(String.format(getResources().getString(R.string.show_for_days), Integer.toString(selectedTV.size())));

        // Posting defers the click until the list has laid out its children. getChildAt uses the
        // child index, which equals the row index only while row 0 is the first visible child.
        if (autoSelect != null && runAUTO && autoPosition > 0) {
            if (mListView != null) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        final View v = mListView.getChildAt(autoPosition);
                        postdelayed(v);
                    }
                });
            }
        }  else if (autoSelect != null && runAUTO && autoPosition == 1) {
            // Catch when 'heute' in viewpager is selected
            MagazineFragment.handleURL = true;
            MagazineFragment.currentTitle = passBACK;

            if(getActivity() != null) {
                popped = true;
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape pads 200 px on the left and right.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Any other orientation value leaves the current padding unchanged.
            view.setPadding(200, 0, 200, 0);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.setPadding(0, 0, 0, 0);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment reference is cleared before the interrupt, and the field is nulled so a
        // later getShowsForTheDay starts a fresh thread.
        if (fetchThread != null && fetchThread.isAlive()) {
            fetchThread.setDateSelectionfragment(null);
            fetchThread.interrupt();
            fetchThread = null;
        }
        // Now back one stack
        if (!popped) {
            // Leaving the screen by any other route pops this entry here.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // Both the memory and disk image caches are emptied on every pause.
        TVProImage.getImageCache(getActivity()).clearMem();
        TVProImage.getImageCache(getActivity()).clearDisk();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is emptied both at creation and before each display, so this screen shows no
        // option items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        View v = inflater.inflate(R.layout.tvshow_future_selector_layout, container, false);

        if(getContext() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        headerText = v.findViewById(R.id.list_message_header);
        quickChannels = v.findViewById(R.id.add_channels);
        donwloadHolder = v.findViewById(R.id.downloadAllHolder);
        downloadAllProgress = v.findViewById(R.id.downloadAllProgress);

        donwloadHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is hidden while the progress bar runs; downloadComplete shows it again.
                downloadAllProgress.setVisibility(View.VISIBLE);
                if (mListView != null)
                    mListView.setVisibility(View.GONE);

                // The fetches block until they finish, so they run on a separate thread and not on
                // the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Get the chosen channels
                        final List<Channel> channels = FetchTodaysShowThread.getChannelsPlus(getActivity());

                        // 7 or 14 days here matches the free and gold day limits in the list,
                        // counted from row 0.
                        int sizeDays = 7;
                        // check if we should download 7 or 14 days away
                        if (SubscriptionManager.getInstance().isGoldActive()) {
                            sizeDays = 14;
                        }

                        ArrayList<Runnable> threadPool = new ArrayList<>();
                        for (int i = 0; i < sizeDays; i++) {
                            SimpleDayItem day = simpleDayAdapter.getItem(i);
                            // Days whose updated flag is already set are skipped. These fetch
                            // threads are never handed this fragment through
                            // setDateSelectionfragment.
                            if (day instanceof SimpleDayItem && !day.updated) {

                                threadPool.add(new FetchProgramsForXDayThread(getActivity(), channels, day.date));
                            }
                        }

                        if (!threadPool.isEmpty()) {
                            // Setup the pb for all threads
                            int threads = threadPool.size();
                            // Example: with gold and 4 of the 14 days already updated, 10 fetches
                            // are queued. The bar starts at 4 × 7 = 28 and each successful fetch
                            // adds 7, reaching 98, and downloadComplete then sets it to 100.
                            int progressPerThread = 100/sizeDays;

                            // start with the share of the days already loaded
                            downloadAllProgress.setProgress((sizeDays - threads) * progressPerThread);
                            // One core thread and one maximum thread run the queued fetches one
                            // after another in list order. Each fetch's run() executes on the pool
                            // thread; its own start() is never called.
                            TVProThreadExecutor threadExecuter = new TVProThreadExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), downloadAllProgress, progressPerThread);
                            for (Runnable r : threadPool) {
                                threadExecuter.execute(r);
                            }
                            // shutdown lets the queue drain and takes no new tasks.
                            // awaitTermination then blocks this background thread until the last
                            // fetch ends.
                            threadExecuter.shutdown();
                            // Wait until all downloads are done
                            try {
                                threadExecuter.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // If the wait is interrupted, the bar is still completed and the list
                            // is shown again.
                            downloadComplete();
                        } else {
                            downloadComplete();
                        }
                    }
                }).start();
            }
        });

        quickChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The fragment pops itself before opening the channel preferences, and marks
                    // popped so onPause does not pop again.
                    popped = true;
                    getActivity().getSupportFragmentManager().popBackStack();

                    Intent intent = new Intent(getActivity(), TVProPrefFragActivity.class);
                    // Extra that tells TVProPrefFragActivity which preference screen to open.
                    intent.putExtra("PREF_FRAG_SCREEN_ID", 111);
                    startActivity(intent);
                }
            }
        });

        // Applies the same landscape padding as onConfigurationChanged when the view is first
        // built, and keeps the view for later padding changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            v.setPadding(200, 0, 200, 0);
        }
        view = v;
        return v;
    }

    @Override
    public void onListItemClick(final ListView listView, View view, int position, long id) {
        Object item = getListAdapter().getItem(position);
        // check if view is null from config change
        // get correct view position
        if (view == null && mListView != null) {
            // A null row view is replaced by the child at the same index, which matches the row
            // only while the list is scrolled to the top.
            view = mListView.getChildAt(position);
        }

        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("dayPicker/" + position);
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }

        // Rows 7 and later count as the eighth day onward. Without gold, tapping one pops this
        // fragment and opens the subscription screen.
        if(position > 6 && !SubscriptionManager.getInstance().isGoldActive()) {
            popped = true;

            Intent i = new Intent(mContext, SubscriptionActivity.class);
            // The "LaunchFrom" extra is left out on Kindle Fire devices.
            if(!TVProMiscUtil.isKindleFire()) {
                i.putExtra("LaunchFrom", 99999);
            }
            getActivity().getSupportFragmentManager().popBackStack();
            startActivity(i);

            if(firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("gold_banner_daypicker", new Bundle());
                SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_daypicker");
            }
        }

        TextView tv = view.findViewById(R.id.dateTextField);
        if (firebaseAnalytics != null)
            firebaseAnalytics.logEvent("future_day_select", new Bundle());

        // Try to fetch todays magazine
        if ((item instanceof SimpleDayItem) && TVProDateTimeUtil.isToday(((SimpleDayItem) item).date)) {
            SimpleDayItem dayItem = (SimpleDayItem) item;

            View selectProgress = view.findViewById(R.id.selectTVShowDay_Progress);
            if (selectProgress != null) {
                selectProgress.setVisibility(View.VISIBLE);
                this.position = position;
                dayItem.inProgress = true;
            }

            if (!TVProSharedDataHolder.getInstance().getShows().isEmpty()) {
                TVProMainActivity.SHOW_ENABLED = dayItem.date;
                // Any running fetch for another day is detached and interrupted first, so it
                // cannot report back after the switch.
                if (fetchThread != null) {
                    fetchThread.setDateSelectionfragment(null);
                    fetchThread.interrupt();
                    fetchThread = null;
                }
                popped = true;

                // Magazine data is cleared so it is rebuilt for the chosen date.
                TVProSharedDataHolder.getInstance().getMagazineData().clear();
                getActivity().getSupportFragmentManager().popBackStack();
            }
            // ok, other days, let's fetch them
        }
        else if ((item instanceof SimpleDayItem) && !TVProDateTimeUtil.isToday(((SimpleDayItem) item).date)) {
            SimpleDayItem dayItem = (SimpleDayItem) item;
            View selectProgress = view.findViewById(R.id.selectTVShowDay_Progress);
            if (selectProgress != null && fetchThread == null || !fetchThread.isAlive()) {

                selectProgress.setVisibility(View.VISIBLE);
                this.position = position;
                dayItem.inProgress = true;

                // The fetch result arrives later through setSwitch, which uses the position stored
                // just above.
                getShowsForTheDay(dayItem.date);
            } else {
                if (fetchdate != null) {
                    // Show toast that we fetch
                    SimpleDateFormat newFormat = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
                    // The toast names the day already being fetched, fetchdate, not the row just
                    // tapped.
                    Toast.makeText(getActivity(), getResources().getString(R.string.fetching_show_forday_inprogress) + " " + newFormat.format(fetchdate), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void postdelayed(View v) {
        if (v != null && mListView != null) {
            // v only confirms that the row exists; the click fetches the child again at
            // autoPosition and passes that index as both position and id.
            final View perform = mListView.getChildAt(autoPosition);
            mListView.performItemClick(perform, autoPosition, autoPosition);

            // Catch when 'heute' in viewpager is selected
            MagazineFragment.handleURL = true;
            MagazineFragment.currentTitle = passBACK;
            // Clearing these three fields stops a later onResume from repeating the auto click.
            autoSelect = null;
            runAUTO = false;
            autoPosition = 0;
        }
    }

    /**
     * Result callback for a single-day fetch started by getShowsForTheDay.
     */
    public void setSwitch(Boolean success) {
        // All was fine, update
        if (success) {
            // Nothing happens when fetchdate was already cleared by an earlier success or the
            // fragment is detached. In that case the fragment stays on the back stack.
            if (fetchdate != null && getActivity() != null) {
                TVProMainActivity.SHOW_ENABLED = fetchdate;
                fetchdate = null;

                popped = true;
                TVProSharedDataHolder.getInstance().getMagazineData().clear();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }// Reset view
        else if (!success) {

            // On failure the row's inProgress flag is cleared and the toast names fetchdate, which
            // keeps its value so the message can show the day.
            if (position != -1) {
                Object item = getListAdapter().getItem(position);
                if (item instanceof SimpleDayItem) {
                    ((SimpleDayItem) item).inProgress = false;
                }

                SimpleDateFormat newFormat = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
                Toast.makeText(getActivity(), getResources().getString(R.string.error_load_fail) + " " + newFormat.format(fetchdate) + " " + getResources().getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Executor that moves the download-all progress bar forward by a fixed amount for each
     * finished fetch.
     */
    private class TVProThreadExecutor extends ThreadPoolExecutor {
        private final Object lockObject = new Object();
        private final ProgressBar progressbar;
        private final int progressBy;

        public TVProThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ProgressBar barToUpdate, int progressBy) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
            progressbar = barToUpdate;
            this.progressBy = progressBy;
        }

        @Override
        protected void afterExecute(Runnable t, Throwable e) {
            super.afterExecute(t, e);

            // The lock keeps each read and add on the bar from overlapping with another.
            synchronized (lockObject) {
                // If no error happened, let's update the ProgressBar
                if (e == null && progressbar != null) {
                    progressbar.setProgress(progressbar.getProgress() + progressBy);
                }
            }
        }
    }

    /**
     * One row of the day list. date is 05:01:00 of the broadcast day; inProgress marks a row whose
     * fetch has begun; download-all skips a row whose updated flag is set; goldNeeded marks rows 8
     * to 13 when gold is not active.
     */
    public class SimpleDayItem {
        public Date date;
        public boolean inProgress;
        public boolean updated;
        public boolean goldNeeded;
    }
}
