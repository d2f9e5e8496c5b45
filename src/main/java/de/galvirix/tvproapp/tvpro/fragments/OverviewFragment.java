/*
 * Builds a scrollable TV-guide grid: one vertical column of shows per channel, placed by minutes
 * since 05:00, with a channel header row and a time ruler that scroll in step with the content.
 * onResume loads the channel list, sizes the layouts and posts initRun. initRun calls
 * prepareGridData to split the shared show data by channel, has processData and populateList build
 * one CustomLinearLayout per channel, restores the scroll position and then starts refreshLists.
 * Scroll callbacks copy offsets between the three scroll views, and every fourth callback posts
 * refreshRun, which fills columns that come on screen and clears those that leave it. A separate
 * handler loop moves the current-time line every 40 seconds.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.adapters.OverviewContentAdapter;
import de.galvirix.tvproapp.tvpro.adapters.OverviewHorizontalScrollerAdapter;
import de.galvirix.tvproapp.tvpro.contracts.OnFragmentAttachedListenerInt;
import de.galvirix.tvproapp.tvpro.contracts.OnShowSelectedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.settings.ShowFutureListFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.gridview.CustomLinearLayout;
import de.galvirix.tvproapp.tvpro.gridview.OverviewHorizontalScrollView;
import de.galvirix.tvproapp.tvpro.gridview.OverviewMainContentScrollView;
import de.galvirix.tvproapp.tvpro.gridview.OverviewVerticalScrollView;
import de.galvirix.tvproapp.tvpro.gridview.ScrollViewListenerInt;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.utils.TVProDateTimeUtil;
import de.galvirix.tvproapp.tvpro.utils.TVProMiscUtil;
import de.galvirix.tvproapp.tvpro.utils.TypefaceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows a grid (side to side) view of multiple rows(channels) and columns(shows).
 */
@SuppressWarnings("all")
public class OverviewFragment extends BaseSimpleFragment implements ScrollViewListenerInt {

   /**
    * Whether the grid shows detailed items. It is loaded from the SHOW_DETAILS_GRID preference in
    * onResume and changed by the checkbox; being static, it is shared by every instance of this
    * fragment.
    */
   public  static boolean                               sShowDetails;
   /**
    * Screen bounds cached lazily by onScreen; a value of 0 means they have not been measured yet.
    */
   private static int                                   screenH;
   private static int                                   screenW;
   /**
    * One CustomLinearLayout per channel, added in channelList order by populateList; processData
    * and onDestroyView clean up each entry and then clear the list.
    */
   private final  ArrayList<CustomLinearLayout>         listsHolder         =new ArrayList<>();
   /**
    * Runs the self-reposting time-bar loop. The no-argument Handler constructors here bind to the
    * Looper of the thread that constructs the fragment.
    */
   private final  Handler                               refreshTimerHandler =new Handler();
   Handler    handle =new Handler();
   Handler    initHandle =new Handler();
   /**
    * Per-channel show lists from prepareGridData; index i holds the shows of channelList index i.
    */
   private ArrayList<ArrayList<TVShowBase>> arrayList;
   private RelativeLayout         contentLayoutHolder;
   private CheckBox               detailsCheckbox;
   private LinearLayout contentLayout;
   /**
    * scrolling counts content scroll callbacks so that only every second one is copied to the
    * header and ruler; gridScroll gates the scroll tracking hit.
    */
   private int scrolling  , gridScroll;
   /**
    * True while the content view pushes its offsets to the header and ruler, so their own scroll
    * callbacks do not push the offsets back into the content view in a loop.
    */
   private boolean isScrolling;
   /**
    * Counts scroll callbacks of all three views; every fourth one may post refreshRun.
    */
   private int     updateCounter;
   private OverviewVerticalScrollView     timeSlideHolder     =null;
   private List<Channel>          channelList;
   private LinearLayout.LayoutParams listParams;
   /**
    * Set just before the subscription screen is launched, so the next onResume skips rebuilding
    * the grid; that onResume resets it.
    */
   public  boolean restoreResume;
   private OnFragmentAttachedListenerInt  attachCallback;
   private OnShowSelectedListenerInt showSelectedCallback;
   private LayoutInflater          inflater;
   private OverviewMainContentScrollView mainContentHolder;
   private OverviewHorizontalScrollView  sendersListHolder;
   private View                   rootView;
   /**
    * True from the moment refreshRun starts until refreshLists ends, so repeated posts do not run
    * refreshLists twice; onScrollChanged also checks it before posting.
    */
   private boolean                refreshing;
   /**
    * Saved scroll offsets read by restorePosition; when timeY is 0 it scrolls to the current time
    * instead.
    */
   private int timeY, sendersX;
   private TextView timeText;
   private View     timeLine;
   private OverviewHorizontalScrollerAdapter horizontalListAdapter;
   /**
    * Guarded by refreshing. The flag is cleared at the end of refreshLists, which lets the next
    * post run.
    */
   private final Runnable refreshRun = new Runnable() {
      @Override
      public void run() {
         if (!refreshing) {
            refreshing = true;
            refreshLists();
         }
      }
   };
   /**
    * Reposts itself every 40000 ms even when the fragment has no activity, so the loop keeps
    * running until onDestroyView or callTimebarUpdateTask removes it. The view update goes through
    * runOnUiThread.
    */
   private final Runnable refreshTimeBarRunnable = new Runnable() {
      public void run() {
         if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  refreshTimeView();
               }
            });
         }
         refreshTimerHandler.postDelayed(this, 40000);
      }
   };
   /**
    * The order matters: processData must fill listsHolder and contentLayout before restorePosition
    * scrolls, and refreshRun can only pick visible columns once they exist.
    */
   private final Runnable          initRun              = new Runnable() {
      public void run() {
         processData();
         restorePosition();
         handle.post(refreshRun);
      }
   };

   /**
    * Converts the time since the most recent 05:00 into a pixel offset. Before 05:00 the calendar
    * moves to 05:00 of the previous day. Example: at 03:30 the elapsed time is 22 h 30 min, which
    * is 1350 minutes; at 14:20 it is 560 minutes. The minutes are then multiplied by
    * overview_dip_per_minute. The millisecond difference stays under one day, so it fits in an
    * int, and the integer division drops seconds.
    */
   private float getNow() {
      Calendar calendar=Calendar.getInstance();
      Date     nowTime =calendar.getTime();
      if (calendar.get(Calendar.HOUR_OF_DAY)<5) {
         calendar.add(Calendar.DAY_OF_YEAR, -1);
         calendar.set(Calendar.HOUR_OF_DAY, 5);
         calendar.set(Calendar.MINUTE, 0);
      }else{
         calendar.set(Calendar.HOUR_OF_DAY, 5);
         calendar.set(Calendar.MINUTE, 0);
      }

      return (((int)(nowTime.getTime()-calendar.getTimeInMillis()))/60000)*getResources().getDimension(R.dimen.overview_dip_per_minute);
   }

   /**
    * Pixel offset of 20:15 from 05:00 on the same day: 15 h 15 min is 915 minutes, times
    * overview_dip_per_minute.
    */
   private float getPrime() {
      Calendar primeTimeStart =Calendar.getInstance();
      primeTimeStart.set(Calendar.HOUR_OF_DAY, 5);
      primeTimeStart.set(Calendar.MINUTE, 0);

      Calendar primeTimeEnd =Calendar.getInstance();
      primeTimeEnd.set(Calendar.HOUR_OF_DAY, 20);
      primeTimeEnd.set(Calendar.MINUTE, 15);

      return (((int)(primeTimeEnd.getTimeInMillis()-primeTimeStart.getTimeInMillis()))/60000)*getResources().getDimension(R.dimen.overview_dip_per_minute);
   }

   public OnFragmentAttachedListenerInt getFragmentAttachedCallback() {
      return attachCallback;
   }

   public void setFragmentAttachedCallback(OnFragmentAttachedListenerInt callback) {
      attachCallback =callback;
   }

   public OnShowSelectedListenerInt getShowSelectedCallback() {
      return showSelectedCallback;
   }

   public void setShowSelectedCallback(OnShowSelectedListenerInt showSelectedCallback) {
      this.showSelectedCallback=showSelectedCallback;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Removes every pending runnable from each queue it may have been posted to. initRun is also
      // removed from mainContentHolder. Afterwards nothing touches views that are gone.
      handle.removeCallbacks(this.refreshRun);
      initHandle.removeCallbacks(this.initRun);
      if (mainContentHolder!=null) {
         mainContentHolder.removeCallbacks(this.initRun);
      }
      if (refreshTimerHandler!=null) {
         refreshTimerHandler.removeCallbacks(this.refreshTimeBarRunnable);
      }
      // Each column is cleaned up before the list is emptied; processData rebuilds the list later.
      if (listsHolder!=null) {
         for (CustomLinearLayout laList : listsHolder) {
            laList.cleanUP();
         }
         listsHolder.clear();
      }
   }

   /**
    * Returns true for any time from 05:00 to 23:59 and false from 00:00 to 04:59, because the
    * minute test holds for every minute value.
    */
   private boolean isAtAfter5(Date objDate) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(objDate);

      int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);

      return hourOfDay >= 5 && min >= 0;
   }

   /**
    * Visibility checker & position
    */
   public static boolean onScreen(View view, Context activity) {
      // A view counts as off screen when its right or bottom edge lies left of or above the
      // origin, or when its left or top edge lies beyond the cached screen size. The size is read
      // once; on the getSize path both cached bounds take the longer display side.
      int[] position = {-1, -1};
      view.getLocationOnScreen(position);
      if (position[0] + view.getWidth()<0) {
         return false;
      }
      if (position[1] + view.getHeight()<0) {
         return false;
      }
      if (screenW==0||screenH==0) {
         if (activity==null) {
            return false;
         }
         Display display=((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         try {//Compatibility support for getsize if no API 13
            Point size =new Point();
            display.getSize(size);
            if (size.x>size.y) {
               screenW=size.x;
               screenH=size.x;
            }else{
               screenW=size.y;
               screenH=size.y;
            }
         }catch (NoSuchMethodError ignored) {
            screenW=display.getWidth();
            screenH=display.getHeight();
         }
      }
      if (position[0]>screenW) {
         return false;
      }
      return !(position[1]>screenH);
   }

   /**
    * Starts the periodic refresh of the time line
    */
   private void callTimebarUpdateTask() {
      // Removing before posting keeps repeated onResume calls from starting a second 40-second
      // loop.
      refreshTimerHandler.removeCallbacks(refreshTimeBarRunnable);
      refreshTimerHandler.post(refreshTimeBarRunnable);
   }

   /**
    * Close the drawer if its opened
    */
   protected void closeDrawer() {
      if (getActivity()!=null&&getActivity() instanceof TVProMainActivity) {
         // The drawer layout and list are static fields of the main activity, so the check works
         // without a reference to the instance.
         if (TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList)) {
            TVProMainActivity.mDrawerLayout.closeDrawer(TVProMainActivity.mDrawerList);
         }
      }
   }

   private void configureHorizontalScroller(View rootView) {
      // Copies channelList, so the header adapter gets its own list, sized to the same channels as
      // the content columns.
      ArrayList<Channel> items = new ArrayList<>();
      items.addAll(channelList);

      horizontalListAdapter = new OverviewHorizontalScrollerAdapter(rootView.getContext(), items,this);
      sendersListHolder.setAdapter(rootView.getContext(), horizontalListAdapter);
   }

   private void configureTimeSliderFont(OverviewVerticalScrollView pTimeSliderHolder) {
      // Applies the semibold font to time05TextNextView and to every timeNNTextView that exists.
      // For example, i=7 looks up "time07TextView" and i=15 looks up "time15TextView";
      // getIdentifier returns 0 for ids not in the layout, and that hour is skipped.
      Typeface typeface = TypefaceUtil.getInstance(getActivity()).getOpenSansSemiBoldTypeface();

      int resId = 0;

      View aTime = pTimeSliderHolder.findViewById(R.id.time05TextNextView);
      if (aTime != null) {
         ((TextView) aTime).setTypeface(typeface);
      }

      for (int i = 0; i < 24; i++) {
         if (i < 10) {
            resId = getActivity().getResources().getIdentifier("time0" + i + "TextView" , "id", getActivity().getPackageName());

            if (resId == 0) {
               continue;
            }

            //findViewById() returns null view = no field match

            aTime = pTimeSliderHolder.findViewById(resId);
            if (aTime != null) {
               ((TextView) aTime).setTypeface(typeface);
            }

         } else if (i >= 10) {
            resId = getActivity().getResources().getIdentifier("time" + i + "TextView" , "id", getActivity().getPackageName());

            if (resId == 0) {
               continue;
            }

            aTime = pTimeSliderHolder.findViewById(resId);
            if (aTime != null) {
               ((TextView) aTime).setTypeface(typeface);
            }
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
      setHasOptionsMenu(true);
      if (TVProBaseActivity.dev_tracking!=null) {
         TVProBaseActivity.dev_tracking.setScreenName("start/grid");
         TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      rootView = inflater.inflate(R.layout.tvpro_gridview_main_layout, container, false);

      /**
       * @see ScrollViewListenerInt
       */
      timeSlideHolder = (OverviewVerticalScrollView) rootView.findViewById(R.id.scrollViewVertical);
      // All three scroll views report to onScrollChanged, which keeps them aligned.
      timeSlideHolder.setScrollViewListener(this);

      mainContentHolder = (OverviewMainContentScrollView) rootView.findViewById(R.id.scrollViewContent);
      mainContentHolder.setScrollViewListener(this);

      sendersListHolder = (OverviewHorizontalScrollView) rootView.findViewById(R.id.scrollViewHorizontal);
      sendersListHolder.setScrollViewListener(this);

      contentLayout = (LinearLayout) rootView.findViewById(R.id.scrollViewContentHolder);

      contentLayoutHolder = (RelativeLayout) rootView.findViewById(R.id.scrollViewContentHolderParent);

      timeText = (TextView) rootView.findViewById(R.id.time_bar_text);

      timeLine = rootView.findViewById(R.id.timeline_now_line);

      detailsCheckbox = (CheckBox) rootView.findViewById(R.id.detailsCheckBox);

      return rootView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      ((AppCompatActivity) getActivity()).getSupportActionBar().show();
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.header_overview);
      TVProBaseActivity.mTitle = getResources().getString(R.string.header_overview);

      TVProMainActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);

      // Stored for populateList, which inflates one column layout per channel.
      inflater = (LayoutInflater) getActivity().getSystemService((Context.LAYOUT_INFLATER_SERVICE));
   }

   @Override
   public void onResume() {
      // On resume the fragment re-registers with the activity, then rebuilds the grid unless it is
      // returning from the subscription screen that the details checkbox opened.
      TVProMainActivity.shutdownImageTaskPool();
      if (getActivity()!=null) {
         setFragmentAttachedCallback((OnFragmentAttachedListenerInt) getActivity());
         getFragmentAttachedCallback().onfragmentAttachedListener(this.getTitle(), this);

         //Needs to be re-attached in case it exists
         setShowSelectedCallback((OnShowSelectedListenerInt)getActivity());

      }
      if (!restoreResume) {
         // Without an active subscription the details preference is forced back to false, so the
         // checkbox always starts unchecked in that case.
         if (!SubscriptionManager.getInstance().isGoldActive()) {
            TVProPreferenceUtil.storeStringPrefByKey("SHOW_DETAILS_GRID", Boolean.toString(false), getActivity());
         }
         sShowDetails=Boolean.parseBoolean(TVProPreferenceUtil.getStringPrefByKey("SHOW_DETAILS_GRID", getActivity()));
         detailsCheckbox.setChecked(sShowDetails);
         // Only the channel count is compared. When it changes, the old lists, columns and views
         // are discarded so processData rebuilds them for the new channels.
         if (channelList==null) {
            channelList=Channel.getChannels(getActivity());
         }else if (channelList.size()!= Channel.getChannels(getActivity()).size()) {
            channelList=Channel.getChannels(getActivity());
            if (arrayList!=null) {
               arrayList.clear();
            }
            if (listsHolder!=null) {
               listsHolder.clear();
            }
            if (contentLayout!=null) {
               contentLayout.removeAllViews();
            }
         }
         // These run after channelList is set, because the header adapter and the layout width
         // both depend on it.
         configureHorizontalScroller(rootView);
         updateLayoutBounds(rootView);
         configureTimeSliderFont(timeSlideHolder);
         if (getActivity()!=null) {
            // Posted rather than called, so the data work runs on a later turn of the message loop
            // after onResume returns.
            initHandle.post(initRun);
         }
         callTimebarUpdateTask();
         // Checking the box without an active subscription starts a 6000 ms Timer. The Timer runs
         // on a background thread, hence runOnUiThread. It then opens the subscription screen,
         // unchecks the box and stores false. Unchecking fires this listener again with false,
         // which stores false and refreshes the details.
         detailsCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (isChecked) {
                  sShowDetails=true;
                  if (!SubscriptionManager.getInstance().isGoldActive()) {
                     Timer countdown=new Timer();
                     countdown.schedule(new TimerTask() {
                        @Override
                        public void run() {
                           if (getActivity()!=null) {
                              getActivity().runOnUiThread(new Runnable() {
                                 public void run() {
                                    restoreResume=true;
                                    Intent sbIntent=new Intent(getActivity(), SubscriptionActivity.class);
                                    sbIntent.putExtra("PREF_FRAG_SCREEN_ID", 115);
                                    if (!(SubscriptionManager.getInstance().isGoldActive()||TVProMiscUtil.isKindleFire())) {
                                       sbIntent.putExtra("LaunchFrom", 99999);
                                    }
                                    startActivity(sbIntent);
                                    detailsCheckbox.setChecked(false);
                                    TVProPreferenceUtil.storeStringPrefByKey("SHOW_DETAILS_GRID", Boolean.toString(false), getActivity());
                                 }
                              });
                           }

                        }
                     }, 6000);
                  }
               }else{
                  sShowDetails=false;
               }
               // The new state is saved and applied to the visible columns at once, even while the
               // 6-second countdown is pending.
               TVProPreferenceUtil.storeStringPrefByKey("SHOW_DETAILS_GRID",Boolean.toString(isChecked),getActivity());
               refreshDetails();
            }
         });
      }else{
         restoreResume=false;
      }
      // The superclass call comes last, after all grid setup is done.
      super.onResume();
   }

   @Override
   public void onPause() {

      // The activity callbacks are released here and set again in the next onResume.
      if (getFragmentAttachedCallback() != null) {
         setFragmentAttachedCallback(null);
      }
      setShowSelectedCallback(null);

      super.onPause();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Refresh menu before creating the options (must)
      menu.clear();
      inflater.inflate(R.menu.menu_listings, menu);

      // Sets the titles of the day and now items from the selected day, so action_now can later
      // tell which mode it is in.
      updateActionTodayText(menu);

      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // The drawer toggle handles the home button before any grid action.
      if (TVProMainActivity.mDrawerToggle.onOptionsItemSelected(item)) {
         return true;
      }

      switch (item.getItemId()) {
         case R.id.action_now:
            // The title equals actionbar_now only when today is shown. In that case both views
            // scroll to 120 px above the current time, and refreshLists fills the newly visible
            // columns. For another day, updateActionTodayText renamed the item to actionbar_all,
            // and the grid jumps to the top.
            if (item.getTitle().toString().equalsIgnoreCase(getResources().getString(R.string.actionbar_now))) {
               int nowScrollY = (int) getNow()-120;
               mainContentHolder.setScrollY(nowScrollY);
               timeSlideHolder.setScrollY(nowScrollY);
               refreshLists();
            }else{
               mainContentHolder.setScrollY(0);
               timeSlideHolder.setScrollY(0);
            }
            return true;
         case R.id.action_prime:
            // Same pattern for 20:15. For example, 915 minutes times the dip-per-minute value,
            // minus 120 px, so the slot is not flush with the top edge.
            int primeScrollY = (int) getPrime()-120;
            mainContentHolder.setScrollY(primeScrollY);
            timeSlideHolder.setScrollY(primeScrollY);
            refreshLists();
            return true;
         case R.id.action_today:
            // With an active subscription the day picker replaces this fragment; otherwise the
            // subscription screen opens and the banner event is logged.
            if(SubscriptionManager.getInstance().isGoldActive()){

               closeDrawer();

               ShowFutureListFragment fragment = new ShowFutureListFragment();

               ((TVProMainActivity)getActivity()).replaceContentFortransaction(fragment, 0, 0);
               if (TVProBaseActivity.dev_tracking!=null) {
                  TVProBaseActivity.dev_tracking.setScreenName("start/grid/dayPicker");
                  TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
               }
            }else{//No gold: open the subscription screen
               Intent sbIntent = new Intent(getActivity(), SubscriptionActivity.class);

               if (!TVProMiscUtil.isKindleFire()) {
                  sbIntent.putExtra("LaunchFrom", 99999);
               }

               startActivity(sbIntent);

               if (getContext() != null) {
                  FirebaseAnalytics.getInstance(getContext()).logEvent("gold_banner_grid", new Bundle());
                  SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("gold_banner_grid");
               }
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onScrollChanged(FrameLayout scrollView, int x, int y, int oldX, int oldY) {

      // The header drives the content x offset, and the ruler drives the content y offset. Content
      // scrolls are copied back to both on every second callback (counts 2, 4, 6 …). isScrolling
      // is raised meanwhile so the header and ruler callbacks are ignored.
      if (scrollView==sendersListHolder&&!isScrolling) {
         mainContentHolder.scrollTo(scrollView.getScrollX(),mainContentHolder.getScrollY());
      }else if (scrollView== timeSlideHolder&&!isScrolling) {
         mainContentHolder.scrollTo(mainContentHolder.getScrollX(),scrollView.getScrollY());
      }else if (scrollView==mainContentHolder&&++scrolling%2==0) {
         isScrolling=true;
         // Drops a pending refresh, since the columns on screen are about to change.
         mainContentHolder.removeCallbacks(refreshRun);
         timeSlideHolder.scrollTo(scrollView.getScrollX(),y);
         sendersListHolder.scrollTo(scrollView.getScrollX(),y);
         isScrolling=false;
         scrolling=0;
      }
      updateCounter++;
      // Throttles loading: only every fourth scroll callback (4, 8, 12 …) posts refreshRun, and
      // only if no refresh is already running.
      if (!refreshing&&updateCounter%4==0) {
         mainContentHolder.post(refreshRun);
         updateCounter=0;
      }
      if (TVProBaseActivity.dev_tracking!=null) {
         // gridScroll is reset to 0 after each hit, so the modulo check decides when the next hit
         // is sent.
         if (gridScroll%10==0) {
            TVProBaseActivity.dev_tracking.setScreenName("start/grid/scrolled");
            TVProBaseActivity.dev_tracking.send(new HitBuilders.AppViewBuilder().build());
            gridScroll=0;
         }
      }

   }

   /**
    * Adds the shows of one channel as an individual list to the grid.
    *
    * @param tvShowsList ; the list containing the tv shows of one channel
    *
    * Assigns data to grid view items.
    */
   private void populateList(ArrayList<TVShowBase> tvShowsList) {
      // Builds one column for a channel. Duplicates are removed and the shows are sorted by
      // TVShowBase's natural order. When the first show starts at or after 05:00, a dummy item
      // carrying its start time goes first. The column is added to listsHolder even when the list
      // is empty.
      if (getActivity()!=null) {
         OverviewContentAdapter<SimpleGridItems> adt =new OverviewContentAdapter<>(getActivity(), R.layout.tvpro_gridview_content_items);

         CustomLinearLayout listHolder =(CustomLinearLayout)inflater.inflate(R.layout.tvpro_gridview_list, null);
         listsHolder.add(listHolder);
         listHolder.setLayoutParams(listParams);

         if (!tvShowsList.isEmpty()) {
            // Sorting follows removeDuplicates, so the first element is the earliest show used for
            // the spacer test.
            ArrayList<TVShowBase> tvSL =TVProFragmentsUtil.removeDuplicates(tvShowsList,true);
            Collections.sort(tvSL);
            if (!tvSL.isEmpty()) {
               TVShowBase firstShow =tvSL.get(0);
               if (isAtAfter5(firstShow.getShowStatus())) {
                  SimpleGridItems dummyShow =new SimpleGridItems();
                  dummyShow.isDummy=true;
                  dummyShow.timeNext=firstShow.getShowStatus();
                  adt.getMContent().add(dummyShow);
               }
               for (TVShowBase grid_show : tvSL) {
                  SimpleGridItems item =new SimpleGridItems();
                  item.isDummy=false;
                  item.show=grid_show;
                  adt.getMContent().add(item);
               }
               listHolder.setAdapter(adt);
               adt.setItemClickListener(this);
               contentLayout.addView(listHolder);
            }
         }
         // Empty or fully deduplicated lists still get an adapter and a place in contentLayout.
         // Each channel therefore keeps a column, and listsHolder stays aligned with the header.
         if (listHolder.getParent()==null) {
            listHolder.setAdapter(adt);
            adt.setItemClickListener(this);
            contentLayout.addView(listHolder);
         }
      }
   }

   public ArrayList<ArrayList<TVShowBase>> prepareGridData(Activity activity) {
      // Takes a snapshot of the shared show data: all shows with an active subscription, otherwise
      // only today's. Each channel then scans the whole snapshot, so the cost is channels × shows.
      CopyOnWriteArrayList<TVShowBase> sortedShowsCopy =new CopyOnWriteArrayList<>();
      if (SubscriptionManager.getInstance().isGoldActive()) {
         sortedShowsCopy.addAll(TVProSharedDataHolder.getInstance().getShows());
      }else{
         sortedShowsCopy.addAll(TVProSharedDataHolder.getInstance().getTodaysShow());
      }
      ArrayList<ArrayList<TVShowBase>> listOfLists =new ArrayList<>();
      for (int i =0;i<channelList.size();i++) {
         ArrayList<TVShowBase> perSenderList =new ArrayList<>();
         for (TVShowBase aSortedShowsCopy : sortedShowsCopy) {
            // Shows with no provider, or whose provider server ID matches no channel, fall into no
            // list and are not shown.
            if(aSortedShowsCopy.getShowProvider()!=null&&aSortedShowsCopy.getShowProvider().getProviderServerID()==channelList.get(i).getID()) {
               perSenderList.add(aSortedShowsCopy);
            }
         }
         listOfLists.add(perSenderList);
      }
      return listOfLists;
   }

   private void processData() {
      // Rebuilds the grid from scratch. Old columns are cleaned up and removed before new ones are
      // added, so listsHolder never mixes old and new columns.
      if(getActivity()!=null){
         arrayList = prepareGridData(getActivity());
         for (CustomLinearLayout laList : listsHolder) {
            laList.cleanUP();
         }
         listsHolder.clear();
         contentLayout.removeAllViews();
         if (arrayList != null&&!arrayList.isEmpty()) {
            for (final ArrayList<TVShowBase> tvShowsListItem : arrayList) {
               populateList(tvShowsListItem);
            }
         }
      }
   }

   private void refreshDetails() {
      // Each column gets a thread that checks visibility, and a visible column gets a second
      // thread that refreshes its details. Off-screen columns are left as they are.
      for (final CustomLinearLayout layout : listsHolder) {
         new Thread(new Runnable() {
            @Override
            public void run() {
               if (onScreen(layout, getActivity())) {
                  new Thread(new Runnable() {
                     @Override
                     public void run() {
                        layout.refreshDetails(getActivity());
                     }
                  })
                          .start();
               }

            }
         }).start();
      }
   }

   private void refreshLists() {
      // Loads columns lazily. A column that is visible and not yet loaded is marked and filled on
      // a background thread. A loaded column that has left the screen is unmarked and cleaned up.
      // Only columns near the viewport therefore hold views.
      for (CustomLinearLayout layout : listsHolder) {
         if (!layout.isInit()&&onScreen(layout, getActivity())) {
            layout.setInit(true);
            new Thread(new Runnable() {
               @Override
               public void run() {
                  layout.populateViews(getActivity());
               }
            })
                    .start();
         } else if (layout.isInit()&&!onScreen(layout, getActivity())) {
            layout.setInit(false);
            layout.cleanUP();
         }
      }
      // The flag is cleared once the threads are started, not when they finish, so the next
      // scroll-driven refresh may overlap a running fill.
      refreshing=false;
   }

   /**
    * Refresh time bar every 40 seconds.
    * The visual position of time bar to sync properly with the content
    */
   private void refreshTimeView() {

      // Places the time label at the now offset plus 15 units converted by getPX. The line then
      // goes to the label's vertical centre plus the header height, so it sits in the content area
      // below the channel row.
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

      float newPos = getNow();
      float h_times3 = TVProMiscUtil.getPX(15.0F);
      timeText.setY(newPos + h_times3);

      String newTime = sdf.format(new Date());
      timeText.setText(newTime);
      timeText.setTypeface(TypefaceUtil.getInstance(getActivity()).getOpenSansLightTypeface());

      newPos = timeText.getY() + (timeText.getTextSize()/2) + (sendersListHolder.getHeight());
      timeLine.setY(newPos);
   }

   /**
    * restorePosition.
    */
   private void restorePosition() {
      // With no saved offset the content scrolls smoothly to the current time; isAdded guards
      // getNow's use of resources.
      if (timeY==0) {
         if (isAdded()) {
            this.mainContentHolder.smoothScrollTo(mainContentHolder.getScrollX(), (int) getNow());
         }
      }else{
         this.mainContentHolder.smoothScrollTo(sendersX, timeY);
      }
   }

   protected void updateActionTodayText(Menu menu) {
      // Chooses the menu titles and the visibility of the time bar from the selected day. With an
      // active subscription: today keeps the now line; tomorrow or any later day renames
      // action_now to "all" and hides the line, and later days are shown as a German-formatted
      // weekday and date. Without a subscription, only the today title is set.
      Date showEnabledDate = TVProMainActivity.SHOW_ENABLED;
      Calendar todayCalendar = Calendar.getInstance();
      Calendar currCal = Calendar.getInstance();
      currCal.setTime(showEnabledDate);
      todayCalendar.setTime(new Date());
      todayCalendar.add(Calendar.DAY_OF_YEAR, 1);

      if (SubscriptionManager.getInstance().isGoldActive()) {
         if (TVProDateTimeUtil.isToday(currCal.getTime())) {
            menu.findItem(R.id.action_today).setTitle(getResources().getString(R.string.actionbar_today));
            if (timeText!=null) {
               timeText.setVisibility(View.VISIBLE);
            }
            if (timeLine!=null) {
               timeLine.setVisibility(View.VISIBLE);
            }
         } else if (TVProDateTimeUtil.isTomorrow(showEnabledDate)) {
            menu.findItem(R.id.action_today).setTitle(getResources().getString(R.string.actionbar_tomorrow));
            menu.findItem(R.id.action_now).setTitle(getResources().getString(R.string.actionbar_all));
            if (timeText!=null) {
               timeText.setVisibility(View.GONE);
            }
            if (timeLine!=null) {
               timeLine.setVisibility(View.GONE);
            }
         } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE dd.MM.", Locale.GERMANY);
            menu.findItem(R.id.action_today).setTitle(simpleDateFormat.format(showEnabledDate));
            menu.findItem(R.id.action_now).setTitle(getResources().getString(R.string.actionbar_all));
            if (timeText!=null) {
               timeText.setVisibility(View.GONE);
            }
            if (timeLine!=null) {
               timeLine.setVisibility(View.GONE);
            }
         }
      }else{
         menu.findItem(R.id.action_today).setTitle(getResources().getString(R.string.actionbar_today));
      }
   }

   /**
    * updateLayoutBounds.
    *
    * @param rootView ; the root view
    *
    *                 Updates the bounds of the layouts depending on the number of channels
    */

   private void updateLayoutBounds(View rootView) {
      // Total width is one row width per channel plus the time bar width. For example, 10 channels
      // of 100 px and a 50 px bar give 1050 px. Every content layer gets this width and the fixed
      // grid height.
      int width = (int) (getResources().getDimension(R.dimen.overview_row_width) * channelList.size() + getResources().getDimension(R.dimen.overview_time_bar_width));
      int height = (int) getResources().getDimension(R.dimen.overview_mx_grid_height);

      ViewGroup.LayoutParams layoutParams = sendersListHolder.getLayoutParams();
      layoutParams.width = width;
      sendersListHolder.setLayoutParams(layoutParams);

      layoutParams = mainContentHolder.getLayoutParams();
      layoutParams.height = (int) (height);
      layoutParams.width = width;
      mainContentHolder.setLayoutParams(layoutParams);

      layoutParams = contentLayoutHolder.getLayoutParams();
      layoutParams.height = (int) (height);
      layoutParams.width = width;
      contentLayoutHolder.setLayoutParams(layoutParams);

      layoutParams = contentLayout.getLayoutParams();
      layoutParams.height = (int) (height);
      layoutParams.width = width;
      contentLayout.setLayoutParams(layoutParams);

      // The time ruler only gets the height; its width stays as the layout defines it.
      layoutParams = timeSlideHolder.getLayoutParams();
      layoutParams.height = (int) (height);
      timeSlideHolder.setLayoutParams(layoutParams);

      // Shared by every column that populateList creates: one row width wide and the full grid
      // height tall.
      listParams = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.overview_row_width),height);

   }

   @Override
   protected String getTitle() {
      // The empty title is passed to the activity through the attach callback in onResume.
      return "";
   }

   /**
    * One adapter entry: either a real show, or a dummy spacer that has no show and holds the start
    * time of the first show.
    */
   public static class SimpleGridItems {
      public TVShowBase   show;//The show object
      public boolean      isDummy;//Set if the list needs to receive a empty area
      public Date         timeNext;//The time the first show starts
   }
}
