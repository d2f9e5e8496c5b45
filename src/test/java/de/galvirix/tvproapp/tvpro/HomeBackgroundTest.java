/*
 * Sets the home background from settings and reads back what the home screen's date page shows. A
 * solid-green bitmap goes back as the picker's result, and after that the default choice must
 * bring back the jenny_portrait drawable. The same main controller is cycled back to the front
 * after each choice while the settings activities stay alive, so the two choices are made on one
 * background screen.
 */
package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import de.galvirix.tvproapp.tvpro.customviews.ParallaxPage;
import de.galvirix.tvproapp.tvpro.fragments.settings.util.TVProPreferenceUtil;

/**
 * The home background (settings row "Startbild", TVProPrefFragActivity 112): a picked image or the
 * default one, then shown on the home screen's first page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeBackgroundTest {

    @Test
    public void aPickedImageAndTheDefaultShowOnTheHomeScreen() throws Exception {
        ActivityController<TVProMainActivity> mainController = AppRunner.startApp();
        TVProMainActivity main = mainController.get();
        AppRunner.openSection(main, R.string.side_nav_item_pref);
        TVProPreferenceActivity settings = AppRunner.next(main, TVProPreferenceActivity.class).get();
        AppRunner.clickPreference(settings, "main_startup_bg");
        TVProPrefFragActivity background = AppRunner.next(settings, TVProPrefFragActivity.class).get();

        // The custom tile starts the system image picker for a result and does not change the
        // setting yet.
        background.findViewById(R.id.settings_startup_bg_image_custom_holder).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(background).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        // A single colour means any pixel can be checked, and 600×800 gives a size that can be
        // told apart from the screen's.
        Bitmap picked = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(0, 160, 0));
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult matches the request code from the captured pick intent and returns the
        // file Uri, as a picker would.
        shadowOf(background).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The read defaults to false, so true proves the flag was stored.
        assertTrue(TVProPreferenceUtil.getSharedPreference("CUSTOM_HOME_BG", main, false));
        assertEquals(View.VISIBLE, background.findViewById(R.id.settings_startup_bg_image_custom_check).getVisibility());
        AppRunner.screenshot(background, "target/background.png");

        Bitmap home = backToHome(mainController);
        assertEquals(600, home.getWidth());
        // Setting the alpha to full compares only the colour; the ARGB ints are compared as
        // numbers, so 0x080808 is a tolerance on the packed value (expected 0xFF00A000), not a
        // per-channel one.
        assertEquals(Color.rgb(0, 160, 0), home.getPixel(300, 400) | 0xFF000000, 0x080808);
        AppRunner.screenshot(main, "target/home-background.png");

        background.findViewById(R.id.settings_startup_bg_holder).performClick();
        // Here the default is true, so false proves the default tile stored its choice.
        assertEquals(false, TVProPreferenceUtil.getSharedPreference("CUSTOM_HOME_BG", main, true));
        Bitmap jenny = ((BitmapDrawable) main.getDrawable(R.drawable.jenny_portrait)).getBitmap();
        // sameAs compares size, config and pixels, so the home screen must show that exact bitmap.
        assertTrue(backToHome(mainController).sameAs(jenny));
    }

    /** Returns to the home screen and gives the bitmap its first (date) page shows. */
    private static Bitmap backToHome(ActivityController<TVProMainActivity> mainController) {
        // Cycles the main activity as if the user came back from settings; the check relies on the
        // home screen taking up the new setting during this.
        mainController.pause().stop().restart().start().resume();
        // Lays the screen out at once: the carousel builds its pages there, and the first page's
        // theme-of-the-day teaser may replace the background once it has loaded.
        View root = mainController.get().getWindow().getDecorView();
        // Measures with the window's current size and EXACTLY, so the layout pass runs without
        // drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // The content frame is searched for the page that shows the date, the carousel's first
        // one.
        ParallaxPage page = datePage(mainController.get().findViewById(R.id.content_frame));
        return ((BitmapDrawable) page.getImageBackground()).getBitmap();
    }

    private static ParallaxPage datePage(View view) {
        // Depth-first search: the first ParallaxPage whose date holder is visible wins, and null
        // comes back when there is none.
        if (view instanceof ParallaxPage && view.findViewById(R.id.date_time_start_holder).getVisibility() == View.VISIBLE) {
            return (ParallaxPage) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ParallaxPage page = datePage(((ViewGroup) view).getChildAt(i));
            if (page != null) {
                return page;
            }
        }
        return null;
    }
}
