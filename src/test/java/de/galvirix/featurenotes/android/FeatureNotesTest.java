/*
 * Tests FeatureNotes against the service from StandInFeatureNotes: which feature notes the dialog
 * shows, that they show once per version, that a hard update notice cannot be dismissed and
 * survives activity recreation, that feedback arrives cut with the full text attached, and that an
 * app without notes shows nothing. Each test registers an app token and secret on the service and
 * sets its notes. It then asks through show, which resets the shared FeatureNotes state, waits for
 * NoteManager's singleton to hold the check-in answer and returns the dialog of the fragment
 * tagged "note". texts gathers the visible TextView strings, so assertions do not depend on the
 * layout's nesting.
 */
package de.galvirix.featurenotes.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.galvirix.featurenotes.android.feedback.Attachment;
import de.galvirix.featurenotes.android.note.NoteManager;
import de.galvirix.tvproapp.tvpro.AppRunner;
import standin.featurenotes.StandInFeatureNotes;

@RunWith(RobolectricTestRunner.class)
public class FeatureNotesTest {
    /**
     * A new service is started before each test, so the apps and notes one test sets up are not
     * seen by the next.
     */
    private StandInFeatureNotes service;

    @Before
    public void startService() throws Exception {
        service = StandInFeatureNotes.start();
    }

    /**
     * The title serves as both id and title, so notes with different titles also get different
     * ids; every note shares the same content text.
     */
    private static JSONObject note(String title) throws Exception {
        return new JSONObject().put("id", title).put("title", title).put("content", "Mehr dazu in der App.");
    }

    // Shows the note for a fresh manager once the check-in has answered; null when none shows.
    private static Dialog show(FragmentActivity activity, String token, String secret) throws Exception {
        // The reset comes before the request so each call starts from a fresh manager; the loop
        // below then polls that manager's getFeatureNote until the check-in answer has been
        // stored.
        FeatureNotes.Companion.reset();
        FeatureNotes.Companion.showFeatureNote(activity, token, secret);
        // At most 200 rounds of a 25 ms sleep plus a main-looper idle, about 5 s in all; idling
        // runs the work posted to the main thread so the answer can be delivered, and the loop
        // stops as soon as a note object is present.
        for (int i = 0; i < 200 && NoteManager.Companion.getInstance().getFeatureNote() == null; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // A check-in answer object must exist even when nothing is shown, as in the test for an
        // app without notes, so a failure here means the service did not answer in time.
        assertNotNull("no check-in answer", NoteManager.Companion.getInstance().getFeatureNote());
        // Advancing the looper clock by one second runs the work scheduled within that time, such
        // as adding the dialog fragment, before the lookup by tag.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment note = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("note");
        // A missing "note" fragment is read by the tests as "no dialog was shown".
        return note == null ? null : note.getDialog();
    }

    /**
     * Depth-first walk: a visible TextView adds its text, then every child of a ViewGroup is
     * visited; the loop condition re-checks instanceof, so a plain view skips the loop. Only the
     * view's own visibility is checked, so a visible TextView inside a GONE parent is still
     * collected. The list passed in is filled and returned.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void theNotesShowOncePerVersionAndAHardLockdownStays() throws Exception {
        service.addApp("app-notes", "s3cret");
        // Version 2.6 gets two notes; the last argument is null here and a lockdown object in the
        // second half of the test.
        service.setNotes("app-notes", "2.6", new JSONArray().put(note("Neue Suche")).put(note("Dunkles Design")), null);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();

        Dialog dialog = show(activity, "app-notes", "s3cret");
        List<String> shown = texts(dialog.getWindow().getDecorView(), new ArrayList<>());
        // The dialog heads the notes with the version and lists both titles.
        assertTrue(shown.toString(), shown.containsAll(List.of("Version 2.6", "Neue Suche", "Dunkles Design")));
        View decor = dialog.getWindow().getDecorView();
        // The parent of the first note's TextView is taken as the column that holds the notes.
        View column = (View) AppRunner.find(decor, TextView.class, "Neue Suche").getParent();
        // Integer math: on a screen 320 px wide the dialog must be wider than 240 px.
        assertTrue(decor.getWidth() + " of " + decor.getResources().getDisplayMetrics().widthPixels,
                decor.getWidth() > decor.getResources().getDisplayMetrics().widthPixels * 3 / 4);
        // The note column must take more than half of the dialog's width.
        assertTrue(column.getWidth() + " of " + decor.getWidth(), column.getWidth() > decor.getWidth() / 2);
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        // Asking again for the same version shows nothing, even though show resets FeatureNotes
        // first, so the "already shown" record outlasts that reset.
        assertNull(show(activity, "app-notes", "s3cret"));

        // The top-level notes are now empty and the lockdown object of type "hard" carries its own
        // title, version, button titles and notes.
        service.setNotes("app-notes", "2.6", new JSONArray(), new JSONObject().put("active", true).put("type", "hard")
                .put("title", "Bitte aktualisieren").put("latest_version", "3.0").put("action_title", "Aktualisieren")
                .put("dismiss_title", "Später").put("notes", new JSONArray().put(note("Neue Sender"))));
        dialog = show(activity, "app-notes", "s3cret");
        shown = texts(dialog.getWindow().getDecorView(), new ArrayList<>());
        // The heading now comes from latest_version and the notes from the lockdown, not from the
        // empty top-level list.
        assertTrue(shown.toString(), shown.containsAll(List.of("Version 3.0", "Bitte aktualisieren", "Neue Sender")));
        // A hard lockdown offers no dismiss button, so its dismiss_title is never shown.
        assertTrue(shown.toString(), !shown.contains("Später"));
        dialog.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Back does not close a hard lockdown dialog.
        assertTrue(dialog.isShowing());

        // turning the device builds the note again on the new activity, where it stays
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        // The fragment is found again on the recreated activity by the same "note" tag.
        dialog = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("note")).getDialog();
        assertTrue(dialog.isShowing());
        // The rebuilt dialog's base context is the new activity, not the one that was destroyed.
        assertSame(controller.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        dialog.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        // after the process was restored there is no note to show
        FeatureNotes.Companion.reset();
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        // With the shared state reset before recreation, no "note" fragment is added at all.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("note"));
    }

    @Test
    public void feedbackArrivesCutWithTheFullMessageAndTheAttachment() throws Exception {
        service.addApp("app-feedback", "geheim");
        File log = File.createTempFile("debug", ".log");
        Files.write(log.toPath(), "Logzeile 1\nLogzeile 2\n".getBytes(StandardCharsets.UTF_8));
        ArrayList<Uri> uris = new ArrayList<>(List.of(Uri.fromFile(log)));
        // 80 copies of a 19-character sentence make a message of 1520 characters.
        String message = "Fehler beim Laden. ".repeat(80);

        // The file URI is turned into Attachment objects before sending.
        FeatureNotes.Companion.sendFeedback(RuntimeEnvironment.getApplication(), "app-feedback", "geheim",
                "Debug logs", message, "tester@example.com",
                new ArrayList<Attachment>(FeatureNotes.Companion.getAttachmentsFromUris(uris)));

        // Collects the feedback that arrived for this app token, waiting with a limit of 10000.
        List<StandInFeatureNotes.Feedback> sent = service.feedback("app-feedback", 10000);
        assertEquals(1, sent.size());
        // The message field holds only the first 1000 of the 1520 characters.
        assertEquals(message.substring(0, 1000), sent.get(0).message);
        Map<String, byte[]> files = new HashMap<>();
        sent.get(0).files.forEach(blob -> files.put(blob.filename, blob.data));
        // The complete message travels as an extra file named full_message.txt, as UTF-8 bytes.
        assertArrayEquals(message.getBytes(StandardCharsets.UTF_8), files.get("full_message.txt"));
        // The log file arrives under its own file name with the same bytes.
        assertArrayEquals(Files.readAllBytes(log.toPath()), files.get(log.getName()));
    }

    @Test
    public void anAppWithoutNotesShowsNothing() throws Exception {
        service.addApp("app-empty", "leer");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        // The service still answers the check-in, but no note dialog appears.
        assertNull(show(activity, "app-empty", "leer"));
        // An empty answer leaves the activity running.
        assertTrue(!activity.isFinishing());
    }
}
