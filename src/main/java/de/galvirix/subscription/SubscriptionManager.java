/*
 * Keeps one process-wide subscription ("gold") state, built from an encrypted expiry preference,
 * the local user and purchase tables, the store billing client and the purchase server.
 * initialize() configures encryption, migrates stored values, loads the user and then evaluates
 * the saved expiry through loadGoldStatus(). When the status is invalid or a renewal check is
 * requested, checkGoldRenewal() starts a BillingManager whose UpdateListener first fetches server
 * purchases (only with a user), then store purchases. It applies matches through
 * processSubscription(), which writes a new encrypted expiry or acknowledges and uploads a store
 * purchase. The inner listeners share the outer fields galvirixUser, isGoldActive, billingManager
 * and mainFrag, and refresh mainFrag when it is a SubscriptionHomeFragment.
 */
package de.galvirix.subscription;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.orhanobut.logger.Logger;

import de.galvirix.subscription.billing.BillingManager;
import de.galvirix.subscription.billing.purchase.SavePurchaseResponseListener;
import de.galvirix.subscription.billing.purchase.ServerPurchase;
import de.galvirix.subscription.billing.purchase.ServerPurchasesResponseListener;
import de.galvirix.subscription.communication.thread.FetchPurchasesThread;
import de.galvirix.subscription.communication.thread.SavePurchaseThread;
import de.galvirix.subscription.dialog.CustomDialog;
import de.galvirix.subscription.fragments.SubscriptionHomeFragment;
import de.galvirix.subscription.items.SubscriptionConfiguration;
import de.galvirix.subscription.model.GalvirixUser;
import de.galvirix.subscription.model.PurchaseItem;
import de.galvirix.subscription.persistency.ORMLiteDBHelper;
import de.galvirix.subscription.user.EncryptionHelper;
import de.galvirix.subscription.utils.FirebaseUtil;
import de.galvirix.subscription.utils.LogUtil;
import de.galvirix.subscription.utils.PreferenceUtil;

import io.sentry.Sentry;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the subscription state, the logged-in user and the subscription configuration.
 */

public class SubscriptionManager {

    /**
     * Set only through setTempUser() and read only through getTempName(); no other code in this
     * class uses it.
     */
    private String tempName;
    /**
     * Like tempName, only stored and returned here, never read by the subscription logic itself.
     */
    private String tempPass;
    /**
     * Becomes true only in setUser() with a non-null user; uploadOldPurchases() uploads only while
     * it is true, so a user loaded from the local table alone leaves it false.
     */
    private boolean isUserAvail = false;
    /**
     * Replaced by a new instance on every checkGoldRenewal() call; processSubscription(Context,
     * Purchase) and UpdateListener use whichever instance the field holds at that moment, so it
     * must be set before a store purchase is processed.
     */
    private BillingManager billingManager;
    /**
     * Last fragment shown via switchFragContent() or setMainFrag(); the listeners call
     * refreshViews() on it when it is a SubscriptionHomeFragment.
     */
    private Fragment mainFrag;

    /**
     * In-memory flag only; it is recomputed by loadGoldStatus() and set to true by
     * processSubscription(), while clearing the stored preference does not reset it.
     */
    private boolean isGoldActive;
    /**
     * Cached first row of the user table; persistUser() empties that table before writing, so it
     * holds at most the one user kept here.
     */
    private GalvirixUser galvirixUser;
    /**
     * Starts as an empty configuration but can be replaced with null through
     * setSubscriptionConfiguration(), which loadGalvirixUser() guards against.
     */
    private SubscriptionConfiguration mSubscriptionConfiguration = new SubscriptionConfiguration();

    /**
     * Holder idiom: the instance is created on first call, and the JVM's class initialisation
     * makes that creation happen once across threads.
     */
    public static SubscriptionManager getInstance() {
        return SubscriptionManagerHolder.INSTANCE;
    }

    private static class SubscriptionManagerHolder {
        public static final SubscriptionManager INSTANCE = new SubscriptionManager();
    }

    /**
     * Built in initialize() from a keyset kept in the same preferences file as the migration
     * flags; it stays null when registration or keyset loading fails, since those errors are only
     * reported.
     */
    public Aead aead;

    /**
     * Initialize the SubscriptionManager:
     * Read the persisted user and the value if gold is active
     *
     * @param context                   The application context
     * @param mSubscriptionConfiguration The subscription configuration
     * @return the formatted expiry date if the gold status is active, otherwise null
     */
    public String initialize(Context context, SubscriptionConfiguration mSubscriptionConfiguration) {

        // Must come first: loadGalvirixUser() skips the sibling-app lookup while the configuration
        // is null, and the billing listeners started by loadGoldStatus() read the asset lists from
        // it.
        setSubscriptionConfiguration(mSubscriptionConfiguration);

        // Registering the AEAD key managers must precede the keyset build below so the
        // "AES256_GCM" template can be resolved.
        try {
            AeadConfig.register();
        } catch (GeneralSecurityException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }

        // AndroidKeysetManager reads the keyset from the named preference, creating one from the
        // template on the first run, and the primitive is taken from its keyset handle.
        try {
            aead = new AndroidKeysetManager.Builder()
                    .withSharedPref(context, "PREF_ENCRYPTION_KEYSET", "TV_PRO_PREFS")
                    .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                    .build()
                    .getKeysetHandle()
                    .getPrimitive(Aead.class);
        } catch (GeneralSecurityException e) {
            // A security failure leaves aead null; initialization continues with the migration and
            // user loading.
            Sentry.captureException(e);
            e.printStackTrace();
        } catch (IOException e) {
            // An I/O failure reading the stored keyset likewise leaves aead null without stopping
            // initialize().
            Sentry.captureException(e);
            e.printStackTrace();
        }

        // Stored values are migrated before anything reads them, so loadGalvirixUser() and
        // loadGoldStatus() only ever see data in the current format.
        refreshIfRequired(context);

        // When no local user exists but the sibling provider supplies one, this call already runs
        // loadGoldStatus(), so the gold status is evaluated twice on that path.
        loadGalvirixUser(context);

        // With check set to true every branch of loadGoldStatus() calls checkGoldRenewal(), so a
        // BillingManager is always started here.
        String gold = loadGoldStatus(context, true);

        // Runs after the gold flag has been computed by the call above.
        LogUtil.initializeLogger(context);

        FirebaseUtil.setGoldProperty(context);

        // The formatted expiry (day.month.year) while the stored subscription is valid, otherwise
        // null.
        return gold;
    }

    /**
     * Runs up to three one-time migration stages in fixed order, each gated by its own flag that
     * defaults to true, so a fresh install runs all three over empty tables and a missing state
     * preference and just clears the flags. Each stage reads the values as the previous stage
     * wrote them, rewrites the first user, every purchase payload and the subscription state
     * preference, then clears its flag. A flag is cleared even when a database block threw, so a
     * failed stage is not retried.
     */
    void refreshIfRequired(Context context) {

        // The same preferences file that holds the encryption keyset and the state preference.
        SharedPreferences prefs = context.getSharedPreferences("TV_PRO_PREFS", Context.MODE_PRIVATE);

        if (prefs.getBoolean("subscription_update_required", true)) {
            try {
                // Only the first user row is migrated, matching loadGalvirixUser(), which also
                // uses only the first row.
                List<GalvirixUser> galvirixUsers = ORMLiteDBHelper.getDBHelper(context).getUserDAO().queryForAll();
                if (galvirixUsers != null && !galvirixUsers.isEmpty()) {
                    GalvirixUser user = galvirixUsers.get(0);

                    // The user is marked as email-login when the raw stored email equals the login
                    // id last entered; any other case, including a null email, sets it to false.
                    if (user.getUserEmail(false) != null && user.getUserEmail(false).equals(prefs.getString("ENTERED_LOGIN_ID", null))) {
                        user.setUseEmail(true);
                    } else {
                        user.setUseEmail(false);
                    }

                    // The same oldKey value is used again for purchase payloads in the next block;
                    // the state preference below uses a different one.
                    String oldKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkyEeufiMY/T4vcfD3OS+xZb9fS5yUjBRbYOMNr1Bnkwts3SxtDkXNDKu55EI6n9CDITwgt7qisM3SBg6cOHgS6dD0nyYEtGuBsDiFtJJ0RnL+iLfGmXep0CBke+";

                    // Email and name are not decrypted in this stage, only written back through
                    // the setters with the true flag, whereas the password below is first
                    // decrypted with oldKey.
                    user.setUserEmail(user.getUserEmail(false), true);
                    user.setUserName(user.getUserName(false), true);

                    String decryptedValue = EncryptionHelper.decryptOldToken(user.getUserPass(false), oldKey);
                    user.setUserPass(decryptedValue, true);

                    // The changed fields reach the database only through this update; an exception
                    // before it leaves the row unchanged.
                    ORMLiteDBHelper.getDBHelper(context).getUserDAO().update(user);
                }
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }

            // Every purchase row is rewritten one by one; an SQLException stops the loop, leaving
            // later rows in the old form.
            try {
                List<PurchaseItem> purchaseItems = ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryForAll();

                String oldKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkyEeufiMY/T4vcfD3OS+xZb9fS5yUjBRbYOMNr1Bnkwts3SxtDkXNDKu55EI6n9CDITwgt7qisM3SBg6cOHgS6dD0nyYEtGuBsDiFtJJ0RnL+iLfGmXep0CBke+";

                if (purchaseItems != null && !purchaseItems.isEmpty()) {
                    for (PurchaseItem purchaseItem : purchaseItems) {

                        String decryptedValue = EncryptionHelper.decryptOldToken(purchaseItem.getPurchasePayLoad(false), oldKey);

                        purchaseItem.setPurchasePayLoad(decryptedValue, true);

                        ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().update(purchaseItem);
                    }
                }
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }

            // The subscription state is kept in preferences, not the database, and is converted
            // only when present.
            String aST = prefs.getString("PREF_SUBSCRIPTION_STATE", null);

            SharedPreferences.Editor editor = prefs.edit();

            if (aST != null) {
                String oldKey = "uUgy0cE3BZgU+jNN5HweWHtFcC8taoci37RoXyjuPWPw2XULHA0tREi5iofq7WHF45v9wyP/U1twxfKxYpaWpNwn5WghqxtxE9BBQIDAQAB";

                String decryptedValue = EncryptionHelper.decryptOldToken(aST, oldKey);

                // Re-encrypted with encryptToken(), the same call processPurchase() uses to look
                // up payloads.
                String encryptedToken = EncryptionHelper.encryptToken(decryptedValue);

                editor.putString("PREF_SUBSCRIPTION_STATE", encryptedToken);
            }

            // Written in the same editor as the new state, so both are applied together.
            editor.putBoolean("subscription_update_required", false);

            // apply() writes asynchronously; the later stages read from the same SharedPreferences
            // object, which already reflects the edit in memory.
            editor.apply();
        }

        // The second stage decrypts all three user fields, not only the password, using
        // decryptTokenGeneratedWithStaticKey with a single oldKey value.
        if (prefs.getBoolean("encryption_update_required", true)) {
            try {
                List<GalvirixUser> galvirixUsers = ORMLiteDBHelper.getDBHelper(context).getUserDAO().queryForAll();

                if (galvirixUsers != null && !galvirixUsers.isEmpty()) {
                    GalvirixUser user = galvirixUsers.get(0);

                    // The email-login flag is recomputed from the raw email before that email is
                    // replaced by its decrypted form.
                    if (user.getUserEmail(false) != null && user.getUserEmail(false).equals(prefs.getString("ENTERED_LOGIN_ID", null))) {
                        user.setUseEmail(true);
                    } else {
                        user.setUseEmail(false);
                    }

                    String oldKey = "YEtGuBsDiFtJJ0RnL+iLfGmXep0CBke+";

                    String decryptedValue = EncryptionHelper.decryptTokenGeneratedWithStaticKey(user.getUserEmail(false), oldKey);
                    user.setUserEmail(decryptedValue, true);

                    decryptedValue = EncryptionHelper.decryptTokenGeneratedWithStaticKey(user.getUserName(false), oldKey);
                    user.setUserName(decryptedValue, true);

                    decryptedValue = EncryptionHelper.decryptTokenGeneratedWithStaticKey(user.getUserPass(false), oldKey);
                    user.setUserPass(decryptedValue, true);

                    ORMLiteDBHelper.getDBHelper(context).getUserDAO().update(user);
                }
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }

            try {
                // Every purchase payload is decrypted with the same oldKey as the user fields and
                // written back with the true flag.
                List<PurchaseItem> purchaseItems = ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryForAll();

                if (purchaseItems != null && !purchaseItems.isEmpty()) {

                    String oldKey = "YEtGuBsDiFtJJ0RnL+iLfGmXep0CBke+";

                    for (PurchaseItem purchaseItem : purchaseItems) {

                        String decryptedValue = EncryptionHelper.decryptTokenGeneratedWithStaticKey(purchaseItem.getPurchasePayLoad(false), oldKey);

                        purchaseItem.setPurchasePayLoad(decryptedValue, true);

                        ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().update(purchaseItem);
                    }
                }
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }

            // The state preference read here is the value the first stage wrote, or the original
            // one if that stage found nothing.
            String aST = prefs.getString("PREF_SUBSCRIPTION_STATE", null);

            SharedPreferences.Editor editor = prefs.edit();

            if (aST != null) {
                String oldKey = "YEtGuBsDiFtJJ0RnL+iLfGmXep0CBke+";
                String decryptedValue = EncryptionHelper.decryptTokenGeneratedWithStaticKey(aST, oldKey);

                String encryptedToken = EncryptionHelper.encryptToken(decryptedValue);

                editor.putString("PREF_SUBSCRIPTION_STATE", encryptedToken);
            }

            editor.putBoolean("encryption_update_required", false);

            editor.apply();
        }

        // The third stage decrypts with the keystore master key through the context instead of a
        // fixed value; the write-back pattern is the same as in the two stages above.
        if (prefs.getBoolean("master_key_update_required", true)) {
            try {
                List<GalvirixUser> galvirixUsers = ORMLiteDBHelper.getDBHelper(context).getUserDAO().queryForAll();

                if (galvirixUsers != null && !galvirixUsers.isEmpty()) {
                    GalvirixUser user = galvirixUsers.get(0);

                    if (user.getUserEmail(false) != null && user.getUserEmail(false).equals(prefs.getString("ENTERED_LOGIN_ID", null))) {
                        user.setUseEmail(true);
                    } else {
                        user.setUseEmail(false);
                    }

                    // Email, name and password are each decrypted and written back with the true
                    // flag before the single update below.
                    String decryptedValue = EncryptionHelper.decryptTokenGeneratedWithKeystoreMasterKey(context, user.getUserEmail(false));
                    user.setUserEmail(decryptedValue, true);

                    decryptedValue = EncryptionHelper.decryptTokenGeneratedWithKeystoreMasterKey(context, user.getUserName(false));
                    user.setUserName(decryptedValue, true);

                    decryptedValue = EncryptionHelper.decryptTokenGeneratedWithKeystoreMasterKey(context, user.getUserPass(false));
                    user.setUserPass(decryptedValue, true);

                    ORMLiteDBHelper.getDBHelper(context).getUserDAO().update(user);
                }
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }

            try {
                List<PurchaseItem> purchaseItems = ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryForAll();

                if (purchaseItems != null && !purchaseItems.isEmpty()) {
                    for (PurchaseItem purchaseItem : purchaseItems) {

                        // Each payload is written back and saved before the next row is read.
                        String decryptedValue = EncryptionHelper.decryptTokenGeneratedWithKeystoreMasterKey(context, purchaseItem.getPurchasePayLoad(false));

                        purchaseItem.setPurchasePayLoad(decryptedValue, true);

                        ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().update(purchaseItem);

                    }
                }
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }

            String aST = prefs.getString("PREF_SUBSCRIPTION_STATE", null);

            SharedPreferences.Editor editor = prefs.edit();

            if (aST != null) {
                // The state is decrypted with the master key and stored again through
                // encryptToken(), the format loadGoldStatus() reads afterwards.
                String decryptedValue = EncryptionHelper.decryptTokenGeneratedWithKeystoreMasterKey(context, aST);

                String encryptedToken = EncryptionHelper.encryptToken(decryptedValue);

                editor.putString("PREF_SUBSCRIPTION_STATE", encryptedToken);
            }

            editor.putBoolean("master_key_update_required", false);

            editor.apply();
        }
    }

    public Fragment getMainFrag() {
        return mainFrag;
    }

    public void setMainFrag(Fragment mainFrag) {
        this.mainFrag = mainFrag;
    }

    /**
     * The activity must be an AppCompatActivity, otherwise the cast throws ClassCastException.
     * Inside SubscriptionActivity the fragment replaces its content_frame; in any other host it
     * replaces the container id from the configuration, which must then be non-null. mainFrag is
     * recorded before the commit so that listener callbacks arriving later refresh the new
     * fragment.
     */
    public void switchFragContent(Activity act, Fragment mainFrag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction =
                ((AppCompatActivity) act).getSupportFragmentManager().beginTransaction();

        this.mainFrag = mainFrag;

        if (act instanceof SubscriptionActivity) {
            fragmentTransaction.replace(R.id.content_frame, mainFrag);
        } else {
            fragmentTransaction.replace(getSubscriptionConfiguration().getFragmentId(), mainFrag);
        }

        // A null back-stack name; with true the user can return to the replaced fragment with
        // Back.
        if (addToBackStack)
            fragmentTransaction.addToBackStack(null);

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit() is asynchronous, and Android throws IllegalStateException if it runs after the
        // activity has saved its state.
        fragmentTransaction.commit();
    }

    // Starts the billing manager to check the purchases again
    private void checkGoldRenewal(Context context) {

        // Init billing manager
        billingManager = new BillingManager(context,
                new UpdateListener(context));
    }

    public SubscriptionConfiguration getSubscriptionConfiguration() {
        return mSubscriptionConfiguration;
    }

    public void setSubscriptionConfiguration(SubscriptionConfiguration mSubscriptionConfiguration) {
        this.mSubscriptionConfiguration = mSubscriptionConfiguration;
    }

    /**
     * Loads the user lazily on first use and sets the analytics id property on each call with a
     * context; with a null context neither happens and the cached value, possibly null, is
     * returned.
     */
    public GalvirixUser getGalvirixUser(Context context) {

        if (context != null) {
            if (galvirixUser == null) {
                loadGalvirixUser(context);
            }
            FirebaseUtil.setGalvirixIdProperty(context);
        }

        return galvirixUser;
    }

    /**
     * Returns only the cached user, without loading from the database or the sibling provider.
     */
    public GalvirixUser getGalvirixUser() {
        return galvirixUser;
    }

    /**
     * Unlike setUser(), this neither persists the user nor changes isUserAvail.
     */
    public void setGalvirixUser(GalvirixUser galvirixUser) {
        this.galvirixUser = galvirixUser;
    }

    public String getTempName() {
        return tempName;
    }

    public String getTempPass() {
        return tempPass;
    }

    public void setTempPass(String tempPass) {
        this.tempPass = tempPass;
    }

    public boolean isUser() {
        return isUserAvail;
    }

    public boolean isGoldActive() {
        return isGoldActive;
    }

    private void setGoldActive(boolean goldActive) {
        isGoldActive = goldActive;
    }

    /**
     * Looks for a user first in the local table and then, only when none was found and a
     * configuration is set, in the sibling app's content provider. A null context does nothing.
     */
    private void loadGalvirixUser(Context context) {
        if (context != null) {
            try {
                // Read the user from the local database
                List<GalvirixUser> galvirixUsers = ORMLiteDBHelper.getDBHelper(context).getUserDAO().queryForAll();
                // The DAO's wrapped iterable is closed after each query, a pattern repeated after
                // DAO use throughout this class.
                ORMLiteDBHelper.getDBHelper(context).getUserDAO().getWrappedIterable().close();

                if (galvirixUsers != null && !galvirixUsers.isEmpty()) {
                    // setGalvirixUser() is used here, so a user restored from the local table does
                    // not set isUserAvail and is not written again.
                    SubscriptionManager.getInstance().setGalvirixUser(galvirixUsers.get(0));
                }
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            } catch (IOException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }

            // No local user: try to load the user from the content provider of the sibling app
            if (SubscriptionManager.getInstance().getGalvirixUser() == null && getSubscriptionConfiguration() != null) {
                Uri CONTENT_URI;
                // Each of the two apps queries the other's user provider, chosen by comparing this
                // app's own package name.
                if (context.getPackageName().equals("de.galvirix.tvproapp.tvpro")) {
                    CONTENT_URI = Uri.parse("content://de.livetvapp.livetv.user/");
                } else {
                    CONTENT_URI = Uri.parse("content://de.galvirix.tvproapp.tvpro.user/");
                }
                try {
                    // The provider is queried only if its authority resolves and its package is
                    // signed with the same certificate; otherwise the cursor stays null and no
                    // user is loaded.
                    Cursor c = isProviderSignedLikeThisApp(context, CONTENT_URI)
                            ? context.getContentResolver().query(CONTENT_URI, null, null, null, null)
                            : null;

                    if (c != null) {
                        try {
                        // Only the first row is read; an empty cursor loads nothing but is still
                        // closed in the finally block.
                        if (c.moveToFirst()) {
                            String userName = c.getString(c.getColumnIndex("userName"));
                            String userPass = c.getString(c.getColumnIndex("secret"));

                            // Both name and secret must be non-null and non-empty; otherwise the
                            // row is ignored.
                            if (userName != null && userPass != null && !userName.isEmpty() && !userPass.isEmpty()) {
                                GalvirixUser newUser = new GalvirixUser();

                                newUser.setGoldStatus(c.getString(c.getColumnIndex("goStatus")));
                                newUser.setId(c.getInt(c.getColumnIndex("id")));
                                // Integer columns become booleans by the greater-than-zero rule: 1
                                // gives true, 0 or a negative value gives false.
                                newUser.setStatus(c.getInt(c.getColumnIndex("userStatus")) > 0);
                                // Values are taken as the provider delivers them and stored with
                                // the false flag, unlike the migration, which writes with true.
                                newUser.setUserEmail(c.getString(c.getColumnIndex("userEmail")), false);
                                newUser.setUserName(userName, false);
                                newUser.setUserPass(userPass, false);
                                newUser.setUserServerID(c.getInt(c.getColumnIndex("userServerID")));
                                newUser.setVoucherCode(c.getString(c.getColumnIndex("voucherCode")));
                                newUser.setUseEmail(c.getInt(c.getColumnIndex("useEmail")) > 0);


                                // setUser() sets isUserAvail and replaces the local user table, so
                                // the next start finds this user in the local database.
                                SubscriptionManager.getInstance().setUser(context, newUser);
                                // Only load GoldStatus if a user is set
                                SubscriptionManager.getInstance().loadGoldStatus(context, true);
                            }

                        }
                        } finally {
                            c.close();
                        }
                    }
                } catch (SecurityException e) {
                    Sentry.captureException(e);
                    e.printStackTrace();
                    LogUtil.logException(e, "loadUserContentSecurity");
                }
            }
        }
    }

    /**
     * Resolves the provider by the URI authority; a null result (provider not installed) or any
     * signature result other than SIGNATURE_MATCH returns false.
     */
    private static boolean isProviderSignedLikeThisApp(Context context, Uri contentUri) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(contentUri.getAuthority(), 0);
        return providerInfo != null
                && packageManager.checkSignatures(context.getPackageName(), providerInfo.packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * decryptPrefAndSplit() yields the expiry in epoch milliseconds at index 0 and a marker at
     * index 1 that must equal "PREF_SUBSCRIPTION_STATE". A valid, unexpired value sets the flag
     * and returns the formatted date. An expired or wrongly marked value is cleared from
     * preferences. A non-numeric first part throws NumberFormatException, which is not caught
     * here.
     */
    public String loadGoldStatus(Context context, boolean check) {
        Logger.w("loadGoldStatus: in");

        String[] splitGoldStatus = EncryptionHelper.decryptPrefAndSplit(context);
        if (splitGoldStatus != null) {
            Date savedDate = new Date(Long.parseLong(splitGoldStatus[0]));

            Calendar cal = Calendar.getInstance();
            cal.setTime(savedDate);

            // A decrypted value whose second part is not the preference key is treated as invalid,
            // cleared, and rechecked only when check is true.
            if (splitGoldStatus[1].equals("PREF_SUBSCRIPTION_STATE")) {
                Calendar calNow = Calendar.getInstance();
                Logger.w("loadGoldStatus: cal.getTimeInMillis(): " + cal.getTimeInMillis());
                Logger.w("loadGoldStatus: calNow.getTimeInMillis(): " + calNow.getTimeInMillis());
                // Example: a saved value of 5000 ms against a current time of 6000 ms is before
                // now, so the state counts as expired; equal times count as still valid.
                if (cal.before(calNow)) {
                    Logger.w("loadGoldStatus: cal.before(calNow)");
                    setGoldActive(false);
                    // After expiry the preference is cleared and a renewal check starts regardless
                    // of the check argument, so a purchase found through billing can restore the
                    // status.
                    PreferenceUtil.storeStringPrefByKey(context, "PREF_SUBSCRIPTION_STATE", null);
                    checkGoldRenewal(context);
                } else {
                    // With a known user the server purchases are fetched;
                    // RemoveSubscriptionListener clears the stored state if none match a global
                    // asset, but the flag set below stays true until the next load.
                    if (getInstance().getGalvirixUser() != null) {
                        FetchPurchasesThread fetchPurchasesThread = new FetchPurchasesThread(context, new RemoveSubscriptionListener(context));
                        fetchPurchasesThread.start();
                    }

                    if (check) {
                        checkGoldRenewal(context);
                    }

                    // The date is formatted in the device locale as day.month.four-digit year.
                    SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    setGoldActive(true);

                    return s.format(cal.getTime());
                }
            } else {
                Logger.w("loadGoldStatus: !splitGoldStatus[1].equals(SubscriptionConstants.PREF_STATUS)");
                setGoldActive(false);
                PreferenceUtil.storeStringPrefByKey(context, "PREF_SUBSCRIPTION_STATE", null);
                if (check) {
                    checkGoldRenewal(context);
                }
            }
        } else {
            // No usable stored value: only the flag is reset, because there is nothing in
            // preferences to clear.
            Logger.w("loadGoldStatus: splitGoldStatus == null");
            setGoldActive(false);
            if (check) {
                checkGoldRenewal(context);
            }
        }
        return null;
    }

    public void setTempUser(String name) {
        tempName = name;
    }

    /**
     * A null user only clears the flag and the field; the stored user row is left in the database.
     * setGalvirixUser() does not touch isUserAvail, so uploads that check isUser() run only after
     * setUser() with a non-null user.
     */
    public void setUser(Context context, GalvirixUser user) {
        galvirixUser = user;
        if (user != null) {
            isUserAvail = true;
            // persistUser() empties the user table first, so the previous user's row is removed.
            persistUser(context, user);
        } else {
            isUserAvail = false;
        }
    }

    /**
     * Clears the user table and then writes the given user, so at most one row remains. If the
     * write fails after the clear, the table is left empty while the in-memory user stays set.
     * With a null context nothing is written.
     */
    private void persistUser(Context context, GalvirixUser user) {
        if (context != null) {
            ORMLiteDBHelper.getDBHelper(context).clearSelectedTables(GalvirixUser.class);

            try {
                ORMLiteDBHelper.getDBHelper(context).getUserDAO().createOrUpdate(user);
                ORMLiteDBHelper.getDBHelper(context).getUserDAO().getWrappedIterable().close();
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            } catch (IOException e) {
                Sentry.captureException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the platform backup service to schedule a backup; it is called after each change to the
     * stored expiry or the purchase invoice.
     */
    public static void requestBackup(Context context) {
        BackupManager bmgr = new BackupManager(context);
        bmgr.dataChanged();
    }

    /**
     * Stores a store purchase locally and uploads it through SavePurchaseThread, reusing an
     * existing row when its payload is already stored. The payload is the JSONObject re-serialised
     * as text, and both lookups compare the purchasePayLoad column with encryptToken() of that
     * same text, so a match needs the stored column to equal that output.
     */
    private void processPurchase(Context context, String purchase) {
        Logger.w("processPurchase: Processing purchase...");
        Logger.w("processPurchase: Purchase string: " + purchase);

        JSONObject purchaseJson = null;

        try {
            purchaseJson = new JSONObject(purchase);
        } catch (JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
            LogUtil.logException(e, "processPurchase");
        }

        PurchaseItem purchaseItem = new PurchaseItem();
        purchaseItem.setPurchasePayLoad(purchaseJson.toString(), true);
        // Starts as not saved on the server; updatePurchaseLocally() sets the status to true for
        // the row id given to the upload.
        purchaseItem.setPurchaseServerStatus(false);

        List<PurchaseItem> purchaseItems = null;

        try {
            // The purchase is linked to the current user, and that user's row is updated; without
            // a user the purchase is stored unowned.
            if (galvirixUser != null) {
                Logger.w("processPurchase: Updating user...");
                purchaseItem.setUser(galvirixUser);
                ORMLiteDBHelper.getDBHelper(context).getUserDAO().update(galvirixUser);
                ORMLiteDBHelper.getDBHelper(context).getUserDAO().getWrappedIterable().close();
            }

            // The raw purchase string is kept as an invoice preference and a backup requested
            // before the database lookup.
            PreferenceUtil.storePurchaseInvoice(purchase, context);
            SubscriptionManager.requestBackup(context);

            purchaseItems = ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryForEq("purchasePayLoad", EncryptionHelper.encryptToken(purchaseJson.toString()));
            ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().getWrappedIterable().close();

        } catch (SQLException e) {
            Sentry.captureException(e);
            e.printStackTrace();
            LogUtil.logException(e, "processPurchase");
        } catch (IOException e) {
            Sentry.captureException(e);
            e.printStackTrace();
            LogUtil.logException(e, "processPurchase");
        }

        // An existing row is reused whichever user owns it, and its id goes to the upload thread.
        if (purchaseItems != null && !purchaseItems.isEmpty()) {
            // Purchase was already processed before (user does not matter)
            Logger.w("processPurchase: Purchase found locally...");
            SavePurchaseThread savePurchaseThread = new SavePurchaseThread(context, new UpdateListener(context), purchase, purchaseItems.get(0).getId(), true);
            savePurchaseThread.start();
        } else {
            Logger.w("processPurchase: Storing purchase locally...");
            // No stored purchase matches: save it with the current user and current status
            try {
                // The new row is created and then looked up again with the same encrypted payload
                // to get its id.
                ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().create(purchaseItem);
                purchaseItems = ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryForEq("purchasePayLoad", EncryptionHelper.encryptToken(purchaseJson.toString()));
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
                LogUtil.logException(e, "processPurchase");
            }

            if (purchaseItems != null && !purchaseItems.isEmpty()) {
                Logger.w("processPurchase: Successfully stored");
                SavePurchaseThread savePurchaseThread = new SavePurchaseThread(context, new UpdateListener(context), purchase, purchaseItems.get(0).getId(), true);
                savePurchaseThread.start();
            } else {
                Logger.w("processPurchase: Store unsuccessful");
                // If the row could not be stored or found again, the upload still runs, with id 0
                // as the local id.
                SavePurchaseThread savePurchaseThread = new SavePurchaseThread(context, new UpdateListener(context), purchase, 0, true);
                savePurchaseThread.start();
            }
        }


    }

    /**
     * Reads validUntil in the form year-month-day 'T' hours:minutes:seconds.millis followed by a
     * zone offset and stores it as epoch milliseconds. Text in another form makes Joda throw
     * IllegalArgumentException, which is not caught. A null purchase or null validUntil changes
     * nothing.
     */
    private void processSubscription(Context context, ServerPurchase purchase) {
        if (purchase != null && purchase.getValidUntil() != null) {
            Date date = DateTime.parse(purchase.getValidUntil(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).toDate();

            EncryptionHelper.encryptPref(context, date.getTime());

            SubscriptionManager.requestBackup(context);

            setGoldActive(true);
        }
    }

    /**
     * Acknowledges through the current billingManager, so checkGoldRenewal() must have run before.
     * The gold flag is set at once, before the server confirms an expiry, and processPurchase()
     * then stores and uploads the purchase.
     */
    public void processSubscription(Context context, Purchase purchase) {

        billingManager.acknowledgePurchase(purchase);

        setGoldActive(true);

        processPurchase(context, purchase.getOriginalJson());
    }

    /**
     * Used after the server accepted an upload: each server purchase whose identifier contains a
     * global asset string writes its validUntil as the stored expiry, so with several matches the
     * last one in list order wins.
     */
    public class ResponseListener implements ServerPurchasesResponseListener {

        private Context context;

        ResponseListener(Context context) {
            this.context = context;
        }

        @Override
        public void onServerPurchasesResponse(List<ServerPurchase> serverPurchases) {

            // A null list returns without refreshing the fragment; an empty list still refreshes
            // it.
            if (serverPurchases == null) {
                return;
            }

            for (ServerPurchase serverPurchase : serverPurchases) {

                for (String pI : getSubscriptionConfiguration().getGlobalAssets()) {

                    // Matching is by substring, so an identifier "gold_yearly" matches an asset
                    // string "gold".
                    if (serverPurchase.getIdentifier().contains(pI)) {
                        Date date = DateTime.parse(serverPurchase.getValidUntil(), DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).toDate();

                        EncryptionHelper.encryptPref(context, date.getTime());

                        SubscriptionManager.requestBackup(context);
                    }
                }
            }

            if (getMainFrag() instanceof SubscriptionHomeFragment) {
                ((SubscriptionHomeFragment) getMainFrag()).refreshViews();
            }
        }
    }

    /**
     * Clears the stored subscription state when no server purchase identifier contains any global
     * asset string. An empty list therefore clears it, while a null list leaves it unchanged.
     * isGoldActive is not changed, so the clearing shows at the next loadGoldStatus().
     */
    public class RemoveSubscriptionListener implements ServerPurchasesResponseListener {

        private Context context;

        RemoveSubscriptionListener(Context context) {
            this.context = context;
        }

        @Override
        public void onServerPurchasesResponse(List<ServerPurchase> serverPurchases) {
            Logger.w("RemoveSubscriptionListener: in");

            if (serverPurchases != null) {
                boolean remove = true;

                for (ServerPurchase serverPurchase : serverPurchases) {
                    for (String pI : getSubscriptionConfiguration().getGlobalAssets()) {

                        if (serverPurchase.getIdentifier().contains(pI)) {
                            remove = false;
                        }
                    }
                }

                if (remove) {
                    Logger.w("RemoveSubscriptionListener: Removed");
                    PreferenceUtil.storeStringPrefByKey(context, "PREF_SUBSCRIPTION_STATE", null);
                }
            }
        }
    }

    /**
     * Drives the renewal check. onBillingClientSetupFinished either fetches server purchases,
     * whose result is stored and followed by queryPurchases(), or, without a user and after a
     * successful setup, queries the store directly. onQueryPurchasesFinished then applies both
     * lists, and onSavePurchaseResponse handles the upload results of processPurchase().
     */
    public class UpdateListener implements BillingManager.BillingUpdatesListener, ServerPurchasesResponseListener, SavePurchaseResponseListener {

        private Context context;
        /**
         * Set only in onServerPurchasesResponse; it stays null when the store was queried without
         * a user.
         */
        private List<ServerPurchase> serverPurchases;

        UpdateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onBillingClientSetupFinished(boolean success) {

            // With a user the server is fetched first whatever the setup result, and the store
            // query follows in onServerPurchasesResponse.
            if (getInstance().getGalvirixUser() != null) {
                FetchPurchasesThread fetchPurchasesThread = new FetchPurchasesThread(context, this);
                fetchPurchasesThread.start();
            } else if (success) {
                billingManager.queryPurchases();
            }
        }

        @Override
        public void onQueryPurchasesFinished(List<Purchase> storePurchases) {

            if (storePurchases != null && !storePurchases.isEmpty()) {
                for (int i = 0; i < storePurchases.size(); i++)
                    Logger.w("Store purchases: " + storePurchases.get(i).getProducts());
            } else {
                Logger.w("Store purchases: None");
            }

            // Used only in the log messages below.
            boolean isUser = getInstance().getGalvirixUser() != null;
            boolean subUpdate = false;

            // Server purchases are matched to global assets by substring containment; each
            // matching pair calls processSubscription(), so one purchase matching two asset
            // strings is applied twice.
            if (serverPurchases != null && !serverPurchases.isEmpty()) {
                Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + "): serverPurchases != null && !serverPurchases.isEmpty(): " + true);

                for (ServerPurchase serverPurchase : serverPurchases) {
                    for (String pI : getSubscriptionConfiguration().getGlobalAssets()) {
                        Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + "): serverPurchase: " + serverPurchase.getIdentifier() + " - ASSETS_GLOBAL: " + pI);
                        if (serverPurchase.getIdentifier().contains(pI)) {
                            Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + "): serverPurchase.getIdentifier().contains(pI): " + true);
                            processSubscription(context, serverPurchase);

                            Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + "): Gold State: " + getInstance().isGoldActive());

                            subUpdate = true;
                        }
                    }
                }
            }

            if (storePurchases != null && !storePurchases.isEmpty()) {
                Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + "): purchases != null && !purchases.isEmpty(): " + true);

                // Store purchases are matched by exact product id against the configured assets,
                // unlike the substring test used for server purchases.
                List<String> ids = new ArrayList<>(Arrays.asList(getSubscriptionConfiguration().getAssets()));

                for (Purchase storePurchase : storePurchases) {
                    Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + "): storePurchase: " + storePurchase.getProducts());

                    for (String id : storePurchase.getProducts()) {
                        if (ids.contains(id)) {
                            Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + "): (ASSETS) ids.contains(storePurchase.getSku()): " + true);

                            // Each matching product acknowledges and uploads the purchase, and the
                            // upload result comes back to onSavePurchaseResponse.
                            processSubscription(context, storePurchase);

                            Logger.w("Processing purchase (SubscriptionManager) (User: " + isUser + ") (Store purchase): Gold State: " + getInstance().isGoldActive());

                            subUpdate = true;
                        }
                    }
                }
            }


            // The fragment is refreshed only when at least one server or store purchase matched.
            if (subUpdate && getMainFrag() instanceof SubscriptionHomeFragment) {
                ((SubscriptionHomeFragment) getMainFrag()).refreshViews();
            }

        }

        /**
         * A null response means the upload failed and changes nothing. The literal "success"
         * triggers a new server fetch handled by ResponseListener. Any other text is parsed as an
         * expiry without milliseconds (year-month-day 'T' hours:minutes:seconds plus offset), and
         * text that does not fit throws IllegalArgumentException.
         */
        @Override
        public void onSavePurchaseResponse(String response) {
            if (response == null) {
                Logger.w("Failed to send purchase to the server");
            } else {

                Logger.w("Save purchase on server response: " + response);

                Logger.w("Processing purchase (SubscriptionManager) (After save): Gold State: " + getInstance().isGoldActive());

                if (response.equals("success")) {
                    Logger.w("Processing purchase (SubscriptionManager) (After save): Inside success");

                    FetchPurchasesThread fetchPurchasesThread = new FetchPurchasesThread(context, new ResponseListener(context));
                    fetchPurchasesThread.start();
                } else {
                    Logger.w("Processing purchase (SubscriptionManager) (After save): Got expiry time");

                    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date date = DateTime.parse(response, dtf).toDate();

                    EncryptionHelper.encryptPref(context, date.getTime());

                    SubscriptionManager.requestBackup(context);

                    // The value is decrypted again only to log the stored expiry milliseconds.
                    String[] splitGoldStatus = EncryptionHelper.decryptPrefAndSplit(context);
                    if (splitGoldStatus != null) {
                        Logger.w("Processing purchase (SubscriptionManager) (After save): Expiry: " + splitGoldStatus[0]);
                    } else {
                        Logger.w("Processing purchase (SubscriptionManager) (After save): Expiry: " + null);
                    }

                    if (getMainFrag() instanceof SubscriptionHomeFragment) {
                        ((SubscriptionHomeFragment) getMainFrag()).refreshViews();
                    }
                }
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {

        }

        /**
         * Stores the list for onQueryPurchasesFinished and then queries the store through
         * whichever BillingManager the outer field currently holds.
         */
        @Override
        public void onServerPurchasesResponse(List<ServerPurchase> serverPurchases) {
            Logger.w("Server purchases: in");
            if (serverPurchases != null && !serverPurchases.isEmpty()) {
                for (int i = 0; i < serverPurchases.size(); i++)
                    Logger.w("Server purchases: " + serverPurchases.get(i).getIdentifier() + ", valid_until: " + serverPurchases.get(i).getValidUntil());
            } else {
                Logger.w("Server purchases: None");
            }

            this.serverPurchases = serverPurchases;
            billingManager.queryPurchases();
        }
    }

    /**
     * Synchronized on the singleton. It reads every stored purchase and assigns unowned ones, ones
     * with server user id 0 and the current user's own to the current user, uploading them when
     * isUser() is true whatever their purchaseServerStatus. Purchases of other server users are
     * reassigned and uploaded only after the user confirms a dialog. Without a current user
     * nothing happens.
     */
    public synchronized void uploadOldPurchases(Context context) {
        Logger.w("uploadOldPurchases: in");
        if (galvirixUser != null) {
            List<PurchaseItem> jPurchases = null;

            try {
                Logger.w("uploadOldPurchases: Querying database for purchases...");
                // A raw query is used so the owner's server id comes back as a plain column that
                // getPurchasesfromRawResults() maps by name.
                GenericRawResults<String[]> result = ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryRaw(
                        String.format(Locale.getDefault(), "SELECT * FROM purchaseHistory;")
                );
                ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().getWrappedIterable().close();

                // Maps each column name to its index, so values are looked up by name whatever the
                // column order.
                HashMap<String, Integer> columnMap = new HashMap<>();

                String[] columns = result.getColumnNames();

                for (int i = 0; i < columns.length; i++) {
                    columnMap.put(columns[i], i);
                }

                List<String[]> purchaseHistoryStrings = result.getResults();

                jPurchases = getPurchasesfromRawResults(context, purchaseHistoryStrings, columnMap);
            } catch (SQLException e) {
                Sentry.captureException(e);
                e.printStackTrace();
                LogUtil.logException(e, "uploadOldPurchases");
            } catch (IOException e) {
                Sentry.captureException(e);
                e.printStackTrace();
                LogUtil.logException(e, "uploadOldPurchases");
            }

            if (jPurchases != null && !jPurchases.isEmpty()) {

                List<PurchaseItem> otherPurchases = new ArrayList<>();

                for (PurchaseItem purchaseItem : jPurchases) {
                    // Rows built from raw results always carry a user object, and a null
                    // userServerID becomes 0, so purchases without an owner pass through the 0
                    // test.
                    if (purchaseItem.getUser() == null || purchaseItem.getUser().getUserServerID() == 0 || purchaseItem.getUser().getUserServerID() == galvirixUser.getUserServerID()) {
                        Logger.w("uploadOldPurchases: item.getUser() == null || item.getUser().getUserServerID() == 0 || item.getUser().getUserServerID() == galvirixUser.getUserServerID()");
                        purchaseItem.setUser(galvirixUser);

                        try {
                            ORMLiteDBHelper.getDBHelper(context).getUserDAO().update(galvirixUser);
                            ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().update(purchaseItem);
                            ORMLiteDBHelper.getDBHelper(context).getUserDAO().getWrappedIterable().close();
                            ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().getWrappedIterable().close();
                        } catch (SQLException e) {
                            Sentry.captureException(e);
                            e.printStackTrace();
                            LogUtil.logException(e, "uploadOldPurchases");
                        } catch (IOException e) {
                            Sentry.captureException(e);
                            e.printStackTrace();
                            LogUtil.logException(e, "uploadOldPurchases");
                        }

                        if (SubscriptionManager.getInstance().isUser()) {
                            Logger.w("uploadOldPurchases: SubscriptionManager.getInstance().isUser(): Saving purchase");
                            SavePurchaseThread savePurchaseThread = new SavePurchaseThread(context, new UpdateListener(context), purchaseItem.getPurchasePayLoad(true), purchaseItem.getId(), false);
                            savePurchaseThread.start();
                        }
                    } else if (purchaseItem.getUser().getUserServerID() != galvirixUser.getUserServerID()) {
                        Logger.w("uploadOldPurchases: item.getUser().getUserServerID() != galvirixUser.getUserServerID()");
                        otherPurchases.add(purchaseItem);
                    }
                }

                if (!otherPurchases.isEmpty()) {
                    Logger.w("uploadOldPurchases: Handling other purchases");
                    // The dialog's OK handler reassigns every collected purchase to the current
                    // user and uploads it; Cancel only dismisses it and leaves the rows untouched.
                    final CustomDialog dialog = new CustomDialog();
                    dialog.setMessage(context.getResources().getString(R.string.gold_backup_purchase));
                    dialog.setCancelText(context.getResources().getString(R.string.dialog_sender_added_dismiss));
                    dialog.setActionText(context.getResources().getString(R.string.dialog_sender_added_OK));
                    dialog.setActionListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.w("uploadOldPurchases: Handling other purchases: OK");
                            for (PurchaseItem purchaseItem : otherPurchases) {
                                purchaseItem.setUser(galvirixUser);

                                try {
                                    ORMLiteDBHelper.getDBHelper(context).getUserDAO().update(galvirixUser);
                                    ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().update(purchaseItem);
                                    ORMLiteDBHelper.getDBHelper(context).getUserDAO().getWrappedIterable().close();
                                    ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().getWrappedIterable().close();
                                } catch (SQLException e) {
                                    Sentry.captureException(e);
                                    e.printStackTrace();
                                    LogUtil.logException(e, "uploadOldPurchases");
                                } catch (IOException e) {
                                    Sentry.captureException(e);
                                    e.printStackTrace();
                                    LogUtil.logException(e, "uploadOldPurchases");
                                }

                                if (SubscriptionManager.getInstance().isUser()) {
                                    Logger.w("uploadOldPurchases: Handling other purchases: SubscriptionManager.getInstance().isUser(): Saving purchase");
                                    SavePurchaseThread savePurchaseThread = new SavePurchaseThread(context, new UpdateListener(context), purchaseItem.getPurchasePayLoad(true), purchaseItem.getId(), false);
                                    savePurchaseThread.start();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.w("uploadOldPurchases: Handling other purchases: Cancel");
                            dialog.dismiss();
                        }
                    });
                    // The context must be an AppCompatActivity here, otherwise the cast throws
                    // ClassCastException.
                    dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog");
                }
            } else {
                Logger.w("uploadOldPurchases: No purchase found");
            }
        } else {
            Logger.w("uploadOldPurchases: galvirixUser == null");
        }
    }

    /**
     * Builds detached PurchaseItem objects from raw rows by column name, with a user object that
     * holds only the server id. Example: a row with id "7", purchaseServerStatus "1" and a null
     * userServerID becomes an item with id 7, status true and an owner id of 0.
     */
    private List<PurchaseItem> getPurchasesfromRawResults(Context context, List<String[]> rawResults, HashMap<String, Integer> columnMap) {
        List<PurchaseItem> purchaseList = new ArrayList<PurchaseItem>(rawResults.size());

        for (String[] rawResult : rawResults) {
            PurchaseItem purchaseItem = new PurchaseItem();

            if (rawResult[columnMap.get("id")] != null) {
                purchaseItem.setId(Integer.parseInt(rawResult[columnMap.get("id")]));
            }

            purchaseItem.setPurchasePayLoad(rawResult[columnMap.get("purchasePayLoad")], false);
            // Only the exact text "1" counts as saved on the server; any other non-null value is
            // false.
            purchaseItem.setPurchaseServerStatus(rawResult[columnMap.get("purchaseServerStatus")].equals("1"));

            GalvirixUser user = new GalvirixUser();

            if (rawResult[columnMap.get("userServerID")] != null) {
                user.setUserServerID(Integer.parseInt(rawResult[columnMap.get("userServerID")]));
            }

            purchaseItem.setUser(user);

            purchaseList.add(purchaseItem);
        }

        return purchaseList;
    }

    /**
     * Marks the stored purchase with the given local id as saved on the server; an unknown id,
     * including 0, finds no row and changes nothing.
     */
    public void updatePurchaseLocally(Context context, int localPurchaseId) {
        try {
            final PurchaseItem purchaseItem = (PurchaseItem) ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().queryForId(localPurchaseId);
            if (purchaseItem != null) {
                purchaseItem.setPurchaseServerStatus(true);
                ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().update(purchaseItem);
                ORMLiteDBHelper.getDBHelper(context).getPurchaseDAO().getWrappedIterable().close();

                Logger.w("Save Purchase Thread: Item updated locally");
            }
        } catch (SQLException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        } catch (IOException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
    }
}
