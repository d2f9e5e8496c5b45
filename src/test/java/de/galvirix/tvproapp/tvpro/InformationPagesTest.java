/*
 * Opens the settings from the drawer, taps the imprint and privacy rows, and checks the HTML each
 * page's web view was loaded with. It then switches to the live section and follows its
 * more-information link. The page helper walks the view tree to find the first WebView.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.galvirix.tvproapp.tvpro.fragments.LiveAudienceRatingFragment;
import de.galvirix.tvproapp.tvpro.fragments.webview.MoreInformationFragment;

/**
 * The imprint and privacy pages from the settings list (TVProPrefFragActivity 113, 114), and the
 * live screen's link to the more-information page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InformationPagesTest {

    @Test
    public void imprintPrivacyAndMoreInformationPagesOpen() throws Exception {
        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_pref);
        TVProPreferenceActivity settings = AppRunner.next(main, TVProPreferenceActivity.class).get();

        // Each tap starts a new TVProPrefFragActivity; AppRunner.next gets the one the settings
        // activity started.
        AppRunner.clickPreference(settings, "main_information");
        TVProPrefFragActivity imprint = AppRunner.next(settings, TVProPrefFragActivity.class).get();
        assertTrue(page(imprint.findViewById(R.id.content_frame)).contains("<h3>Impressum</h3>"));

        AppRunner.clickPreference(settings, "main_privacy");
        TVProPrefFragActivity privacy = AppRunner.next(settings, TVProPrefFragActivity.class).get();
        assertTrue(page(privacy.findViewById(R.id.content_frame)).contains("<h3>Datenschutz</h3>"));

        // The live section is opened in the main activity; it is in use once its fragment is
        // resumed.
        AppRunner.openSection(main, R.string.side_nav_item_live);
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof LiveAudienceRatingFragment && main.getMainContentFrag().isResumed());
        main.findViewById(R.id.more_informationholder).performClick();
        // The link replaces the main content fragment; the check waits until the new fragment is
        // resumed before reading its page.
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof MoreInformationFragment && main.getMainContentFrag().isResumed());
        assertTrue(page(main.findViewById(R.id.content_frame)).contains("<h3>Live-Quoten</h3>"));
    }

    /** The HTML the web view under root was given. */
    private static String page(View root) {
        if (root instanceof WebView) {
            // Robolectric's shadow records the data passed to the last loadDataWithBaseURL call.
            return shadowOf((WebView) root).getLastLoadDataWithBaseURL().data;
        }
        // Depth-first over children; the first WebView found wins. Views that are not groups end
        // the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            String page = page(((ViewGroup) root).getChildAt(i));
            if (page != null) {
                return page;
            }
        }
        // No WebView anywhere under root.
        return null;
    }
}
