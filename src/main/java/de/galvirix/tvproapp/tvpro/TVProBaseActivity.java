/*
 * Base activity holding the fragment navigation, screen tracking and side-nav check state shared
 * by the app's activities. mainContentFrag tracks the current content fragment.
 * replaceContentFortransaction pushes a new fragment onto the back stack with animations chosen by
 * type, while switchFragContent clears the back stack and swaps the root content in a posted
 * Handler task. Selecting a show stores it in static fields of TVProMainActivity and opens
 * TVProDetailsActivity. Screen hits go through the static dev_tracking tracker, which trackScreen
 * skips while it is null.
 */
package de.galvirix.tvproapp.tvpro;

import android.content.Intent;
import android.os.Handler;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galvirix.tvproapp.tvpro.adapters.SideNavAdapter;
import de.galvirix.tvproapp.tvpro.contracts.OnShowSelectedListenerInt;
import de.galvirix.tvproapp.tvpro.fragments.HomeFragment;
import de.galvirix.tvproapp.tvpro.fragments.ListingsTimeFragment;
import de.galvirix.tvproapp.tvpro.fragments.LiveAudienceRatingFragment;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.fragments.OverviewFragment;
import de.galvirix.tvproapp.tvpro.fragments.ProTippsFragment;
import de.galvirix.tvproapp.tvpro.fragments.RecommendListFragment;
import de.galvirix.tvproapp.tvpro.fragments.SearchFragment;
import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.fragments.UserTippsFragment;
import de.galvirix.tvproapp.tvpro.fragments.WatchListFragment;
import de.galvirix.tvproapp.tvpro.items.SideNavItems;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;

public class TVProBaseActivity extends AppCompatActivity implements OnShowSelectedListenerInt {

    public static boolean updateTitle = false;
    public static CharSequence mTitle = null;
    /**
     * Shared by all instances and never assigned in this class; trackScreen sends nothing while it
     * is null.
     */
    public static Tracker dev_tracking;
    protected String mPositionText;
    protected ListView mDrawerList;
    protected SideNavAdapter mSideNavAdapter;
    protected GoogleAnalytics trackerInstance;
    /**
     * The fragment last placed in content_frame by either navigation method; switchFragContent
     * compares against it to skip a swap to the same class.
     */
    private Fragment mainContentFrag;

    /**
     * Class-level lock, so concurrent calls cannot interleave setScreenName and send on the shared
     * tracker.
     */
    public static synchronized void trackScreen(String value) {
        if (dev_tracking == null) return;
        dev_tracking.setScreenName(value);
        dev_tracking.send(new HitBuilders.AppViewBuilder().build());
    }

    public Fragment getMainContentFrag() {
        return this.mainContentFrag;
    }

    public void setMainContentFrag(Fragment mainContentFrag) {
        this.mainContentFrag = mainContentFrag;
    }

    @Override
    public void onShowItemSelected(TVShowBase showObject) {

        // A null show is ignored and no screen opens.
        if (showObject == null) return;

        TVProMainActivity.showObject = showObject;
        TVProMainActivity.killable = true;

        // killable stays false for a show whose other type equals "Android Thema des Tages" in any
        // case, or when the current content is a MagazineFragment or OverviewFragment. For
        // example, a normal show opened from HomeFragment leaves it true.
        if (getMainContentFrag() != null && (
                (showObject.getShowTypeOther() != null && showObject.getShowTypeOther().equalsIgnoreCase("Android Thema des Tages")
                ) ||
                        (getMainContentFrag() instanceof MagazineFragment) ||
                        (getMainContentFrag() instanceof OverviewFragment)
        )) {
            TVProMainActivity.killable = false;
        }

        Intent intent = new Intent(this, TVProDetailsActivity.class);
        // The detail screen gets only the provider's server id; the show itself is passed through
        // the static TVProMainActivity.showObject.
        intent.putExtra("channelId", showObject.getShowProvider().getProviderServerID());
        startActivity(intent);
    }


    //TODO: rename
    public void replaceContentFortransaction(Fragment contentFragment, int enterAnim, int exitAnim) {

        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();

        // Home and the listed list-type fragments share the fade set. Details use a scale-in on
        // enter and a scale-out on pop exit, with 0 meaning no animation in the other two slots.
        // Any other fragment type gets no custom animation from this chain.
        if (contentFragment instanceof HomeFragment) {
            ft.setCustomAnimations(R.anim.home_fade_in, R.anim.home_fade_out, R.anim.home_fade_in, R.anim.home_fade_out);
        } else if (contentFragment instanceof TVShowDetailFragment) {
            ft.setCustomAnimations(R.anim.details_scale_in, 0, 0, R.anim.details_scale_out);
        } else if (contentFragment instanceof ListingsTimeFragment ||
                contentFragment instanceof ProTippsFragment ||
                contentFragment instanceof UserTippsFragment ||
                contentFragment instanceof SearchFragment ||
                contentFragment instanceof RecommendListFragment ||
                contentFragment instanceof WatchListFragment||
                contentFragment instanceof LiveAudienceRatingFragment ||
                contentFragment instanceof OverviewFragment) {
            ft.setCustomAnimations(R.anim.home_fade_in, R.anim.home_fade_out, R.anim.home_fade_in, R.anim.home_fade_out);
        }

        // Passing enterAnim 0 or exitAnim -1 keeps the type-based animations. Otherwise the
        // two-argument call replaces them, and in AndroidX it also resets the pop animations to
        // none.
        if (enterAnim != 0 && exitAnim != -1) {
            ft.setCustomAnimations(enterAnim, exitAnim);
        }
        setMainContentFrag(contentFragment);

        ft.replace(R.id.content_frame, contentFragment);
        // Added to the back stack so Back returns to the previous content; switchFragContent later
        // pops these entries.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void switchFragContent(final Fragment fragment) {

        // popBackStack only queues one pop per call, so the entry count does not drop during the
        // loop, and one pop is queued for each entry present at the start.
        for (int i = 0; i < this.getSupportFragmentManager().getBackStackEntryCount(); i++) {
            this.getSupportFragmentManager().popBackStack();
        }


        // A fragment of the same class as the current content is not swapped in, though the back
        // stack has already been cleared.
        if (mainContentFrag != null && mainContentFrag.getClass() == fragment.getClass()) {
            return;
        }

        // Posting moves the swap to a later pass of this thread's message queue instead of running
        // it inside the caller.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                if (mainContentFrag != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    // The old fragment is removed explicitly. commitAllowingStateLoss lets this
                    // run even after the activity state was saved, but then the change is missing
                    // from that saved state.
                    ft.remove(mainContentFrag);

                    ft.commitAllowingStateLoss();
                }

                if (fragment != null) {
                    if (mainContentFrag != null) {
                        // The screen name records both the outgoing and the incoming fragment
                        // class.
                        dev_tracking.setScreenName("start/switch/" + mainContentFrag.getClass().toString() + "/" + fragment.getClass().toString());
                        dev_tracking.send(new HitBuilders.AppViewBuilder().build());
                    }

                    // Assigned only inside the posted task, so until it runs mainContentFrag still
                    // holds the old fragment.
                    mainContentFrag = fragment;

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.content_frame, fragment);
                    // Not added to the back stack, so this fragment becomes the new root content.
                    ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    ft.commitAllowingStateLoss();

                }
            }
        });
    }


    /**
     * Checks every side-nav item whose text matches isChecked, ignoring case, unchecks the rest,
     * then refreshes the list. With no adapter or no items it returns without changing anything.
     */
    public void setItemChecked(String isChecked) {
        if (mSideNavAdapter == null || mSideNavAdapter.getMContent().isEmpty()) {
            return;
        }
        for (SideNavItems item : mSideNavAdapter.getMContent()) {
            if (item.text.equalsIgnoreCase(isChecked)) {
                item.checked = true;
            } else {
                item.checked = false;
            }
        }
        mSideNavAdapter.notifyDataSetChanged();
    }

}
