package de.galvirix.tvproapp.tvpro;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.galvirix.tvproapp.tvpro.items.SideNavItems;
import de.galvirix.tvproapp.tvpro.notification.service.AlarmService;
import standin.programguide.ProgrammeGuideServer;

/**
 * Runs the app as Android would: the launcher activity first, then each activity it starts,
 * while the main looper turns and the app's background threads talk to the stand-ins.
 */
public final class AppRunner {

    private static boolean imagesAsStreams;

    private AppRunner() {
    }

    /** Turns the main looper until the condition holds (at most 30 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires a reminder alarm: the receiver hands it to AlarmService, which runs as Android would. */
    public static void fireReminder(PendingIntent alarm) throws Exception {
        alarm.send();
        Intent[] service = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(AlarmService.class.getName())) {
                service[0] = started;
            }
            return service[0] != null;
        });
        Robolectric.buildService(AlarmService.class, service[0]).create().startCommand(0, 1);
    }

    /** The activity the given one starts next, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(intent[0].getComponent());
        if (!intent[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    /** Starts the app from its launcher activity against the programme-guide stand-in. */
    public static ActivityController<TVProMainActivity> startApp() throws Exception {
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The texts of the shown views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Opens a drawer section as the user does: a tap on its row. The drawer closes at once (its
     * animation would only move while the window draws).
     */
    public static void openSection(TVProMainActivity main, int titleRes) {
        String title = main.getString(titleRes);
        ListView list = TVProMainActivity.mDrawerList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.getTag() instanceof SideNavItems && title.equals(((SideNavItems) row.getTag()).text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                TVProMainActivity.mDrawerLayout.closeDrawer(list, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The first view of the type under root that shows the text (e.g. a menu item or a tab), or null. */
    public static View find(View root, Class<? extends TextView> type, String text) {
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown preference (framework android.preference list) with the given key, or null. */
    public static android.preference.Preference preference(Activity screen, String key) {
        android.widget.ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                return (android.preference.Preference) adapter.getItem(i);
            }
        }
        return null;
    }

    /** Taps the preference row with the given key. */
    public static void clickPreference(Activity screen, String key) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Starts the app as a tvpro2:// link does: the manifest sends the link to the launcher
     * activity, which keeps it for the main screen. A link to another section makes that main
     * screen finish in onCreate and start the section's: Android then resumes only that one.
     */
    public static ActivityController<TVProMainActivity> startApp(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0));
        return start(view);
    }

    private static ActivityController<TVProMainActivity> start(Intent launch) throws Exception {
        ProgrammeGuideServer.ensureStarted();
        // Android's URLConnection.getContent() hands an image body on as its stream (the app casts
        // it to InputStream); the desktop JVM would decode it for AWT instead.
        if (!imagesAsStreams) {
            imagesAsStreams = true;
            URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            } : null);
        }
        Activity splash = Robolectric.buildActivity(TVProSplashScreenActivity.class, launch).setup().get();
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(splash).getNextStartedActivity()) != null);
        ActivityController<TVProMainActivity> first = Robolectric.buildActivity(TVProMainActivity.class, intent[0]).create();
        ActivityController<TVProMainActivity> main = first.get().isFinishing()
                ? next(first.get(), TVProMainActivity.class) : first.start().postCreate(null).resume().visible();
        waitFor(() -> main.get().getMainContentFrag() != null && main.get().getMainContentFrag().isResumed());
        return main;
    }
}
