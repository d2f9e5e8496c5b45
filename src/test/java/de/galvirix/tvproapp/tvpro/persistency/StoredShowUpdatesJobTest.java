package de.galvirix.tvproapp.tvpro.persistency;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.galvirix.tvproapp.tvpro.AppRunner;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.communication.TVShowServerRequest;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.model.TVShowToday;
import standin.programguide.ProgrammeGuide;
import standin.programguide.ProgrammeGuideServer;

/**
 * Updates of stored shows: a show whose Modified changed on the server replaces
 * the stored one when the app is started again (TVProMainActivity starts AsyncUpdateTodaysShow),
 * and the splash screen's store (PersistLocalHelperThread) updates a row that is already stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredShowUpdatesJobTest {

    static String storedTitle(TVProMainActivity main, int id) {
        TVShowToday stored = TVProDBUtil.findShowbyID(main, id);
        return stored == null ? null : stored.getShowName();
    }

    @Test
    public void aShowChangedOnTheServerIsReplacedInTheDatabase() throws Exception {
        TVProMainActivity main = AppRunner.startApp().get();
        AppRunner.waitFor(() -> !TVProSharedDataHolder.getInstance().isPersistPending());
        ProgrammeGuide.Show show = ProgrammeGuideServer.ensureStarted().shows(ProgrammeGuide.today(), 102).get(3);
        AppRunner.waitFor(() -> show.title().equals(storedTitle(main, show.id())));

        ProgrammeGuideServer.ensureStarted().changeShow(show.id(), "Mittagsmagazin extra");
        TVProMainActivity again = AppRunner.startApp().get();
        AppRunner.waitFor(() -> "Mittagsmagazin extra".equals(storedTitle(again, show.id())));
        AppRunner.waitFor(() -> TVProSharedDataHolder.getInstance().getTodaysShow().stream()
                .anyMatch(s -> s.getShowServerID() == show.id() && s.getShowName().equals("Mittagsmagazin extra")));

        // The splash screen's store gets freshly read shows; one that is stored already updates its row.
        TVShowToday fresh = new TVShowToday();
        TVShowServerRequest.copyShowData(TVProDBUtil.findShowbyID(again, show.id()), fresh);
        fresh.setShowName("Mittagsmagazin spezial");
        new PersistLocalHelperThread(new CopyOnWriteArrayList<>(List.of(fresh)), again).run();
        assertEquals("Mittagsmagazin spezial", storedTitle(again, show.id()));
    }
}
