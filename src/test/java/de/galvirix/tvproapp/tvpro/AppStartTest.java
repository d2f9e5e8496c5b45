package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import de.galvirix.tvproapp.tvpro.fragments.HomeFragment;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

/**
 * The app's start: the splash screen loads the channels, a user id and today's programme from the
 * programme-guide stand-in, then the main screen opens on the home carousel. Run alone it is also
 * the README's start command: it saves target/start-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void theSplashLoadsTheProgrammeAndTheHomeCarouselShowsTheTips() throws Exception {
        TVProMainActivity main = AppRunner.startApp().get();

        assertTrue(TVProDBUtil.findAllShowProviders(main).size() > 10);
        assertNotNull(TVProPreferenceUtil.getStringPrefByKey("USER_ID_PREF", main));
        assertFalse(TVProSharedDataHolder.getInstance().getTodaysShow().isEmpty());
        assertTrue(main.getMainContentFrag() instanceof HomeFragment);

        List<String> texts = AppRunner.texts(main.getWindow().getDecorView());
        AppRunner.screenshot(main, "target/start-screen.png");
        System.out.println("Main screen texts: " + texts);
        assertTrue(texts.contains(main.getString(R.string.header_proTipps)));
    }
}
