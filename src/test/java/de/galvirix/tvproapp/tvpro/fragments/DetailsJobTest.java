package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProDetailsActivity;
import de.galvirix.tvproapp.tvpro.TVProImageGalleryActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Show details, opened by the app's link to a show: what the details endpoint
 * gives, three images and then the Gold page for a free user, the full-screen gallery and the
 * share intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class DetailsJobTest {

    /**
     * Runs main-looper tasks that fall due within one second, lets waitFor run one pass, and
     * returns every text in the activity's window.
     */
    static List<String> shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRunner.waitFor(() -> true);
        return AppRunner.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void theDetailsShowTheServersDataAndAFreeUserGetsThreeImages() throws Exception {
        // A film on ARD with short review, cast, ratings and flags
        ProgrammeGuide.Show show = ProgrammeGuideServer.ensureStarted().shows(ProgrammeGuide.today(), 101).stream()
                .filter(s -> s.data().has("Kurzkritik") && s.data().has("Menschen")).reduce((a, b) -> b).get();
        // The link carries the show id; AppRunner.next picks up the details activity that the main
        // activity starts for it.
        TVProMainActivity main = AppRunner.startApp("tvpro2://open?id=" + show.id()).get();
        TVProDetailsActivity details = AppRunner.next(main, TVProDetailsActivity.class).get();
        // Waits until the rating grid is visible before reading any texts; this is the test's sign
        // that the details have loaded.
        AppRunner.waitFor(() -> details.findViewById(R.id.content_rating_holder_grid).getVisibility() == View.VISIBLE);
        List<String> texts = shown(details);
        AppRunner.screenshot(details, "target/details.png");
        // The Menschen entry is split on "|"; fields 1 and 2 must appear joined by a space and
        // field 3 on its own, so "a|b|c|d" must show "b c" and "d".
        String[] cast = show.data().get("Menschen").get(0).asText().split("\\|");
        // The start time must appear as HH:mm, along with the channel's short name and the six
        // rating labels.
        assertTrue(texts.containsAll(List.of(show.title(), show.start().format(DateTimeFormatter.ofPattern("HH:mm")),
                show.channel().shortName(), show.data().get("Kurzkritik").asText(), show.data().get("Beschreibung").asText(),
                cast[1] + " " + cast[2], cast[3], "Gesamt", "Spannung", "Humor", "Anspruch", "Action", "Erotik")));
        // This show must carry the Dolby, ratio, HD and free-TV flags, while the live flag stays
        // hidden.
        for (int flag : new int[] {R.id.content_flags_dolby, R.id.content_flags_ratio, R.id.content_flags_hd, R.id.content_flags_freetv}) {
            assertEquals(View.VISIBLE, details.findViewById(flag).getVisibility());
        }
        assertEquals(View.GONE, details.findViewById(R.id.content_flags_live).getVisibility());

        // teaser and two of the four gallery images, then the Gold page
        ViewGroup thumbnails = (ViewGroup) ((ViewGroup) details.findViewById(R.id.horizontall_scroller)).getChildAt(0);
        // Index 3, the last of the four thumbnails, is the one whose tap must bring up the Gold
        // message.
        assertEquals(4, thumbnails.getChildCount());
        thumbnails.getChildAt(3).findViewById(R.id.gallery_item).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.gold_message).getVisibility());
        // Tapping the large image while the Gold message is shown must start SubscriptionActivity,
        // which Robolectric records instead of launching.
        details.findViewById(R.id.galleryImage).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        details.findViewById(R.id.content_gallery_expand).performClick();
        TVProImageGalleryActivity gallery = AppRunner.next(details, TVProImageGalleryActivity.class).get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        // The gallery has five pages; the last one, index 4, must show the go-pro text formatted
        // with the argument "1".
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        assertTrue(shown(gallery).contains(gallery.getString(R.string.go_pro_image, "1")));
        AppRunner.screenshot(gallery, "target/details-gallery.png");
        // Collapse must finish the gallery activity.
        gallery.findViewById(R.id.show_main_gallery_collapse).performClick();
        assertTrue(gallery.isFinishing());

        // Share must start an ACTION_SEND intent of type text/plain whose text contains the show
        // title.
        details.findViewById(R.id.socialShare).performClick();
        Intent share = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(show.title()));
    }
}
