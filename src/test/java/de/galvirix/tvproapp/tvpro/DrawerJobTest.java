/*
 * Opens every drawer section in turn from one main activity and checks where each one lands.
 * Fragment sections must become the resumed content fragment, with fragIndexTitle set to the row's
 * title. The other sections must start their activity with a screen-id extra. Those activities are
 * never built, so the main activity stays in front for the next row.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.tvproapp.tvpro.fragments.ChannelSwitchFragment;
import de.galvirix.tvproapp.tvpro.fragments.HomeFragment;
import de.galvirix.tvproapp.tvpro.fragments.ListingsChannelFragment;
import de.galvirix.tvproapp.tvpro.fragments.ListingsGenreFragment;
import de.galvirix.tvproapp.tvpro.fragments.ListingsTimeFragment;
import de.galvirix.tvproapp.tvpro.fragments.LiveAudienceRatingFragment;
import de.galvirix.tvproapp.tvpro.fragments.MagazineFragment;
import de.galvirix.tvproapp.tvpro.fragments.OverviewFragment;
import de.galvirix.tvproapp.tvpro.fragments.RecommendListFragment;
import de.galvirix.tvproapp.tvpro.fragments.SearchFragment;
import de.galvirix.tvproapp.tvpro.fragments.UserTippsFragment;
import de.galvirix.tvproapp.tvpro.fragments.WatchListFragment;

/** The side navigation opens each section: a screen in the main frame, or its own activity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {

    @Test
    public void eachDrawerRowOpensItsSection() throws Exception {
        TVProMainActivity main = AppRunner.startApp().get();
        // A LinkedHashMap keeps the insertion order, so the sections open in this sequence; each
        // key is a string resource that openSection matches against the drawer row's text.
        Map<Integer, Class<?>> sections = new LinkedHashMap<>();
        sections.put(R.string.side_nav_item_usertipps, UserTippsFragment.class);
        sections.put(R.string.side_nav_item_live, LiveAudienceRatingFragment.class);
        sections.put(R.string.side_nav_item_switch_channel, ChannelSwitchFragment.class);
        sections.put(R.string.side_nav_item_byTime, ListingsTimeFragment.class);
        sections.put(R.string.side_nav_item_overview, OverviewFragment.class);
        sections.put(R.string.side_nav_item_magazine, MagazineFragment.class);
        sections.put(R.string.side_nav_item_bySender, ListingsChannelFragment.class);
        sections.put(R.string.side_nav_item_byGenre, ListingsGenreFragment.class);
        sections.put(R.string.side_nav_item_search, SearchFragment.class);
        sections.put(R.string.side_nav_item_recommend, RecommendListFragment.class);
        sections.put(R.string.side_nav_item_watchlist, WatchListFragment.class);
        // The Pro-tips row leads back to the home carousel, after other fragments have replaced
        // it.
        sections.put(R.string.side_nav_item_protipps, HomeFragment.class);
        sections.put(R.string.side_nav_item_add_channels, TVProPrefFragActivity.class);
        sections.put(R.string.side_nav_item_buy, SubscriptionActivity.class);
        sections.put(R.string.side_nav_item_pref, TVProPreferenceActivity.class);

        for (Map.Entry<Integer, Class<?>> section : sections.entrySet()) {
            AppRunner.openSection(main, section.getKey());
            // The branch is picked by the expected class: a Fragment subclass means an in-frame
            // section, anything else means an activity start.
            if (Fragment.class.isAssignableFrom(section.getValue())) {
                // The fragment transaction completes on the main looper, so this waits (up to 30
                // s) until the new fragment is both shown and resumed.
                AppRunner.waitFor(() -> section.getValue().isInstance(main.getMainContentFrag())
                        && main.getMainContentFrag().isResumed());
                assertEquals(main.getString(section.getKey()), TVProMainActivity.fragIndexTitle);
            } else {
                // getNextStartedActivity removes the intent from the queue, so each activity row
                // reads only the intent it started.
                Intent started = shadowOf(main).getNextStartedActivity();
                assertEquals(section.getValue().getName(), started.getComponent().getClassName());
                // Sections built on TVProPrefFragActivity and on the settings activities pass
                // different extras, so either one is accepted.
                assertTrue(started.hasExtra("PREF_FRAG_SCREEN_ID") || started.hasExtra("PREF_SCREEN_ID"));
            }
        }
    }
}
