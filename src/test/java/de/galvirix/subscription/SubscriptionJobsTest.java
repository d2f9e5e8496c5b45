/*
 * Drives SubscriptionActivity's home screen and its dialogs through the account flows (register,
 * login by name or by email, password reset, resending the confirmation, sign-out), the Gold rows,
 * the upload of stored purchases after a login, the user content provider and a tap gesture that
 * sends the debug log. setUp clears the process-wide singletons and initialises
 * SubscriptionManager again, so each test starts like a fresh install. launch builds the activity;
 * tapForDialog, submit and status work the dialogs. waitFor pumps the main looper while worker
 * threads talk to the backend, and fails after 10 s. Results are read from view texts and from the
 * manager's state.
 */
package de.galvirix.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.galvirix.subscription.fragments.SubscriptionHomeFragment;
import de.galvirix.subscription.model.PurchaseItem;
import de.galvirix.subscription.persistency.ORMLiteDBHelper;
import de.galvirix.subscription.user.EncryptionHelper;
import de.galvirix.subscription.utils.DialogUtil;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import standin.featurenotes.StandInFeatureNotes;
import standin.subscription.StandInSubscriptionBackend;

/** The subscription jobs, from SubscriptionActivity as the app starts it, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    /**
     * A new backend is started for every test, so its users and purchases start empty.
     */
    private StandInSubscriptionBackend backend;
    private Application context;
    /**
     * Replaced on each launch; view and text always read from the latest activity.
     */
    private SubscriptionActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = StandInSubscriptionBackend.start();
        context = RuntimeEnvironment.getApplication();
        // Each test is a fresh install: drop what the last one left in the process-wide singletons.
        Field helper = ORMLiteDBHelper.class.getDeclaredField("databaseHelper");
        // The helper is a private static field; an open helper is closed before the field is set
        // to null, so the next getDBHelper call builds a new one.
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((ORMLiteDBHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        // Log adapters from an earlier test are removed along with the other shared state.
        Logger.clearLogAdapters();
        DialogUtil.customDialog = null;
        SubscriptionManager.getInstance().setUser(context, null);
        SubscriptionManager.getInstance().setMainFrag(null);
        // Initialising last, with the configuration TVProMainActivity builds, sets the manager up
        // the way the app does after the user and fragment have been cleared.
        SubscriptionManager.getInstance().initialize(context, TVProMainActivity.getSubscriptionConfiguration(context));
    }

    @Test
    public void homeOffersGoldAndAccountToANewUserAndShowsALoggedInAccount() throws Exception {
        backend.addUser("mara", "mara@example.de", "geheim123", true);
        // The purchase sits only on the server, under the user's email.
        backend.addPurchase("mara@example.de", "tvpro_ios_gold_12m", "2099-01-01T00:00:00.000+0000", "2025-01-01T00:00:00.000+0000");
        launch(0);
        assertEquals("TV Pro Gold kaufen", text(R.id.gold_get_gold_Text));
        assertEquals(string(R.string.gold_home_have_account), text(R.id.goldhaveAccountText));
        assertEquals(string(R.string.gold_home_create_account), text(R.id.goldcreateAccountText));
        // The assets row stays hidden until someone is logged in.
        assertEquals(View.GONE, view(R.id.gold_assets).getVisibility());

        logIn("mara", "geheim123");
        // The description changes only after the login answer and the server's purchase data have
        // come back.
        waitFor(() -> text(R.id.goldbuyGoldDesc).startsWith("Dein TV Pro Gold gilt auf iOS."));
        assertEquals(string(R.string.galvirix_account_active), text(R.id.goldhaveAccountText));
        assertEquals("mara@example.de", text(R.id.goldhaveAccountActiveText));
        assertEquals(string(R.string.galvirix_account_signout), text(R.id.goldcreateAccountText));
        assertEquals(View.VISIBLE, view(R.id.gold_assets).getVisibility());
        // The server purchase is described on the home screen but does not switch Gold on in this
        // app.
        assertFalse(SubscriptionManager.getInstance().isGoldActive());
    }

    @Test
    public void registerRefusesAShortPasswordAndATakenEmailThenLogsTheNewUserIn() throws Exception {
        backend.addUser("ben", "ben@example.de", "geheim123", true);
        launch(0);
        Dialog register = tapForDialog(R.id.gold_createAccount);
        // The short password is refused and the reason appears in the dialog's title.
        submit(register, R.id.action_registerButton, "neu@example.de", "kurz");
        waitFor(() -> status(register).equals(string(R.string.error_password_short)));
        submit(register, R.id.action_registerButton, "ben@example.de", "geheim123");
        // An email that is already registered gives the conflict message in the same dialog.
        waitFor(() -> status(register).equals(string(R.string.error_register_conflict)));

        submit(register, R.id.action_registerButton, "neu@example.de", "geheim123");
        // A fresh registration is not confirmed yet, so the email is followed by the
        // pending-confirmation note, unlike users added with true as the last argument.
        waitFor(() -> text(R.id.goldhaveAccountActiveText).startsWith("neu@example.de – Bestätigung ausstehend"));
        assertEquals(string(R.string.success_signup), ShadowToast.getTextOfLatestToast());
        assertFalse(register.isShowing());
        assertEquals(string(R.string.galvirix_account_active), text(R.id.goldhaveAccountText));
    }

    @Test
    public void loginByUsernameAndByEmailAfterAWrongPassword() throws Exception {
        backend.addUser("lena", "lena@example.de", "geheim123", true);
        launch(0);
        Dialog login = tapForDialog(R.id.gold_haveAccount);
        submit(login, R.id.action_signButton, "lena", "falsch123");
        // A wrong password keeps the dialog open with the credentials error.
        waitFor(() -> status(login).equals(string(R.string.error_login_credentials)));
        submit(login, R.id.action_signButton, "lena", "geheim123");
        waitFor(() -> text(R.id.goldhaveAccountActiveText).equals("lena@example.de"));
        assertFalse(login.isShowing());
        // Logging in by user name leaves isUseEmail false; logging in by email below sets it.
        assertFalse(SubscriptionManager.getInstance().getGalvirixUser().isUseEmail());

        signOut();
        logIn("lena@example.de", "geheim123");
        waitFor(() -> text(R.id.goldhaveAccountActiveText).equals("lena@example.de"));
        assertTrue(SubscriptionManager.getInstance().getGalvirixUser().isUseEmail());
    }

    @Test
    public void passwordResetAndResendingTheConfirmation() throws Exception {
        backend.addUser("tom", "tom@example.de", "geheim123", false);
        launch(0);
        // The reset button in the login dialog opens a second dialog, which is taken after the
        // looper has run.
        tapForDialog(R.id.gold_haveAccount).findViewById(R.id.action_resetButton).performClick();
        idle();
        Dialog reset = ShadowDialog.getLatestDialog();
        // The reset dialog needs only the email, so the password field is left alone.
        submit(reset, R.id.action_resetButton, "niemand@example.de", null);
        // An email the backend does not know gives the reset error and keeps the dialog open.
        waitFor(() -> status(reset).equals(string(R.string.error_reset_password_action)));
        submit(reset, R.id.action_resetButton, "tom@example.de", null);
        waitFor(() -> !reset.isShowing());
        assertEquals(string(R.string.success_reset_password_action), ShadowToast.getTextOfLatestToast());

        logIn("tom", "geheim123");
        // The user was added with false as the last argument, so the account shows as awaiting
        // confirmation.
        waitFor(() -> text(R.id.goldhaveAccountActiveText).startsWith("tom@example.de – Bestätigung ausstehend"));
        // For a logged-in user awaiting confirmation, the have-account row opens a dialog with a
        // resend button.
        Dialog resend = tapForDialog(R.id.gold_haveAccount);
        resend.findViewById(R.id.action_ResendButton).performClick();
        waitFor(() -> !resend.isShowing());
        assertEquals(string(R.string.email_verification_resend_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutForgetsTheUser() throws Exception {
        backend.addUser("ida", "ida@example.de", "geheim123", true);
        launch(0);
        logIn("ida", "geheim123");
        waitFor(() -> text(R.id.goldhaveAccountText).equals(string(R.string.galvirix_account_active)));

        signOut();
        // Sign-out also removes the user the manager keeps for the context.
        assertNull(SubscriptionManager.getInstance().getGalvirixUser(context));
        assertEquals(string(R.string.gold_home_have_account), text(R.id.goldhaveAccountText));
        assertEquals(string(R.string.gold_home_create_account), text(R.id.goldcreateAccountText));
        // The row that showed the email disappears.
        assertEquals(View.GONE, view(R.id.goldhaveAccountActiveText).getVisibility());
    }

    @Test
    public void theHomeRowsFollowTheEndOfGoldAndOfTheAccount() throws Exception {
        backend.addUser("tim", "tim@example.de", "geheim123", true);
        launch(0);
        logIn("tim", "geheim123");
        waitFor(() -> text(R.id.goldhaveAccountText).equals(string(R.string.galvirix_account_active)));
        // Gold as a store purchase leaves it: the buy row shows the status and takes no taps
        EncryptionHelper.encryptPref(context, System.currentTimeMillis() + 86400000L);
        refresh();
        // Once Gold counts as active, the buy row no longer reacts to taps.
        waitFor(() -> !view(R.id.gold_get_gold).hasOnClickListeners());
        // the server holds no such purchase, so Gold ends: the buy row is back
        waitFor(() -> EncryptionHelper.decryptPrefAndSplit(context) == null);
        refresh();
        assertEquals("TV Pro Gold kaufen", text(R.id.gold_get_gold_Text));
        // With Gold ended the restore row is offered again.
        assertEquals(string(R.string.gold_home_restore), text(R.id.gold_restore_gold_text));
        assertTrue(view(R.id.gold_get_gold).hasOnClickListeners());

        // signed out from the other app while the store's Gold stays: the account rows are back
        context.getContentResolver().delete(Uri.parse("content://de.galvirix.tvproapp.tvpro.user/"), null, null);
        EncryptionHelper.encryptPref(context, System.currentTimeMillis() + 86400000L);
        refresh();
        assertEquals(string(R.string.gold_home_have_account), text(R.id.goldhaveAccountText));
        assertEquals(string(R.string.gold_home_create_account), text(R.id.goldcreateAccountText));
        // The account rows are reset even though Gold stays stored.
        assertEquals(View.GONE, view(R.id.goldhaveAccountActiveText).getVisibility());
        assertEquals(View.GONE, view(R.id.gold_assets).getVisibility());
    }

    @Test
    public void purchaseScreenAndRestoreWithoutPlayStoreStayUnpaid() throws Exception {
        // With LaunchFrom 99999 the activity opens the purchase list instead of the home rows.
        launch(99999);
        waitFor(() -> view(R.id.gold_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.in_progress).getVisibility());
        // The list ends up visible but empty, with the progress view gone, as no store products
        // arrive in the test.
        assertEquals(0, ((ListView) view(R.id.gold_list)).getCount());
        assertFalse(SubscriptionManager.getInstance().isGoldActive());

        launch(0);
        view(R.id.gold_restore_gold).performClick();
        idle();
        // Restoring without the store only shows the restore toast; Gold stays off and the buy row
        // keeps its text.
        assertEquals(string(R.string.restore_purchases), ShadowToast.getTextOfLatestToast());
        assertFalse(SubscriptionManager.getInstance().isGoldActive());
        assertEquals("TV Pro Gold kaufen", text(R.id.gold_get_gold_Text));
    }

    @Test
    public void aLoginUploadsThePurchasesStoredBefore() throws Exception {
        backend.addUser("jan", "jan@example.de", "geheim123", true);
        PurchaseItem stored = new PurchaseItem();
        // A purchase payload stored before any login; the uploaded copy is checked below.
        stored.setPurchasePayLoad("{\"orderId\":\"GPA.1\",\"packageName\":\"de.galvirix.tvproapp.tvpro\",\"productId\":\"tvpro_gold_1m\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"autoRenewing\":true}", true);
        // The purchase is written to the local database before the activity starts.
        ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().create(stored);
        launch(0);
        logIn("jan@example.de", "geheim123");

        // The login is done uploading once the first stored purchase is marked as sent to the
        // server.
        waitFor(() -> ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryForAll().get(0).getPurchaseServerStatus());
        List<StandInSubscriptionBackend.SavedPurchase> saved = backend.savedPurchases();
        // The newest saved purchase is the one this login uploaded.
        JSONObject upload = saved.get(saved.size() - 1).purchase;
        assertEquals(backend.userId("jan@example.de"), saved.get(saved.size() - 1).userId);
        assertEquals("token-1", upload.getString("purchaseToken"));
        // purchaseTime is left out of the upload, while the purchase token is kept.
        assertFalse(upload.has("purchaseTime"));
        // An uploaded purchase alone does not switch Gold on.
        assertFalse(SubscriptionManager.getInstance().isGoldActive());
    }

    @Test
    public void logInProviderSharesTheUserAndSignsOut() throws Exception {
        backend.addUser("eva", "eva@example.de", "geheim123", true);
        launch(0);
        logIn("eva", "geheim123");
        waitFor(() -> SubscriptionManager.getInstance().isUser());

        Uri provider = Uri.parse("content://de.galvirix.tvproapp.tvpro.user/");
        try (Cursor users = context.getContentResolver().query(provider, null, null, null, null)) {
            assertTrue(users.moveToFirst());
            // The provider exposes the logged-in user's server id as userServerID, in one row.
            assertEquals(backend.userId("eva@example.de"), users.getInt(users.getColumnIndex("userServerID")));
            assertEquals(1, users.getCount());
        }
        // The delete reports 0 rows, yet the user is signed out and the provider is empty
        // afterwards.
        assertEquals(0, context.getContentResolver().delete(provider, null, null));
        assertNull(SubscriptionManager.getInstance().getGalvirixUser(context));
        try (Cursor users = context.getContentResolver().query(provider, null, null, null, null)) {
            assertEquals(0, users.getCount());
        }
    }

    @Test
    public void fourTapsOnTheHomeImageSendTheDebugLog() throws Exception {
        // A separate feature-notes service is started, registered under the feedback token and
        // secret from the app's resources.
        StandInFeatureNotes notes = StandInFeatureNotes.start();
        notes.addApp(string(R.string.subscription_config_feedback_api_token), string(R.string.subscription_config_feedback_api_secret));
        launch(0);
        // Four taps on the home background image trigger the debug-log feedback.
        for (int i = 0; i < 4; i++) {
            view(R.id.current_bg_image).performClick();
        }
        // Exactly one feedback arrives, titled with the debug-log prefix.
        List<StandInFeatureNotes.Feedback> sent = notes.feedback(string(R.string.subscription_config_feedback_api_token), 10000);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).title.startsWith("Debug logs for "));
        // The debug_log toast may come after the feedback has been sent, so it is awaited.
        waitFor(() -> string(R.string.debug_log).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void launch(int launchFrom) {
        // Screen id 115 and the LaunchFrom extra pick the screen; 0 is used for the home rows.
        Intent intent = new Intent(context, SubscriptionActivity.class).putExtra("PREF_FRAG_SCREEN_ID", 115).putExtra("LaunchFrom", launchFrom);
        // setup() runs the activity through create, start and resume before the looper is idled.
        activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        idle();
    }

    /** What the server's and the store's answers do on the home screen. */
    private static void refresh() {
        ((SubscriptionHomeFragment) SubscriptionManager.getInstance().getMainFrag()).refreshViews();
        idle();
    }

    private void logIn(String login, String password) {
        // Login goes through the have-account row; its dialog has the sign-in button.
        submit(tapForDialog(R.id.gold_haveAccount), R.id.action_signButton, login, password);
    }

    private void signOut() {
        // While logged in, the create-account row shows the sign-out text, and its dialog's sign
        // button signs out.
        tapForDialog(R.id.gold_createAccount).findViewById(R.id.action_signButton).performClick();
        idle();
    }

    /**
     * Returns the most recent dialog, which is an earlier one if the tap opened none.
     */
    private Dialog tapForDialog(int row) {
        view(row).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the name, and the password only when one is given, then clicks without idling; callers
     * wait for the result.
     */
    private static void submit(Dialog dialog, int button, String name, String password) {
        ((EditText) dialog.findViewById(R.id.dialog_user_name)).setText(name);
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.dialog_user_pass)).setText(password);
        }
        dialog.findViewById(button).performClick();
    }

    /**
     * The dialog's title view is where errors and status texts appear.
     */
    private static String status(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id) {
        return context.getString(id);
    }

    private static void idle() {
        // Each idle runs 100 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper while the worker threads talk to the backend, until the condition holds. */
    private static void waitFor(Condition condition) throws Exception {
        // The condition is checked before anything else, so one that already holds returns without
        // idling; otherwise the loop idles and sleeps 20 ms per round until the 10 s deadline.
        for (long end = System.currentTimeMillis() + 10000; !condition.met(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            idle();
        }
    }

    /**
     * A custom interface so conditions can throw checked exceptions, such as the database queries
     * do.
     */
    private interface Condition {
        boolean met() throws Exception;
    }
}
