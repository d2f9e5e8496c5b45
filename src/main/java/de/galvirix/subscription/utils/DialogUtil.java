/*
 * Builds the account dialogs for register, login, password reset, resend confirmation and
 * sign-out, shows them on the activity's support fragment manager, and wires their buttons to
 * background request threads. Register and login check that the name and password fields are
 * non-empty and set a field error otherwise. They start a request only when the dialog has no
 * stored thread or that thread has finished, so repeated taps do not run requests side by side.
 * The register dialog is kept in a static field so only one can be open at a time. Its registered
 * action opens login, login's reset action opens the reset dialog, and sign-out clears the stored
 * user and subscription state.
 */
package de.galvirix.subscription.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.communication.thread.GoldLoginThread;
import de.galvirix.subscription.communication.thread.PasswordResetThread;
import de.galvirix.subscription.communication.thread.RegisterRequestThread;
import de.galvirix.subscription.communication.thread.ResendConfirmationThread;
import de.galvirix.subscription.constants.UrlConstants;
import de.galvirix.subscription.dialog.CustomLoginDialog;
import de.galvirix.subscription.dialog.CustomRegisterDialog;
import de.galvirix.subscription.dialog.CustomResendDialog;
import de.galvirix.subscription.dialog.CustomResetDialog;
import de.galvirix.subscription.dialog.CustomSignOutDialog;
import de.galvirix.subscription.fragments.SubscriptionHomeFragment;
import de.galvirix.subscription.model.GalvirixUser;
import de.galvirix.subscription.persistency.ORMLiteDBHelper;

public final class DialogUtil {

    /**
     * Non-null while a register dialog is open, which makes showRegisterDialog return early. In
     * this file only the registered listener sets it back to null.
     */
    public static CustomRegisterDialog customDialog;

    /**
     * When err is non-null it becomes the dialog's initial status text.
     */
    public static void showRegisterDialog(final Activity activity, String err) {
        if (customDialog != null) {
            return;
        }

        customDialog = new CustomRegisterDialog();

        if (err != null) {
            customDialog.setStatus(err);
        }

        // The static reference is dismissed and cleared before login opens, so a later
        // showRegisterDialog call can build a fresh dialog.
        customDialog.setRegisteredListener(v -> {
            customDialog.dismiss();
            customDialog = null;
            showLoginDialog(activity);
        });

        customDialog.setActionListener(v -> {

            // Validation runs only when both fields exist. An empty name is reported before an
            // empty password, and either error ends the click without starting a request.
            if (customDialog != null && customDialog.getUserName() != null && customDialog.getUserPass() != null) {

                if (customDialog.getUserName().getText() == null || customDialog.getUserName().getText().length() <= 0) {
                    customDialog.getUserName().setError(activity.getResources().getString(R.string.error_username));
                    return;
                } else if (customDialog.getUserPass().getText() == null || customDialog.getUserPass().getText().length() <= 0) {
                    customDialog.getUserPass().setError(activity.getResources().getString(R.string.error_password));
                    return;
                }
            }

            // A thread still alive from an earlier click blocks a new request. The new thread is
            // stored on the dialog so that the next click can check it.
            if (customDialog != null && customDialog.getUserName() != null && customDialog.getUserPass() != null && (customDialog.getThread() == null || !customDialog.getThread().isAlive())) {
                customDialog.getProgressBar().setVisibility(View.VISIBLE);
                hideKeyboard(v);

                RegisterRequestThread registerRequestThread = new RegisterRequestThread(activity, customDialog, customDialog.getUserName().getText().toString(), customDialog.getUserPass().getText().toString());
                customDialog.setThread(registerRequestThread);
                registerRequestThread.start();
            }

        });

        // The cast requires an AppCompatActivity; any other Activity throws ClassCastException
        // here, and the same holds for every show call below.
        customDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
    }

    public static void showResendDialog(final Activity activity){
        CustomResendDialog dialog = new CustomResendDialog();
        dialog.setActionListener(view -> {
            // Same alive-thread guard as register and login: the progress bar appears only when a
            // new resend request actually starts.
            if (dialog.getThread() == null || !dialog.getThread().isAlive()) {
                ResendConfirmationThread thread = new ResendConfirmationThread(activity, dialog);
                dialog.setThread(thread);
                thread.start();
                dialog.getProgressbar().setVisibility(View.VISIBLE);
            }
        });

        dialog.setDismissListener(view -> dialog.dismiss());

        dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
    }

    public static void showLoginDialog(final Activity activity) {
        CustomLoginDialog dialog = new CustomLoginDialog();

        dialog.setActionListener(v -> {

            if (dialog != null && dialog.getUserName() != null && dialog.getUserPass() != null) {
                if (dialog.getUserName().getText() == null || dialog.getUserName().getText().length() <= 0) {
                    dialog.getUserName().setError(activity.getResources().getString(R.string.error_username));
                    return;
                } else if (dialog.getUserPass().getText() == null || dialog.getUserPass().getText().length() <= 0) {
                    dialog.getUserPass().setError(activity.getResources().getString(R.string.error_password));
                    return;
                }
            }

            if (dialog != null && dialog.getUserName() != null && dialog.getUserPass() != null && (dialog.getThread() == null || !dialog.getThread().isAlive())) {
                // The credentials are stored on the SubscriptionManager singleton before the
                // thread starts, because GoldLoginThread is given only the activity and the
                // dialog.
                SubscriptionManager.getInstance().setTempUser( dialog.getUserName().getText().toString());
                SubscriptionManager.getInstance().setTempPass(dialog.getUserPass().getText().toString());
                dialog.getProgressBar().setVisibility(View.VISIBLE);
                hideKeyboard(v);

                GoldLoginThread thread = new GoldLoginThread(activity, dialog);
                dialog.setThread(thread);
                thread.start();
            }

        });

        // Login is dismissed before the reset dialog is shown, so the two are never open together.
        dialog.setResetListener(v -> {
            dialog.dismiss();
            showResetDialog(activity);
        });

        dialog.show(((AppCompatActivity)activity).getSupportFragmentManager(), "");
    }


    private static void showResetDialog(final Activity activity) {

        CustomResetDialog dialog = new CustomResetDialog();

        dialog.setActionListener(v -> {

            // Only the name field is validated; an empty name sets its error and ends the click.
            if (dialog.getUserName().getText() == null || dialog.getUserName().getText().length() <= 0) {
                dialog.getUserName().setError(activity.getResources().getString(R.string.error_username));
                return;
            }

            if (dialog.getThread() == null || !dialog.getThread().isAlive()) {
                hideKeyboard(v);
                dialog.setStatus( activity.getResources().getString(R.string.reset_password));
                dialog.getProgressBar().setVisibility(View.VISIBLE);

                // The request URL is REQUEST_RESET followed directly by the URL-encoded entered name.
                PasswordResetThread thread = new PasswordResetThread(activity, dialog, UrlConstants.REQUEST_RESET + Uri.encode(dialog.getUserName().getText().toString()));
                dialog.setThread(thread);
                thread.start();
            }
        });

        dialog.show(((AppCompatActivity)activity).getSupportFragmentManager(), "");
    }

    public static void showSignOutDialog(final Activity activity) {
        CustomSignOutDialog dialog = new CustomSignOutDialog();

        dialog.setActionListener(v -> {
            // Sign-out runs in this order: delete the local user rows, clear the in-memory user
            // and the stored subscription state, reload gold status, and then request a backup.
            ORMLiteDBHelper.getDBHelper(activity).clearSelectedTables(GalvirixUser.class);
            SubscriptionManager.getInstance().setUser(activity,null);
            PreferenceUtil.storeStringPrefByKey(activity, "PREF_SUBSCRIPTION_STATE", null);
            SubscriptionManager.getInstance().loadGoldStatus(activity, true);
            SubscriptionManager.requestBackup(activity);

            // Only a home fragment has its views reset; any other main fragment is left as it is.
            if(SubscriptionManager.getInstance().getMainFrag() instanceof SubscriptionHomeFragment) {
                ((SubscriptionHomeFragment)SubscriptionManager.getInstance().getMainFrag()).resetViews();
            }
            // The content URI is chosen by comparing this app's package name. A failing delete is
            // printed and logged under signOutContentSecurity, and the dialog still closes.
            Uri uri = activity.getPackageName().equals("de.galvirix.tvproapp.tvpro") ? Uri.parse("content://de.livetvapp.livetv.user/") : Uri.parse("content://de.galvirix.tvproapp.tvpro.user/");
            try {
                activity.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logException(e, "signOutContentSecurity");
            }

            dialog.dismiss();
        });

        dialog.setDismissListener(v -> {
            dialog.dismiss();
        });
        dialog.show(((AppCompatActivity)activity).getSupportFragmentManager(), "");
    }


    /**
     * The window token comes from v, so v must be attached to a window for the keyboard to close.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
