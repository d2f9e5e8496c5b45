/*
 * Opens the live ratings section and waits until the shared data holder reports updated ratings
 * and the adapter has rows, then forces one more rebuild through onRatingUpdateListener. The
 * single row must pair a show with its own channel's name, that channel's rating for the current
 * or previous minute, and the show that starts when this one ends. The test then adds a channel
 * map entry rated 99 to the holder's list and rebuilds again. After that rebuild, the row's show,
 * channel name and next show must still belong to the same channel.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;
import java.util.List;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.SimpleRatingListItem;
import de.galvirix.tvproapp.tvpro.model.ChannelMap;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Live audience ratings: a free user sees one row, the show running on the best-rated channel
 * with that channel's share and next show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveAudienceRatingJobTest {

    @Test
    public void aFreeUserSeesOneRowWhoseChannelShowAndRatingBelongTogether() throws Exception {
        ProgrammeGuideServer guide = ProgrammeGuideServer.ensureStarted();
        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.openSection(main, R.string.side_nav_item_live);
        // Three conditions must hold: the right fragment, the holder flagged as updated, and at
        // least one row; otherwise the adapter could be read before the ratings arrive.
        AppRunner.waitFor(() -> main.getMainContentFrag() instanceof LiveAudienceRatingFragment
                && TVProSharedDataHolder.getInstance().isRatingUpdated()
                && ((LiveAudienceRatingFragment) main.getMainContentFrag()).getAdapter().getCount() > 0);
        LiveAudienceRatingFragment live = (LiveAudienceRatingFragment) main.getMainContentFrag();
        // Calling the listener directly rebuilds the rows from the data now held in the holder.
        live.onRatingUpdateListener();

        // A free user must get exactly one row.
        assertEquals(1, live.getAdapter().getCount());
        SimpleRatingListItem row = live.getAdapter().getItem(0);
        ProgrammeGuide.Show show = guide.show(row.tvShow.getShowServerID());
        assertEquals(show.channel().shortName(), row.channelMap.getChannelName());
        int rating = row.channelMap.getChannelRating();
        // Either minute's rating is accepted, so the check holds even when the rating was taken in
        // the minute before now.
        assertTrue(rating == guide.rating(show.channel().id(), LocalDateTime.now())
                || rating == guide.rating(show.channel().id(), LocalDateTime.now().minusMinutes(1)));
        // The expected next show is the channel's show today that starts exactly when this show
        // ends; if there is none, the value is null and nextShow must also be null.
        Integer next = guide.shows(ProgrammeGuide.today(), show.channel().id()).stream()
                .filter(s -> s.start().equals(show.end())).map(ProgrammeGuide.Show::id).findFirst().orElse(null);
        assertEquals(next, row.nextShow == null ? null : row.nextShow.getShowServerID());
        List<String> texts = AppRunner.texts(live.getView());
        AppRunner.screenshot(main, "target/live-ratings.png");
        // The texts must contain the title and the rating followed by a percent sign, for example
        // "23%" for 23.
        assertTrue(texts.toString(), texts.contains(show.title()) && texts.contains(rating + "%"));

        // The best-rated channel may have nothing on now: the row then pairs the next channel's
        // show with that channel's rating and next show, not with the first channel's.
        ChannelMap idle = new ChannelMap();
        idle.setChannelID(111);
        idle.setChannelName("SKYCIN");
        idle.setChannelRating(99);
        // The entry is added to the list the holder returns, and the rebuild below reads the
        // channels from that list.
        TVProSharedDataHolder.getInstance().getChannelMap().add(idle);
        live.onRatingUpdateListener();
        row = live.getAdapter().getItem(0);
        // The show's stream-provider short name must equal the row's channel name, and the same
        // must hold for the next show when there is one.
        assertEquals(row.tvShow.getShowProvider().getStreamProviderShort(), row.channelMap.getChannelName());
        assertTrue(row.nextShow == null || row.nextShow.getShowProvider().getStreamProviderShort().equals(row.channelMap.getChannelName()));
    }
}
