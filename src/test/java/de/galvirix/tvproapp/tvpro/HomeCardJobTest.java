/*
 * Starts the app, finds a laid-out carousel page whose item is a real tip and not a virtual one,
 * and clicks it. It then waits until the Pro-Tipps activity's pager shows that same show. The
 * show's server ID is the only value carried from the click to the check.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.galvirix.tvproapp.tvpro.adapters.ParallaxPageAdapter;
import de.galvirix.tvproapp.tvpro.adapters.TippsFragmentPagerAdapter;
import de.galvirix.tvproapp.tvpro.items.SimpleParallaxItem;

/** A tip's card on the home carousel opens the Pro-Tipps pager on that show. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardJobTest {

    @Test
    public void aHomeCardOpensTheProTippsPagerOnItsShow() throws Exception {
        TVProMainActivity main = AppRunner.startApp().get();
        ViewPager carousel = main.findViewById(R.id.parallax_pager);
        ParallaxPageAdapter adapter = (ParallaxPageAdapter) carousel.getAdapter();
        int showId = 0;
        // The loop stops once showId is set, so only the first qualifying page is clicked; it only
        // looks at pages the pager has laid out as children.
        for (int i = 0; i < carousel.getChildCount() && showId == 0; i++) {
            View page = carousel.getChildAt(i);
            // A page's tag is its index into the adapter's content list; pages with no Integer tag
            // or a tag of 0 are skipped.
            if (page.getTag() instanceof Integer && (Integer) page.getTag() > 0) {
                SimpleParallaxItem item = adapter.getmContent().get((Integer) page.getTag());
                if (!item.isVirtual()) {
                    showId = item.getTvShow().getShowServerID();
                    page.performClick();
                }
            }
        }
        // showId stays 0 when no laid-out page holds a non-virtual item, and the test fails here.
        assertTrue("a tip's card is on the carousel", showId != 0);

        TVProTippsActivity tipps = AppRunner.next(main, TVProTippsActivity.class).get();
        ViewPager pager = tipps.findViewById(R.id.pager);
        final int expected = showId;
        // Polls until the adapter exists, has shows, and its current page is the clicked show; a
        // pager that opens on another show keeps the wait going.
        AppRunner.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0
                && ((TippsFragmentPagerAdapter) pager.getAdapter()).getAllShows()
                        .get(pager.getCurrentItem()).getShowServerID() == expected);
    }
}
