/*
 * Shows live audience ratings as a list with one row per channel, holding its current show,
 * channel data and next show, and refreshes it on a timer while the fragment is resumed. onResume
 * takes both listener callbacks from the host activity, loads the list once through
 * onRatingUpdateListener and starts callRefreshListTask; onPause drops the callbacks and cancels
 * the timer. Each refresh rebuilds the adapter content from the rating channel list and today's
 * shared show data: one row without gold, or a row for each positively rated channel with a
 * current show when gold is active. When the layout has a detail pane, confDetailsFrag picks the
 * show for it, and list clicks either replace that pane in landscape or hand the show to the
 * activity.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.LiveRatingAdapter;
import de.galvirix.tvproapp.tvpro.constants.TVProGenericConstants;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnShowSelectedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.fragments.webview.MoreInformationFragment;
import de.galvirix.tvproapp.tvpro.items.SimpleRatingListItem;
import de.galvirix.tvproapp.tvpro.model.ChannelMap;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Displays the Live Audience fragment
 */
public class LiveAudienceRatingFragment extends ListFragment {
    /**
     * Row used instead of row 0 when row 0's show has the type "Android Liste"; see
     * confDetailsFrag.
     */
    private static final int SECOND_ROW_INDEX = 1;
    /**
     * Holds the rows plus the activated index and show ID; created only when null, so it survives
     * view recreation while the fragment instance lives.
     */
    private LiveRatingAdapter mAdapter;
    /**
     * Created by callRefreshListTask and cancelled and nulled in onPause.
     */
    protected Timer refreshTimer;
    private OnFragmentAttachedListenerInt attachCallback;
    private OnShowSelectedListenerInt showSelectedCallback;
    private View footerView;
    private View moreInfo;
    private View goGold;
    /**
     * Detail fragment last built by confDetailsFrag or by a landscape click; onStop removes it
     * unless state has been saved.
     */
    private TVShowDetailFragment detailsFrag;
    /**
     * Loading indicator, shown while the rating channel list is null or empty and hidden once rows
     * are built.
     */
    private View progressView;
    /**
     * Set in onSaveInstanceState and reset in onActivityCreated; onStop leaves the detail fragment
     * in place while it is true.
     */
    private boolean instanceSaved;

    /**
     * Implementation of the timer function
     */
    public void callRefreshListTask() {
        // The handler belongs to the calling thread's looper, the main thread when called from
        // onResume, so the timer thread posts each refresh back there, where views may be touched.
        final Handler handler = new Handler();
        refreshTimer = new Timer();
        final TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        onRatingUpdateListener();
                    }
                });
            }
        };
        // First refresh after 30 seconds, then every 20 seconds; onResume has already done an
        // immediate refresh before this.
        refreshTimer.schedule(doAsynchronousTask, 30000, 20000);
    }

    /**
     * Method that prepares the details fragment content
     */
    protected void confDetailsFrag() {
        if (mAdapter == null)
            return;
        // An index left over from a longer list is reset, e.g. activated index 5 with 3 rows
        // becomes 0.
        if (mAdapter.getActivatedIndex() >= mAdapter.getCount())
            mAdapter.setActivatedIndex(0);
        TVShowBase show = mAdapter.getItem(mAdapter.getActivatedIndex()).tvShow;
        // If row 0 is activated and its show type is "Android Liste", the selection moves to
        // SECOND_ROW_INDEX when the adapter holds a second row.
        if (show.getShowTypeOther() != null && show.getShowTypeOther().equals("Android Liste") && mAdapter.getActivatedIndex() == 0 && mAdapter.getCount() > SECOND_ROW_INDEX) {
            mAdapter.setActivatedIndex(SECOND_ROW_INDEX);
            show = mAdapter.getItem(mAdapter.getActivatedIndex()).tvShow;
        }
        // With no activated show (ID 0) the detail fragment is built for the chosen row and its ID
        // recorded; otherwise it is rebuilt only while that row still holds the activated show,
        // and if the row now holds another show, detailsFrag keeps its previous value.
        if (mAdapter.getActivateShowID() == 0) {
            detailsFrag = TVShowDetailFragment.newInstance(show);
            mAdapter.setActivatedShowID(show.getShowServerID());
        } else if (mAdapter.getActivateShowID() != 0) {
            if (show.getShowServerID() == mAdapter.getActivateShowID()) {
                detailsFrag = TVShowDetailFragment.newInstance(show);
                mAdapter.setActivatedShowID(show.getShowServerID());
            }
        }
    }


    public LiveRatingAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * @return the channel data for the given channel model object
     */
    public ArrayList<TVShowToday> getChannelData(ChannelMap channel) {
        // Iteration runs over a separate CopyOnWriteArrayList copy, so changes to the shared list
        // during the loop do not affect it.
        ArrayList<TVShowToday> list = TVProSharedDataHolder.getInstance().getTodaysShow();
        CopyOnWriteArrayList<TVShowToday> cow = new CopyOnWriteArrayList<>();
        cow.addAll(list);
        ArrayList<TVShowToday> stationProgram = new ArrayList<>();
        // Shows match when their provider's short name equals the channel name ignoring case;
        // shows without a provider are skipped, and the result may be empty but is never null.
        for (TVShowToday show : cow) {
            if (show.getShowProvider() != null && show.getShowProvider().getStreamProviderShort().equalsIgnoreCase(channel.getChannelName()))
                stationProgram.add(show);
        }
        return stationProgram;
    }

    /**
     * Method that launches the Live TV app, or opens its store page if it is not installed
     */
    private View.OnClickListener getClickListener() {
        // Sends a tracking hit, then launches the other app or opens its store page.
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (TVProBaseActivity.dev_tracking != null) {
                    TVProBaseActivity.dev_tracking.setScreenName("start/quote/launchLiveTV");
                    TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }
                // An installed package is started through its launch intent; a null launch intent
                // is treated like a missing package and the click then does nothing.
                if (getActivity() != null && isPackageInstalled("de.livetvapp.livetv", getActivity())) {
                    final PackageManager manager = getActivity().getPackageManager();
                    try {
                        Intent i = manager.getLaunchIntentForPackage("de.livetvapp.livetv");
                        if (i == null)
                            throw new PackageManager.NameNotFoundException();
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(i);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                } else {
                    if (getActivity() != null) {
                        Uri uri;
                        // The store prefix depends on TVProMiscUtil.isKindleFire(), and the
                        // package name is appended to it to form the store URI.
                        if (TVProMiscUtil.isKindleFire()) {
                            uri = Uri.parse(TVProGenericConstants.marketURLAMAZON
                                    + "de.livetvapp.livetv");
                        } else {
                            uri = Uri.parse(TVProGenericConstants.marketURLPlay
                                    + "de.livetvapp.livetv");
                        }
                        try {
                            getActivity().startActivity(
                                    new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
        return attachCallback;
    }

    public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt attachCallback) {
        this.attachCallback = attachCallback;
    }

    /**
     * Method that returns the next show content
     */
    private TVShowToday getNextShow(ArrayList<ChannelMap> ratinginit, TVShowToday show, int index) {
        // Sorts the channel's program by TVShowToday's natural order and returns the first entry
        // after a match whose server ID differs; e.g. sorted IDs 7, 9, 9, 12 with show 9: at j=1
        // the next ID is 9 and is skipped, at j=2 the next is 12 and is returned. Returns null
        // when the show is last, absent or the program is empty.
        ArrayList<TVShowToday> stationProgram = getChannelData(ratinginit.get(index));
        TVShowToday next = null;
        if (stationProgram != null && !stationProgram.isEmpty()) {
            Collections.sort(stationProgram);
            for (int j = 0; j < stationProgram.size(); j++) {
                if (stationProgram.get(j).getShowServerID() == show.getShowServerID()) {
                    if (j + 1 < stationProgram.size() && stationProgram.get(j + 1).getShowServerID() != show.getShowServerID()) {
                        next = stationProgram.get(j + 1);
                        break;
                    }
                }
            }
        }
        return next;
    }

    /**
     * Method that returns the show based on the channel
     */
    private TVShowToday getShowByChannel(ArrayList<ChannelMap> ratinginit, int index) {
        // index counts from 1 over channels that have a current show; e.g. channels A (none), B
        // (show), C (show): index 1 returns B's show, index 2 returns C's. Returns null when fewer
        // channels have a show, and an index of 0 or less never matches.
        TVShowToday show;
        int count = 0;
        for (int i = 0; i < ratinginit.size(); i++) {
            show = TVProFragmentsUtil.getCurrentShow(ratinginit.get(i).getChannelName(), getActivity());
            if (show == null)
                continue;
            else
                count++;
            if (count == index)
                return show;
        }
        return null;
    }

    public OnShowSelectedListenerInt getShowSelectedCallback() {
        return showSelectedCallback;
    }

    public void setShowSelectedCallback(OnShowSelectedListenerInt showSelectedCallback) {
        this.showSelectedCallback = showSelectedCallback;
    }

    /**
     * Method that instantiates the adapter
     */
    private void initializeViews(View v) {
        if (mAdapter == null)
            mAdapter = new LiveRatingAdapter(getActivity(), R.layout.live_quote_nav_row_content);
    }

    /**
     * Return if given package is installed on the device
     *
     * @param packageName
     * @param context
     */
    private boolean isPackageInstalled(String packageName, Context context) {
        // An unknown package makes the lookup throw NameNotFoundException, which maps to false.
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu, which empties the options menu while this fragment adds no
        // items of its own.
        setHasOptionsMenu(true);
        if (TVProBaseActivity.dev_tracking != null) {
            TVProBaseActivity.dev_tracking.setScreenName("start/quote");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared here so onStop can remove the detail fragment again after a restore.
        instanceSaved = false;
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_live_rating);
        TVProMainActivity.mTitle = getResources().getString(
                R.string.header_live_rating);
        TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

        // The footer is inflated without a parent and added before setAdapter at the end of this
        // method, which ListView requires before API 19.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.tvpro_footer_liverating, null);
        if (footerView != null) {
            getListView().addFooterView(footerView);
            goGold = footerView.findViewById(R.id.go_pro);
            // The gold banner is visible only without an active gold subscription; a click opens
            // SubscriptionActivity and logs "gold_banner_live" to Firebase and to the subscription
            // configuration's purchase tracker.
            if (goGold != null && !SubscriptionManager.getInstance().isGoldActive()) {
                goGold.setVisibility(View.VISIBLE);
                goGold.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open the subscription screen
                        Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                        if (!TVProMiscUtil.isKindleFire()) {
                            // The "LaunchFrom" extra is added only where
                            // TVProMiscUtil.isKindleFire() is false.
                            intent.putExtra("LaunchFrom", 99999);
                        }
                        startActivity(intent);

                        if (getContext() != null) {
                            // Obtain the FirebaseAnalytics instance.
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                            final Bundle logListener = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_banner_live", logListener);
                            SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_live");
                        }
                    }
                });
            } else if (goGold != null && SubscriptionManager.getInstance().isGoldActive()) {
                goGold.setVisibility(View.GONE);
            }
            moreInfo = footerView.findViewById(R.id.more_informationholder);
            if (moreInfo != null) {
                moreInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MoreInformationFragment moreInfo = new MoreInformationFragment();
                        // The cast requires the host to be a TVProMainActivity.
                        TVProMainActivity mActivity = (TVProMainActivity) getActivity();
                        mActivity.replaceContentFortransaction(moreInfo, R.anim.home_fade_in,
                                R.anim.home_fade_out);
                    }
                });
            }
        }
        this.getListView().setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        TVProMainActivity.shutdownImageTaskPool();
        // The host must implement both listener interfaces; this first cast fails with a plain
        // ClassCastException, the second is rethrown with a message naming the missing interface.
        setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
        try {
            setShowSelectedCallback((OnShowSelectedListenerInt) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnShowSelectedListener");
        }
        // Immediate load, so the list does not wait for the timer's first 30-second delay.
        onRatingUpdateListener();
        callRefreshListTask();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        instanceSaved = true;
    }

    @Override
    public void onPause() {
        // Clearing the show-selected callback makes onListItemClick ignore clicks until the next
        // onResume.
        if (getFragmentAttachedCallback() != null)
            setFragmentAttachedCallback(null);
        if (getShowSelectedCallback() != null)
            setShowSelectedCallback(null);
        // A cancelled Timer cannot schedule again, which is why callRefreshListTask creates a new
        // one on each resume.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The detail fragment is removed when the fragment stops without saved state; after
        // onSaveInstanceState it is left for the fragment manager to restore.
        if (getActivity() != null && detailsFrag != null && !instanceSaved) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(detailsFrag).commitAllowingStateLoss();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tvpro_live_audience_rating_layout,
                container, false);
        initializeViews(rootView);
        progressView = rootView.findViewById(R.id.in_progress);
        // In portrait the detail frame is hidden, so the list takes the whole screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout frag_added = (FrameLayout) rootView.findViewById(R.id.detailFragmentLiveAudienceRating);
            if (frag_added != null)
                frag_added.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        if (mAdapter == null) {
            return;
        }
        SimpleRatingListItem item = mAdapter.getItem(position);
        if (item == null) {
            return;
        }
        if (!(item instanceof SimpleRatingListItem)) {
            return;
        }
        // Marks the row and stores its index and show ID in the adapter, so the next refresh's
        // confDetailsFrag keeps showing the same show.
        if (item != null && item.tvShow != null && getShowSelectedCallback() != null) {
            refreshChecked(l, v, position, item.tvShow.getShowServerID());
            // Landscape puts the details in the side pane if the activity has one; portrait hands
            // the show to the activity's selection callback.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                detailsFrag = TVShowDetailFragment.newInstance(item.tvShow);
                if (getActivity() != null && getActivity().findViewById(R.id.detailFragmentLiveAudienceRating) != null) {
                    /* If activity layout has details frame, add the fragment there */
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.detailFragmentLiveAudienceRating, detailsFrag).commit();
                }
            } else {
                getShowSelectedCallback().onShowItemSelected(item.tvShow);
            }
            if (TVProBaseActivity.dev_tracking != null) {
                TVProBaseActivity.dev_tracking.setScreenName("start/quote/details");
                TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }

    /**
     * Method that updates the list items and the secondary content
     */
    public void onRatingUpdateListener() {
        // When the rating channel list is null or empty, the progress view is shown and the
        // current rows stay untouched.
        ArrayList<ChannelMap> ratinginit = TVProFragmentsUtil.getRatinginit(getActivity());
        if (ratinginit != null && !ratinginit.isEmpty()) {
            // Rows are rebuilt from scratch on every call.
            mAdapter.getmContent().clear();
            TVShowToday show;
            if (!SubscriptionManager.getInstance().isGoldActive()) {
                // Without gold, only one row is shown: the first channel that has a current show,
                // with that channel's rating and next show.
                show = getShowByChannel(ratinginit, 1);
                if (show != null) {
                    int channel = 0;
                    // Finds the position of the channel whose name matches the show's provider,
                    // ignoring case, for its channel data and next-show lookup.
                    while (!ratinginit.get(channel).getChannelName().equalsIgnoreCase(show.getShowProvider().getStreamProviderShort()))
                        channel++;
                    SimpleRatingListItem item = new SimpleRatingListItem();
                    item.tvShow = show;
                    item.channelMap = ratinginit.get(channel);
                    TVShowToday nextshow = getNextShow(ratinginit, show, channel);
                    if (nextshow != null)
                        item.nextShow = nextshow;
                    mAdapter.getmContent().add(item);
                }
            } else {
                for (int i = 0; i < ratinginit.size(); i++) {
                    // If the rating has a fraction below 1, e.g. 0.5, intValue yields 0 and the
                    // channel is skipped, as are ratings of 0 or below.
                    int container = ratinginit.get(i).getChannelRating().intValue();
                    if (container > 0) {
                        show = TVProFragmentsUtil.getCurrentShow(ratinginit.get(i).getChannelName(), getActivity());
                        if (show != null) {
                            SimpleRatingListItem item = new SimpleRatingListItem();
                            item.tvShow = show;
                            item.channelMap = ratinginit.get(i);
                            TVShowToday nextshow = getNextShow(ratinginit, show, i);
                            if (nextshow != null)
                                item.nextShow = nextshow;
                            mAdapter.getmContent().add(item);
                        }
                    }
                }
                // Hides the banner when gold became active after the footer was set up.
                if (goGold.getVisibility() == View.VISIBLE)
                    goGold.setVisibility(View.GONE);
            }
            if (progressView != null && progressView.getVisibility() == View.VISIBLE)
                progressView.setVisibility(View.GONE);
            // Notifies the list only after the content has been fully rebuilt.
            mAdapter.notifyDataSetChanged();
            // The detail pane is filled only while this fragment is the main content, the list has
            // rows and the portrait_only resource is false.
            if (((TVProBaseActivity) getActivity()).getMainContentFrag() instanceof LiveAudienceRatingFragment && !mAdapter.isEmpty() && !getResources().getBoolean(R.bool.portrait_only)) {
                confDetailsFrag();
                if (detailsFrag != null && getActivity() != null && getActivity().findViewById(R.id.detailFragmentLiveAudienceRating) != null) {
                    // commitAllowingStateLoss lets the timer-driven refresh replace the pane even
                    // after the activity state has been saved.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.detailFragmentLiveAudienceRating, detailsFrag).commitAllowingStateLoss();
                    // The divider is shown together with the detail pane.
                    getActivity().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (progressView != null && progressView.getVisibility() == View.GONE)
                progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the current selected checked cell
     *
     * @param l             list view
     * @param v             view of the clicked cell
     * @param position      position of current checked cell
     * @param show_serverID id of the show in detail fragment content
     */
    protected void refreshChecked(ListView l, View v, int position,
                                  int show_serverID) {
        // Only the children currently on screen are reset to white before the clicked row turns
        // light gray.
        for (int i = 0; i < l.getChildCount(); i++) {
            View child = l.getChildAt(i);
            if (child instanceof View) {
                child.setBackgroundColor(Color.WHITE);
            }
        }
        v.setBackgroundColor(Color.LTGRAY);
        // Stores the index and show ID that confDetailsFrag reads on the next refresh.
        mAdapter.setActivatedIndex(position);
        mAdapter.setActivatedShowID(show_serverID);
    }

}
