/*
 * Builds and shows the app's modal dialogs: confirming a stream provider's channel, confirming a
 * show added to the watchlist, a not-found notice, and the rating prompts. The rating flow leads
 * from showLikeDialog into showRateAlertDialog, or from showDisLikeDialog to a feedback mail. Each
 * step gets the same SharedPreferences editor and either sets "PREF_DONT_SHOW_AGAIN" or resets
 * "PREF_FIRST_LAUNCHED" and "PREF_LAUNCH_COUNT". Every CustomDialog is shown through a cast to
 * TVProMainActivity, so those methods need that activity as their context.
 */
package de.galvirix.tvproapp.tvpro.fragments.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.apprating.TVProUserRatingProvider;
import de.galvirix.tvproapp.tvpro.customviews.dialog.CustomDialog;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;

import java.util.ArrayList;
import java.util.List;

public final class TVProDialogsUtil {

    /**
     * The cancel slot carries the confirming label and does the work, while the action slot only
     * dismisses.
     */
    public static void addSenderDialog(final ShowProvider provider, final Activity mainactivity) {
        final CustomDialog customDialog = new CustomDialog();
        customDialog.setTitle(mainactivity.getResources().getString(R.string.app_name));
        customDialog.setMessage(String.format(mainactivity.getResources().getString(R.string.dialog_sender_added_msg), provider.getStreamProviderShort()));
        customDialog.setCancelText(mainactivity.getResources().getString(R.string.dialog_sender_added_OK));
        customDialog.setActionText(mainactivity.getResources().getString(R.string.dialog_sender_added_dismiss));

        customDialog.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                // The stored channel list is reloaded and scanned for an ID equal to the
                // provider's server ID. Only if none matches is a Channel built, appended, saved
                // back as the whole list and passed to refreshUpdateShows as a one-element list.
                List<Channel> channels = Channel.getChannels(mainactivity);
                boolean alreadyAdded = false;
                for (Channel channel : channels) {
                    if (channel.getID() == provider.getProviderServerID())
                        alreadyAdded = true;
                }
                if (!alreadyAdded) {
                    Channel channel = new Channel(provider);
                    channels.add(channel);
                    Channel.setChannels(mainactivity, channels);
                    ArrayList<Channel> refreshList = new ArrayList<>();
                    refreshList.add(channel);
                    TVProMainActivity.refreshUpdateShows(refreshList);
                }
            }
        });

        customDialog.show(((TVProMainActivity) mainactivity).getSupportFragmentManager(), "");
    }


    public static void showAddedDialog(final String title, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setMessage(String.format(activity.getResources().getString(R.string.dialog_show_added_msg), title));
        // The empty handler is enough, because AlertDialog buttons dismiss the dialog on their
        // own.
        builder.setPositiveButton(R.string.dialog_show_added_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        if (activity != null)
            builder.setNegativeButton(R.string.dialog_show_added_open_watch, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, TVProMainActivity.class);
                    // The target nav index goes into the shared holder before startActivity, so it
                    // is already set when TVProMainActivity handles the intent.
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance in
                    // the task.
                    TVProSharedDataHolder.getInstance().setSwitchToNavIndex(TVProSharedDataHolder.SideNavIndex.getNavIndex(activity.getResources().getString(R.string.side_nav_item_watchlist), activity.getResources()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Yes builds a mail intent with the address, subject and body from resources, with the version
     * name and code in the subject, and opens a chooser. If package info cannot be read, no mail
     * is offered. Both yes and no then set "PREF_DONT_SHOW_AGAIN" when an editor was given.
     */
    public static void showDisLikeDialog(final Context context, final SharedPreferences.Editor editor) {
        final CustomDialog customDialog = new CustomDialog();
        customDialog.setTitle(context.getResources().getString(R.string.app_name));
        customDialog.setMessage(context.getString(R.string.rating_dialog_dislike_desc));
        customDialog.setCancelText(context.getResources().getString(R.string.rating_dialog_no));
        customDialog.setActionText(context.getResources().getString(R.string.rating_dialog_yes));

        customDialog.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (packageInfo != null) {
                    String subject = String.format(context.getResources().getString(R.string.feedback_subject), packageInfo.versionName, packageInfo.versionCode);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle mail. When
                    // none can start, ActivityNotFoundException becomes a short toast.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.feedback_mailid)});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.feedback_body));
                    try {
                        context.startActivity(Intent.createChooser(intent, "Mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, context.getResources().getString(R.string.feedback_no_mail_client_error), Toast.LENGTH_SHORT).show();
                    }
                }
                if (editor != null) {
                    // commit writes synchronously on the UI thread, unlike the apply calls in
                    // TVProPreferenceUtil.
                    editor.putBoolean("PREF_DONT_SHOW_AGAIN", true);
                    editor.commit();
                }
                customDialog.dismiss();
            }
        });

        customDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                if (editor != null) {
                    editor.putBoolean("PREF_DONT_SHOW_AGAIN", true);
                    editor.commit();
                }
            }
        });

        customDialog.show(((TVProMainActivity) context).getSupportFragmentManager(), "");
    }

    /**
     * Yes dismisses and chains to showRateAlertDialog with the same editor, leaving the flag for
     * that dialog's choice. No sets "PREF_DONT_SHOW_AGAIN" at once.
     */
    public static void showLikeDialog(final Context context, final SharedPreferences.Editor editor) {
        final CustomDialog customDialog = new CustomDialog();
        customDialog.setTitle(context.getResources().getString(R.string.app_name));
        customDialog.setMessage(context.getString(R.string.rating_dialog_init));
        customDialog.setCancelText(context.getResources().getString(R.string.rating_dialog_no));
        customDialog.setActionText(context.getResources().getString(R.string.rating_dialog_yes));

        customDialog.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                showRateAlertDialog(context, editor);
            }
        });

        customDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("PREF_DONT_SHOW_AGAIN", true);
                    editor.commit();
                }
                customDialog.dismiss();
            }
        });

        customDialog.show(((TVProMainActivity) context).getSupportFragmentManager(), "");

    }

    /**
     * Puts three choices into CustomDialog's slots: cancel is rate now, neutral is rate later and
     * action is rate never, and the neutral button is made visible. Rate now and rate never both
     * set "PREF_DONT_SHOW_AGAIN".
     */
    public static void showRateAlertDialog(final Context context, final SharedPreferences.Editor editor) {
        final CustomDialog customDialog = new CustomDialog();
        customDialog.setTitle(context.getResources().getString(R.string.app_name));
        customDialog.setMessage(context.getString(R.string.rating_dialog_like_desc));

        customDialog.setCancelText(context.getResources().getString(R.string.rate_now));
        customDialog.setNeutralText(context.getResources().getString(R.string.rate_later));
        customDialog.setNeutralVisible(true);
        customDialog.setActionText(context.getResources().getString(R.string.rate_never));

        customDialog.setActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("PREF_DONT_SHOW_AGAIN", true);
                    editor.commit();
                }
                customDialog.dismiss();
            }
        });

        customDialog.setNeutralListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                // Rate later leaves the flag unset. It stores the current time under
                // "PREF_FIRST_LAUNCHED" and zero under "PREF_LAUNCH_COUNT", so any reader of those
                // keys sees a fresh start.
                if (editor != null) {
                    Long resetAfter = System.currentTimeMillis();
                    editor.putLong("PREF_FIRST_LAUNCHED", resetAfter);
                    editor.putLong("PREF_LAUNCH_COUNT", 0);
                    editor.commit();
                }
                customDialog.dismiss();
            }
        });

        customDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store URI comes from the configured market provider. The flag is set after
                // the store activity is requested.
                Intent intent = new Intent(Intent.ACTION_VIEW, TVProUserRatingProvider.getInstance().getMarketProvider().getMarketURI(context));
                // A missing store app is only logged, and the flag below is still written.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                if (editor != null) {
                    editor.putBoolean("PREF_DONT_SHOW_AGAIN", true);
                    editor.commit();
                }
                customDialog.dismiss();
            }
        });

        customDialog.show(((TVProMainActivity) context).getSupportFragmentManager(), "");
    }

    /**
     * Shows a fixed title, message and OK button from resources. The empty handler relies on
     * AlertDialog dismissing on any button.
     */
    public static void displayShowNotFoundDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.JumpShowNotFoundAlertTitle);
        builder.setMessage(R.string.JumpShowNotFoundAlertMessage);
        builder.setPositiveButton(R.string.JumpShowNotFoundAlertOKButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
