/*
 * Launches the app seven times in a row through AppRunner.startApp and checks how the app behaves
 * by launch count: on launches one to six the drawer is open and no dialog fragment exists, and on
 * the seventh the drawer stays closed and a rating dialog appears. The test then clicks the
 * dialog's "yes" and "rate now" buttons. It checks the store intent and the shared-preference flag
 * that records the choice. The dialog helper polls the fragment manager for a showing dialog, so
 * each step reads the dialog that is on screen at that moment.
 */
package de.galvirix.tvproapp.tvpro.apprating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;

/**
 * App-rating prompt and drawer intro: the side navigation opens by itself on the
 * first six launches; the seventh asks whether the user likes the app, and "rate now" opens the
 * app's store page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingPromptJobTest {

    /** The shown dialog fragment's view, once it is there. */
    static View dialog(TVProMainActivity main) {
        // A one-element array lets the lambda passed to waitFor store the fragment it found,
        // because a lambda can only capture effectively final locals.
        DialogFragment[] shown = new DialogFragment[1];
        // Keeps the last DialogFragment in the manager's list whose dialog is showing (reduce((a,
        // b) -> b)), so a dialog added later wins over an earlier one; waitFor keeps polling while
        // no match exists.
        AppRunner.waitFor(() -> (shown[0] = (DialogFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()).reduce((a, b) -> b).orElse(null)) != null);
        // Returns the dialog window's decor view, so text and view lookups search the dialog and
        // not the activity behind it.
        return shown[0].getDialog().getWindow().getDecorView();
    }

    @Test
    public void theDrawerOpensOnTheFirstLaunchesAndTheSeventhAsksForARating() throws Exception {
        // Each startApp call counts as a new launch; launches one to six must open the drawer and
        // must not add any dialog fragment.
        for (int launch = 1; launch <= 6; launch++) {
            TVProMainActivity main = AppRunner.startApp().get();
            assertTrue(TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList));
            assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
        }
        // On the seventh launch the drawer stays closed and the rating dialog is shown.
        TVProMainActivity main = AppRunner.startApp().get();
        assertFalse(TVProMainActivity.mDrawerLayout.isDrawerOpen(TVProMainActivity.mDrawerList));
        View like = dialog(main);
        assertTrue(AppRunner.texts(like).contains(main.getString(R.string.rating_dialog_init)));
        // Answering "yes" changes the dialog's text; dialog(main) is called again inside the wait
        // because the showing dialog may now be a different fragment.
        AppRunner.find(like, TextView.class, main.getString(R.string.rating_dialog_yes)).performClick();
        AppRunner.waitFor(() -> AppRunner.texts(dialog(main)).contains(main.getString(R.string.rating_dialog_like_desc)));
        AppRunner.find(dialog(main), TextView.class, main.getString(R.string.rate_now)).performClick();
        // Robolectric records started activities instead of running them; the next recorded one
        // must be the store page, using the market scheme and this app's package name.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // After "rate now" the flag in the rater's private preferences must be true; the false
        // default means a missing key fails the assertion.
        assertTrue(main.getSharedPreferences("TV_PRO_PREFS_RATER", Context.MODE_PRIVATE).getBoolean("PREF_DONT_SHOW_AGAIN", false));
    }
}
