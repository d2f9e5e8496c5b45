package de.galvirix.tvproapp.tvpro.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import de.galvirix.tvproapp.tvpro.R;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * helpers for sharing shows with other apps
 */
public final class ShareUtil {
    /**
     * MIME type used both to query text-sharing activities and for the returned intents.
     */
    private static final String PLAIN_CONTENT = "text/plain";

    /**
     * method to search for a special client installed on the phone
     *
     * @param activity the activity to get the package manager
     * @param client   the client name to search for
     * @return an intent if client found, else null
     */
    public static Intent findClient(Activity activity, String client) {
        final Intent clientIntent = new Intent(Intent.ACTION_SEND);
        clientIntent.setType(PLAIN_CONTENT);
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(clientIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            // client is compared against lowercased names as given, so it must be passed in lower
            // case. The first match, in the order the package manager returns them, wins.
            if (info.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains(client) || info.activityInfo.name.toLowerCase(Locale.getDefault()).contains(client)) {
                // The returned intent is bound to that package, so it opens only the matched app.
                // Without a match the method returns null.
                clientIntent.setPackage(info.activityInfo.packageName);
                return clientIntent;
            }
        }
        return null;
    }

    /**
     * special method to browse for facebook stuff.
     *
     * @param activity the activity to get the Package Manager
     * @param client   the client name to search for
     * @return the intent or null
     */
    public static Intent findFacebookClient(Activity activity, String client) {
        final Intent clientIntent = new Intent(Intent.ACTION_SEND);
        clientIntent.setType(PLAIN_CONTENT);
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the target as a separate entry in recents.
        clientIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(clientIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains(client) || info.activityInfo.name.toLowerCase(Locale.getDefault()).contains(client)) {
                clientIntent.setPackage(info.activityInfo.packageName);
                return clientIntent;
            }
        }
        return null;
    }

    /**
     * helper to prepare a share text
     *
     * @param tvshow the tvshowbase object
     * @param activity the activity to get the resources for
     * @param url the url to append to the string
     * @return the share string
     */
    public static String prepareText(TVShowBase tvshow, Activity activity, CharSequence url)
    {
        // without an inhalt, try the stored provider with the same ID
        if (tvshow.getShowProvider().getInhalt() == null)
        {
            // Looks up the stored provider by server ID. It replaces the show's provider only if
            // that provider has an inhalt, so the passed show object is changed as a side effect.
            final ShowProvider provider = TVProDBUtil.findShowProviderByID(activity, tvshow.getShowProvider().getProviderServerID());
            if (provider != null && provider.getInhalt() != null)
            {
                tvshow.setShowProvider(provider);
            }
        }

        String toBeShared;
        // Both branches use the same format string with the arguments channel, url, start time,
        // show name and show ID; only the first differs, inhalt or the short stream provider name.
        // The time is formatted "HH:mm", for example 20:15.
        if (tvshow.getShowProvider().getInhalt() != null)
        {
            toBeShared = String.format(activity.getResources().getString(R.string.social_share_baked_string),
                    tvshow.getShowProvider().getInhalt(),
                    url,
                    new SimpleDateFormat("HH:mm").format(tvshow.getShowStatus()),
                    tvshow.getShowName(), tvshow.getShowServerID());
        }
        else
        {
            toBeShared = String.format(activity.getResources().getString(R.string.social_share_baked_string),
                    tvshow.getShowProvider().getStreamProviderShort(),
                    url,
                    new SimpleDateFormat("HH:mm").format(tvshow.getShowStatus()),
                    tvshow.getShowName(), tvshow.getShowServerID());
        }
        return toBeShared;
    }

    /**
     * looks which of the known share targets are installed
     *
     * @param activity the activity to get the package manager
     * @return the list of available share targets as string names, or null if no send target exists
     */
    public static List<String> shareAvailable(Activity activity)
    {
        // Partial names: "face" matches any package or class name that contains it.
        final String[] shareOptions = new String[] { "twitter", "face"   };
        final List<String> shareResult = new ArrayList<>();
        Intent clientIntent = new Intent(Intent.ACTION_SEND);
        clientIntent.setType("text/plain");
        final List<ResolveInfo> targets = activity.getPackageManager().queryIntentActivities(clientIntent, 0);
        // null means no ACTION_SEND handler exists at all. An empty list means handlers exist but
        // none of them match.
        if( targets.isEmpty() )
        {
            return null;
        }
        for( ResolveInfo info: targets )
        {
            clientIntent = new Intent(Intent.ACTION_SEND);
            clientIntent.setType("text/plain");
            for( int i = 0; i < shareOptions.length; i++ )
            {
                // An option is added once for each matching target, so the list can hold
                // duplicates: two apps matching "face" give "face" twice.
                if( info.activityInfo.packageName.toLowerCase().contains(shareOptions[i]) || info.activityInfo.name.toLowerCase().contains(shareOptions[i]) )
                {
                    shareResult.add(shareOptions[ i ]);
                }
            }
        }
        return shareResult;
    }

}
