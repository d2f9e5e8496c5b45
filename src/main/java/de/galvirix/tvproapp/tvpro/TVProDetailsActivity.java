/*
 * Shows the details of the show held in TVProMainActivity.showObject inside a
 * TVShowDetailFragment, and finishes at once when no show is set. onCreate fills the optional side
 * drawer from the navigation strings in TVProSharedDataHolder and marks the section the main
 * activity had selected. The add-channels and preferences entries are stored in navigate and
 * opened from the drawer toggle's onDrawerClosed; other entries record their nav index in the
 * shared holder and return to the main activity. The window is full screen in portrait and a
 * square popup in landscape, and both onResume and onConfigurationChanged reapply this.
 */
package de.galvirix.tvproapp.tvpro;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.tvproapp.tvpro.adapters.SideNavAdapter;
import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.SideNavItems;

public class TVProDetailsActivity extends TVProBaseActivity {

    /**
     * Copied from the static TVProMainActivity.killable when the activity is created.
     */
    public boolean killable;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The activity title captured in onCreate, shown in the action bar while the drawer is open.
     */
    private CharSequence mDrawerTitle;
    /**
     * The add-channels or preferences entry waiting to be opened once the drawer closes; it is set
     * to the "heute" header string once that screen has been started.
     */
    private String navigate;

    /**
     * Any detail fragment already in the content frame is popped first, so the new one replaces
     * it. A null showObject finishes the activity instead of showing an empty detail view.
     */
    public void initializeDetails() {
        if (getMainContentFrag() instanceof TVShowDetailFragment) {
            getSupportFragmentManager().popBackStack();
        }
        if (TVProMainActivity.showObject != null) {
            TVShowDetailFragment frag = TVShowDetailFragment.newInstance(TVProMainActivity.showObject);
            setMainContentFrag(frag);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commit();
        } else {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read once at creation, so later changes to the main activity's flag are not seen here.
        killable = TVProMainActivity.killable;

        mDrawerTitle = getTitle();

        setContentView(R.layout.tvpro_main_activity_content_frame);

        // Must run after setContentView, because the fragment is placed into R.id.content_frame
        // from that layout.
        initializeDetails();

        // -1 is the default for a missing channelId extra, so analytics are logged only when the
        // caller passed a real channel.
        if (getIntent() != null && getIntent().getIntExtra("channelId", -1) != -1) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("detailview_click", new Bundle());

            Bundle bundle = new Bundle();
            // Concatenating with the empty string turns the int id into the String parameter
            // Firebase expects.
            bundle.putString("channel_id", "" + getIntent().getIntExtra("channelId", -1));
            firebaseAnalytics.logEvent("detailview_open", bundle);
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is set up only when the inflated layout contains drawer_layout; without it
        // mDrawerLayout stays null and setupActionBar creates no toggle.
        if (mDrawerLayout != null) {
            // Set the adapter for the list view
            mDrawerList = (ListView) findViewById(R.id.left_drawer);
            mSideNavAdapter = new SideNavAdapter(this);
            mSideNavAdapter.getMContent().clear();

            // The navigation strings are built lazily, so the first activity to open the drawer
            // fills them.
            if (null == TVProSharedDataHolder.mNavItems) {
                TVProSharedDataHolder.getInstance().getNavHeaderInit(this);
            }

            // Each string becomes one unchecked SideNavItems row, in the order of mNavItems,
            // header rows included.
            for (String navItem : TVProSharedDataHolder.mNavItems) {
                SideNavItems item = new SideNavItems();
                item.checked = false;
                item.text = navItem;
                mSideNavAdapter.getMContent().add(item);
            }
            mDrawerList.setAdapter(mSideNavAdapter);
            // Set the list's click listener
            mDrawerList.setOnItemClickListener(new TVProDetailsActivity.DrawerItemClickListener());
            mSideNavAdapter.notifyDataSetChanged();

            //select correct item as marked in main activity
            setItemChecked(TVProMainActivity.fragIndexTitle);
            // Remembering the current section lets selectItem ignore a click on the section that
            // is already shown.
            mPositionText = TVProMainActivity.fragIndexTitle;

        }

        setupActionBar();
    }

    /**
     * Handles clicks on side navigation items; header rows are ignored.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            for (int idx : TVProSharedDataHolder.mNavHeaderIndex) {
                if (position == idx) {
                    return;
                }
            }

            Object tag = view.getTag();

            if (null != tag && tag instanceof SideNavItems) {
                SideNavItems item = (SideNavItems) tag;
                selectItem(item.text);
            }
        }

        /**
         * Preference entries are opened once the drawer has closed; other entries switch back to the main activity.
         */
        private void selectItem(String id) {

            // Compared case-insensitively with the section chosen in the main activity, so
            // re-selecting it leaves the drawer and screen as they are.
            if (id.equalsIgnoreCase(mPositionText)) {
                return;
            }

            // These two entries are not started here; onDrawerClosed reads navigate and starts
            // them only when the drawer has closed.
            if (id.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_add_channels))
                    || id.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_pref))) {
                navigate = id;
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            } else {
                Intent intent = new Intent(TVProDetailsActivity.this,
                        de.galvirix.tvproapp.tvpro.TVProMainActivity.class);
                // The shared holder carries the target section to the main activity, which reads
                // it instead of an intent extra.
                TVProSharedDataHolder.getInstance().setSwitchToNavIndex(
                        TVProSharedDataHolder.SideNavIndex.getNavIndex(id, getResources()));
                // CLEAR_TOP reuses a running main activity and removes the activities above it,
                // and finish() removes this one as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait change the window; any other orientation value keeps the
        // current size.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showPopUp();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showFull();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {

            FragmentManager manager = getSupportFragmentManager();
            // Fragments pushed over the detail view are popped one at a time, and only an empty
            // back stack closes the activity.
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                finish();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void setTitle(CharSequence title) {
        // The title goes to the support action bar without calling super. A missing action bar, or
        // any other failure, is only logged.
        try {
            getSupportActionBar().setTitle(title);
        } catch (Throwable e) {
            Log.d("TVPRO", "Actionbar error : " + e.toString());
        }
    }

    private void setupActionBar() {

        View v = findViewById(android.R.id.home);
        if (v != null) {
            // Raw pixel padding of 12 left and 8 right, applied only if a view with
            // android.R.id.home is found.
            v.setPadding(12, 0, 8, 0);
        }

        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setTitle(mTitle);
            }
        } catch (Throwable e) {
            Log.d("TVPRO", "Actionbar error : " + e.toString());
        }

        if (mDrawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    R.string.drawer_open, R.string.drawer_close) {

                /**
                 * Called when a drawer has settled in a completely open state.
                 */
                @Override
                public void onDrawerOpened(View drawerView) {
                    try {
                        // invalidateOptionsMenu makes the menu be prepared again for the open or
                        // closed drawer state.
                        getSupportActionBar().setTitle(mDrawerTitle);
                        invalidateOptionsMenu(); // creates call to
                        // onPrepareOptionsMenu()
                    } catch (Throwable e) {
                        Log.d("TVPRO", "Actionbar error : " + e.toString());
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {

                    try {
                        getSupportActionBar().setTitle(mTitle);
                    } catch (Throwable e) {
                        Log.d("TVPRO", "Actionbar error : " + e.toString());
                    }
                    invalidateOptionsMenu();
                    // navigate is set only by selectItem, so a plain close without a pending entry
                    // starts nothing.
                    if (null != navigate) {
                        if (navigate.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_pref))) {
                            // Resetting navigate before startActivity keeps a second close from
                            // starting the same screen again.
                            navigate = getResources().getString(R.string.side_nav_header_heute);
                            Intent i = new Intent(TVProDetailsActivity.this, TVProPreferenceActivity.class);
                            // The preferences activity gets screen id 110 and the add-channels
                            // activity below gets 111, each under its own extra key.
                            i.putExtra("PREF_SCREEN_ID", 110);
                            startActivity(i);
                            if (dev_tracking != null) {
                                dev_tracking.setScreenName("start/prefs/configureData");
                                dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                            }
                            finish();
                        } else if (navigate.equalsIgnoreCase(getResources().getString(R.string.side_nav_item_add_channels))) {
                            navigate = getResources().getString(R.string.side_nav_header_heute);
                            Intent i = new Intent(TVProDetailsActivity.this, TVProPrefFragActivity.class);
                            i.putExtra("PREF_FRAG_SCREEN_ID", 111);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            };
            // The toggle is registered as the drawer listener, so its onDrawerOpened and
            // onDrawerClosed receive the drawer events.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActionBar bar = getSupportActionBar();

        try {
            bar = getSupportActionBar();
        } catch (Throwable e) {
            Log.d("TVPRO", "Actionbar error : " + e.toString());
        }
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Checked again on every resume, because onConfigurationChanged only sees changes made
        // while the activity is running.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            showPopUp();
        } else {
            showFull();
        }
    }

    public void showFull() {

        // A transparent background with FLAG_DIM_BEHIND and dimAmount 0.8 darkens whatever lies
        // under the window.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The window takes the full display size, e.g. 1080 by 1920 pixels on a 1080 by 1920
        // portrait display.
        params.width = dm.widthPixels;
        params.height = dm.heightPixels;
        params.width = width;
        params.height = height;
        params.dimAmount = 0.8f;

        this.getWindow().setAttributes(params);
    }

    public void showPopUp() {

        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Both sides use the display height, giving a square window; on a 1920 by 1080 landscape
        // display it is 1080 by 1080.
        int width = dm.heightPixels;
        int height = dm.heightPixels;

        params.width = width;
        params.height = height;

        params.width = width;
        params.height = height;
        params.dimAmount = 0.8f;

        this.getWindow().setAttributes(params);
    }

}
