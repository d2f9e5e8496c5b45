package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Set;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;

/**
 * Recommendations: the shows matching the search terms marked "recommend", here
 * the default term "Dokumentation" switched on in the search list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class RecommendationsJobTest {

    @Test
    public void theShowsOfTheRecommendedTermsAreListed() throws Exception {
        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_recommend);
        // Before any term is marked, the holder for missing recommendations must be visible; this
        // is the baseline the toggle later changes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.recommendations_missing_holder).getVisibility());

        AppRunner.openSection(main, R.string.side_nav_item_search);
        // screen is called for its one-second idle of the main looper, so the term rows are laid
        // out before the loop reads the list's children.
        SearchJobTest.screen(main);
        ListView terms = SearchJobTest.list(main);
        // Only rows attached as children are checked, so the term must be in the shown part of the
        // list.
        for (int i = 0; i < terms.getChildCount(); i++) {
            if (AppRunner.texts(terms.getChildAt(i)).contains("Dokumentation")) {
                terms.getChildAt(i).findViewById(R.id.search_item_recommend_toggle).performClick();
            }
        }
        AppRunner.openSection(main, R.string.side_nav_item_recommend);
        // This match is case-sensitive, unlike the lowercased Krimi search in SearchJobTest; the
        // emptiness check keeps an empty expected set from matching an empty list.
        Set<Integer> expected = SearchJobTest.expected(s -> (s.title() + " " + s.genre()).contains("Dokumentation"));
        assertFalse(expected.isEmpty());
        assertEquals(expected, SearchJobTest.listed((RecommendListFragment) main.getMainContentFrag()));
        assertTrue(SearchJobTest.screen(main).contains("Dokumentation"));
        AppRunner.screenshot(main, "target/recommendations.png");
    }
}
