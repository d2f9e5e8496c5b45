/*
 * Base for fragments that show TV shows in a sticky-header list. A subclass calls one of the
 * adapter factories, which creates the shared adapter field on first use. The adapter's activated
 * index and activated show ID decide which show confDetailsFrag builds a details fragment for, and
 * refreshChecked updates both. Now, Today and Prime buttons and menu items all go through
 * handleMenuItems, which scrolls the list or opens the day picker and logs analytics. The activity
 * is bound as the selection callback in onResume and unbound in onPause; onStop clears the memory
 * image cache and may remove the details fragment.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.TVProGenricListAdapter;
import de.galvirix.tvproapp.tvpro.adapters.TVProListingsAdapter;
import de.galvirix.tvproapp.tvpro.adapters.TVProStickyListAdapterBase;
import de.galvirix.tvproapp.tvpro.adapters.TVProUserTippsAdapter;
import de.galvirix.tvproapp.tvpro.contracts.OnDataSetUpdateListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnShowSelectedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.settings.ShowFutureListFragment;
import de.galvirix.tvproapp.tvpro.items.SimpleMainListItem;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public abstract class BaseListFragment extends BaseSimpleFragment implements OnDataSetUpdateListenerInt {


    /**
     * Bundle key under which getRestoreBundle stores the first visible list position.
     */
    public static final String RESTORE_POSITION = "listRestorePos";
    public static final String RESTORE_CHANNEL = "listResoreChannel";

    protected StickyListHeadersListView mStickyList;

    /**
     * Shared by every factory method: whichever factory runs first fixes the concrete adapter
     * type, and every later factory call returns that same instance.
     */
    protected TVProStickyListAdapterBase adapter; //harder type for the adapter;
    protected TVShowDetailFragment detailsFrag;
    protected OnShowSelectedListenerInt showSelectedCallback;
    /**
     * Prefix for tracker screen names such as tracker + "/now"; while it is null, handleMenuItems
     * sends no tracker hits.
     */
    protected String tracker;
    /**
     * Set in onSaveInstanceState and cleared in onActivityCreated; onStop removes the details
     * fragment only while this is false.
     */
    private boolean stateSaved;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The root must contain all three button ids, because each lookup result is used without a
     * null check. Every button forwards its own view id to handleMenuItems.
     */
    protected void addSecondLevelListeners(LinearLayout root) {
        View actionNow, actionToday, actionPrime;
        actionNow = root.findViewById(R.id.action_Now);
        actionToday = root.findViewById(R.id.action_Today);
        actionPrime = root.findViewById(R.id.action_Prime);
        actionNow.setOnClickListener(getClickListener());
        actionToday.setOnClickListener(getClickListener());
        actionPrime.setOnClickListener(getClickListener());
    }

    /**
     * Acts only when hosted by TVProMainActivity, whose static drawer fields it reads; the drawer
     * is closed only if it is open.
     */
    protected void closeDrawer() {
        if (getActivity() != null && getActivity() instanceof TVProMainActivity) {
            if (TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList))
                TVProMainActivity.mDrawerLayout.closeDrawer(TVProMainActivity.mDrawerList);
        }
    }

    public TVProStickyListAdapterBase getAdapter() {
        return adapter;
    }

    /**
     * Chooses the show for detailsFrag by comparing the row at the activated index with the
     * activated show ID. If the ID is 0 or matches the row, the row's show is used. Otherwise the
     * show with that ID is searched in the adapter. Example: the row at index 3 holds show 42 but
     * the ID is 17, so show 17 is looked up; if it is absent, detailsFrag keeps its old value. A
     * null show changes nothing.
     */
    protected void confDetailsFrag() {
        TVShowBase show = null;
        SimpleMainListItem showItem = null;
        if (adapter == null) {
            return;
        }

        // getItem may yield null for the activated index, which leaves show null and skips every
        // branch below.
        showItem = (SimpleMainListItem) adapter.getItem(adapter.getActivatedIndex());
        if (showItem != null)
            show = showItem.getTvShow();

        // A first row whose show type is "Android Liste" is not used for details when a next
        // row exists; selection moves to the next row instead.
        if (show != null && show.getShowTypeOther() != null && show.getShowTypeOther().equals("Android Liste") && adapter.getActivatedIndex() == 0 && adapter.getCount() > 1) {
            adapter.setActivatedIndex(1);
            show = ((SimpleMainListItem) adapter.getItem(adapter.getActivatedIndex())).getTvShow();
        }

        // The activated show ID is 0 when no show has been chosen yet; the row's show then becomes
        // the chosen one.
        if (show != null && adapter.getActivateShowID() == 0) {
            detailsFrag = TVShowDetailFragment.newInstance(show);
            adapter.setActivatedShowID(show.getShowServerID());
        } else if (show != null && adapter.getActivateShowID() != 0 && show.getShowServerID() == adapter.getActivateShowID()) {
            detailsFrag = TVShowDetailFragment.newInstance(show);
            adapter.setActivatedShowID(show.getShowServerID());
        } else if (show != null && show.getShowServerID() != adapter.getActivateShowID()) {
            show = findShowInAdapter(adapter.getActivateShowID());
            if (show != null) {
                detailsFrag = TVShowDetailFragment.newInstance(show);
                adapter.setActivatedShowID(show.getShowServerID());
            }
        }

    }

    /**
     * Returns the show of the first item whose show has the given server ID, or null when the
     * adapter is missing, empty or has no match.
     */
    protected TVShowBase findShowInAdapter(int id) {
        TVShowBase show = null;

        if (adapter == null || adapter.getmContent().isEmpty())
            return null;

        // The loop walks this separate copy, so changes to the adapter content during the search
        // do not disturb the iteration.
        CopyOnWriteArrayList<SimpleMainListItem> list = new CopyOnWriteArrayList<SimpleMainListItem>();
        list.addAll(adapter.getmContent());
        for (SimpleMainListItem item : list) {
            if (item.getTvShow() != null && item.getTvShow().getShowServerID() == id)
                return item.getTvShow();
        }

        return show;
    }

    /**
     * @return A List Adapter for Listings processing
     */
    protected TVProStickyListAdapterBase getBaseListAdapter() {
        // An existing adapter is returned whatever its type; a listings adapter is made only when
        // none exists and the fragment is attached, otherwise null.
        if (adapter != null)
            return adapter;

        if (adapter == null && getActivity() != null) { //Ideally it should not reach this point
            adapter = new TVProListingsAdapter(getActivity());
            return adapter;
        }

        return null;
    }

    /**
     * Builds a new listener on each call; it routes the clicked view's id through the same
     * handling as menu items.
     */
    private View.OnClickListener getClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If one of those events occurs, close the navigation drawer
                handleMenuItems(v.getId());
            }
        };
    }

    /**
     * @return A List Adapter for Recommendations processing
     */
    protected TVProStickyListAdapterBase getRecommendationsListAdapter() {
        // Recommendations use the generic adapter with the recommendation row layout, and follow
        // the same create-once rule as the other factories.
        if (adapter == null && getActivity() != null) {
            adapter = new TVProGenricListAdapter(getActivity(), R.layout.tvpro_recommend_row_content);
            return adapter;
        }

        if (adapter != null)
            return adapter;

        return null;
    }

    /**
     * Returns null when the list or its wrapped list is missing; otherwise a bundle with the first
     * visible position under RESTORE_POSITION.
     */
    protected Bundle getRestoreBundle() {
        int position;
        Bundle bundle = null;

        if (mStickyList != null) {
            if (mStickyList.getWrappedList() != null) {
                position = mStickyList.getWrappedList().getFirstVisiblePosition();

                bundle = new Bundle();
                bundle.putInt(RESTORE_POSITION, position);
            }
        }
        return bundle;
    }

    public OnShowSelectedListenerInt getShowSelectedCallback() {
        return showSelectedCallback;
    }

    public void setShowSelectedCallback(
            OnShowSelectedListenerInt showSelectedCallback) {
        this.showSelectedCallback = showSelectedCallback;
    }

    /**
     * @return A List Adapter for Users content processing
     */
    protected TVProStickyListAdapterBase getUserListAdapter() {
        // User tips get their own adapter class, created only if no adapter exists yet.
        if (adapter == null && getActivity() != null) {
            adapter = new TVProUserTippsAdapter(getActivity());
            return adapter;
        }

        if (adapter != null)
            return adapter;

        return null;
    }

    /**
     * @return A List Adapter for Watchlist processing
     */
    protected TVProStickyListAdapterBase getWatchListAdapter() {
        // Watchlists use the generic adapter with the main row layout.
        if (adapter == null && getActivity() != null) {
            adapter = new TVProGenricListAdapter(getActivity(), R.layout.tvpro_main_row_content);
            return adapter;
        }

        if (adapter != null)
            return adapter;

        return null;
    }

    /**
     * Each case accepts both the capitalised button id and the lower-case menu id, so buttons and
     * menu items behave the same. Returns true for the three actions and false for any other id.
     * The empty bundle is the Firebase event's parameter set.
     */
    private boolean handleMenuItems(int item) {
        Fragment singleFrag = null;
        Bundle b = new Bundle();

        switch (item) {
            case R.id.action_Now:
            case R.id.action_now:
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("now_click",b);
                }
                closeDrawer();
                // Now jumps to the first row, and only when hosted by TVProMainActivity.
                if (mStickyList != null && getActivity() instanceof TVProMainActivity)
                    mStickyList.getWrappedList().setSelection(0);

                if (TVProBaseActivity.dev_tracking != null && tracker != null) {
                    TVProBaseActivity.dev_tracking.setScreenName(tracker + "/now");
                    TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }
                return true;

            case R.id.action_Prime:
            case R.id.action_prime:
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("prime_click",b);
                }
                closeDrawer();
                if (mStickyList != null) {
                    // Prime jumps only if the prime position lies strictly between 0 and the row
                    // count. Example: 50 rows with primePosition 20 selects row 20; with
                    // primePosition 0 or 50 the code below selects row 0 and sends no tracker hit.
                    if (adapter != null && adapter.primePosition > 0 && adapter.primePosition < adapter.getCount()) {
                        mStickyList.getWrappedList().setSelection(adapter.primePosition);

                        if (TVProBaseActivity.dev_tracking != null && tracker != null) {
                            TVProBaseActivity.dev_tracking.setScreenName(tracker + "/primetime");
                            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                        }
                        return true;
                    }
                }

                if (mStickyList != null)
                    mStickyList.getWrappedList().setSelection(0);


                return true;

            case R.id.action_Today:
            case R.id.action_today:
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("today_click",b);
                }
                closeDrawer();
                // Today opens the day picker in place of this content; the cast requires the host
                // to be TVProMainActivity.
                singleFrag = new ShowFutureListFragment();
                ((TVProMainActivity) getActivity()).replaceContentFortransaction(singleFrag, 0, 0);
                if (TVProBaseActivity.dev_tracking != null && tracker != null) {
                    TVProBaseActivity.dev_tracking.setScreenName(tracker + "/dayPicker");
                    TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TVProMainActivity.showObject = null; //we always want to clear the show Object here!
        // Firebase logging stays off (null) if no context is available here.
        if (getContext() != null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated view starts as not saved, so onStop may remove the details fragment again.
        stateSaved = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is bound only when the activity implements the interface; otherwise the
        // current value is kept.
        if (getActivity() instanceof OnShowSelectedListenerInt) {

            try {
                setShowSelectedCallback((OnShowSelectedListenerInt) getActivity());
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString()
                        + " must implement OnShowSelectedListener");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Unbinding on pause means getShowSelectedCallback returns null until the next onResume.
        if (getShowSelectedCallback() != null)
            setShowSelectedCallback(null);

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            // The memory image cache is cleared on every stop while attached.
            TVProImage.getImageCache(getActivity()).clearMem();
            // After onSaveInstanceState the removal is skipped; otherwise it is committed allowing
            // state loss.
            if (detailsFrag != null && !stateSaved) {
                FragmentManager fragMan = getActivity().getSupportFragmentManager();
                fragMan.beginTransaction().remove(detailsFrag).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.


        if (TVProMainActivity.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        handleMenuItems(item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    /**
     * Repaints only the visible rows: each WrapperView's first child that is a RelativeLayout
     * turns white, then the clicked view turns light grey. The position and the given stickyId
     * become the adapter's activated index and activated show ID, which confDetailsFrag reads.
     */
    protected void refreshChecked(AdapterView<?> parentView, View currentView,
                                  int position, int stickyId) {

        for (int i = 0; i < parentView.getChildCount(); i++) {
            View child = parentView.getChildAt(i);

            if (child != null && child instanceof WrapperView) {
                child = ((WrapperView) child).getChildAt(0);

                if (child != null && child instanceof RelativeLayout) {
                    child.setBackgroundColor(Color.WHITE);
                }
            }
        }

        currentView.setBackgroundColor(Color.LTGRAY);
        adapter.setActivatedIndex(position);
        adapter.setActivatedShowID(stickyId);
    }

    /**
     * mStickyList must already be set; only a missing wrapped list is tolerated.
     */
    protected void registerScrollListener() {
        if (mStickyList.getWrappedList() != null)
            mStickyList.getWrappedList().setOnScrollListener(new AbsListView.OnScrollListener() {

                private int lastScrollState = SCROLL_STATE_IDLE;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // True only on the transition out of a fling, for example FLING followed by
                    // IDLE or TOUCH_SCROLL.
                    boolean leftFling = lastScrollState == SCROLL_STATE_FLING && scrollState != SCROLL_STATE_FLING;
                    lastScrollState = scrollState;
                    // The fling flag is true only while the state is FLING and is cleared in the
                    // other two states.
                    if (scrollState == SCROLL_STATE_FLING && adapter != null) {
                        adapter.setFlingDetected(true);
                    } else if (scrollState == SCROLL_STATE_IDLE && adapter != null) {
                        adapter.setFlingDetected(false);
                    } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL && adapter != null) {
                        adapter.setFlingDetected(false);
                    }
                    // Rows bound during the fling got only the logo; they are bound again to load
                    // their images.
                    if (leftFling && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Scroll callbacks clear the flag only while the list is not in the fling
                    // state.
                    if (adapter != null && lastScrollState != SCROLL_STATE_FLING) {
                        adapter.setFlingDetected(false);
                    }

                }
            });
    }

    /**
     * Walks the children of vGroup's first child, which must be a ViewGroup. For each
     * RelativeLayout whose first child is a TextView with text equal to the given text (case
     * ignored), the text colour is set. Non-matching views are not reset, so earlier highlights
     * remain.
     */
    public void setViewColor(CharSequence text, ViewGroup vGroup,
                             Context context) {
        // Highlights the row text that matches the given text

        View contentView = vGroup.getChildAt(0);
        ViewGroup cast = ((ViewGroup) contentView);
        int cnt = cast.getChildCount();

        for (int i = 0; i < cnt; i++) {
            View child = ((ViewGroup) vGroup.getChildAt(0)).getChildAt(i);

            if (child instanceof RelativeLayout) {
                child = ((RelativeLayout) child).getChildAt(0);

                if (child instanceof TextView) {
                    TextView tView = (TextView) child;
                    String currTextString = tView.getText().toString();

                    if (currTextString.equalsIgnoreCase(text.toString())) {
                        tView.setTextColor(context.getResources().getColor(R.color.listings_horizontal_enable));
                    }
                }
            }
        }

    }

    /**
     * Labels the Today button from TVProMainActivity.SHOW_ENABLED. For today the Now label is left
     * as it is; for tomorrow the Today button shows the tomorrow string and Now shows the "all"
     * string. Any other day shows the weekday abbreviation with day and month, formatted with the
     * German locale, and also switches Now to "all".
     */
    protected void updateActionTodayText(LinearLayout root) {
        Date day;
        Calendar calendar, tom;
        day = TVProMainActivity.SHOW_ENABLED;
        tom = Calendar.getInstance();
        calendar = Calendar.getInstance();
        calendar.setTime(day);

        tom.setTime(new Date());
        tom.add(Calendar.DAY_OF_YEAR, 1);

        if (TVProDateTimeUtil.isToday(calendar.getTime())) {
            ((Button) root.findViewById(R.id.action_Today)).setText(getResources().getString(R.string.actionbar_today));
        } else if (TVProDateTimeUtil.isTomorrow(day)) {
            ((Button) root.findViewById(R.id.action_Today)).setText(getResources().getString(R.string.actionbar_tomorrow));
            ((Button) root.findViewById(R.id.action_Now)).setText(getResources().getString(R.string.actionbar_all));
        } else {
            SimpleDateFormat df = new SimpleDateFormat("EE dd.MM.", Locale.GERMANY);
            ((Button) root.findViewById(R.id.action_Today)).setText(df.format(day));
            ((Button) root.findViewById(R.id.action_Now)).setText(getResources().getString(R.string.actionbar_all));
        }
    }

    /**
     * Same labelling as the button version, applied to the lower-case menu item ids; both items
     * must exist in the menu.
     */
    protected void updateActionTodayText(Menu menu) {
        Date day;
        Calendar calendar, tom;
        day = TVProMainActivity.SHOW_ENABLED;
        tom = Calendar.getInstance();
        calendar = Calendar.getInstance();
        calendar.setTime(day);

        tom.setTime(new Date());
        tom.add(Calendar.DAY_OF_YEAR, 1);

        if (TVProDateTimeUtil.isToday(calendar.getTime())) {
            (menu.findItem(R.id.action_today)).setTitle(getResources().getString(R.string.actionbar_today));
        } else if (TVProDateTimeUtil.isTomorrow(day)) {
            (menu.findItem(R.id.action_today)).setTitle(getResources().getString(R.string.actionbar_tomorrow));
            (menu.findItem(R.id.action_now)).setTitle(getResources().getString(R.string.actionbar_all));
        } else {
            SimpleDateFormat df = new SimpleDateFormat("EE dd.MM.", Locale.GERMANY);
            (menu.findItem(R.id.action_today)).setTitle(df.format(day));
            (menu.findItem(R.id.action_now)).setTitle(getResources().getString(R.string.actionbar_all));
        }
    }

    /**
     * List fragments report an empty title.
     */
    @Override
    protected String getTitle() {
        return "";
    }

    /**
     * Implemented by each subclass to apply a filter chosen through the given view.
     */
    public abstract void notifyFilter(View view);

}
