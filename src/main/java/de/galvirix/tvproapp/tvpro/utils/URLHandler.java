package de.galvirix.tvproapp.tvpro.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionActivity;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.tvproapp.tvpro.TVProBaseActivity;
import de.galvirix.tvproapp.tvpro.TVProMainActivity;
import de.galvirix.tvproapp.tvpro.constants.TVProGenericConstants;
import de.galvirix.tvproapp.tvpro.fragments.SearchTabFragment;
import de.galvirix.tvproapp.tvpro.fragments.TVShowDetailFragment;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProDialogsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProFragmentsUtil;
import de.galvirix.tvproapp.tvpro.fragments.util.TVProSharedDataHolder;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.model.TVShowBase;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class URLHandler
{
    /**
     * Matched case-insensitively against the start of the string. A string no longer than this
     * prefix is rejected before any parsing.
     */
    private static final String URL_PREFIX = "tvpro2://";
    
    /**
     * Target types that ParamterTypeIsOkay converts raw string values into.
     */
    private static enum Type {
        Int, Long, Bool, String, Date
    }
    
    /**
     * Query keys are lowercased before lookup with valueOf, which is case-sensitive. "_action_"
     * therefore never matches _ACTION_, so a URL cannot set the internal action entry, which
     * ParseURL adds itself after validation.
     */
    private static enum Parameter {
        _ACTION_,
        addtostream, channelid, duration,
        id, genre, start, page, title
    }
    
    /**
     * The text between the prefix and the first '?' is lowercased and looked up here.
     */
    private static enum Action {
        appstore,
        gutschein,
        magazine,
        open,
        search,
        sendCapCall,
        showstore,
        watchlist
    }
    
    /**
     * Used only by the Date branch of ParamterTypeIsOkay; text that does not match this pattern
     * makes that parameter disappear from the map.
     */
    static DateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);

    private static URLHandler SharedHandler = new URLHandler();

    public static URLHandler getInstance()
    {
        return SharedHandler;
    }

    /**
     * Returns false when the key is absent. Otherwise it converts the value to the requested type
     * and writes it back under the same key. The String type always succeeds through toString().
     * Any other type removes the entry when parsing fails and returns false, so callers can read
     * surviving values with a plain cast.
     */
    private static boolean ParamterTypeIsOkay(Map<Parameter, Object> OptionalParameters, Parameter parameter, Type type)
    {
        final Object value = OptionalParameters.get(parameter);
        if (value == null) {return false;}
        
        switch (type) {
        case String:
            if (value instanceof String) {
                return true;
            } else {
                OptionalParameters.put(parameter, value.toString());
                return true;
            }
        case Bool:
            if (value instanceof Boolean) {
                return true;
            } else {
                try {
                    // Booleans arrive as integers. "0" becomes false, "1" or "7" become true, and
                    // "yes" throws, so the entry is removed.
                    OptionalParameters.put(parameter, (Integer.parseInt(value.toString()) ==  0 ? false : true));
                    return true;
                } catch (NumberFormatException e) {
                    OptionalParameters.remove(parameter);
                    return false;                    
                }
            }
        case Int:
            if (value instanceof Integer) {
                return true;
            } else {
                try {
                    OptionalParameters.put(parameter, Integer.parseInt(value.toString()));
                    return true;
                } catch (NumberFormatException e) {
                    OptionalParameters.remove(parameter);
                    return false;
                }
            }
        case Long:
            if (value instanceof Long) {
                return true;
            } else {
                try {
                    OptionalParameters.put(parameter, Long.parseLong(value.toString()));
                    return true;
                } catch (NumberFormatException e) {
                    OptionalParameters.remove(parameter);
                    return false;
                }
            }
        case Date:
            if (value instanceof Date) {
                return true;
            } else {
                try {
                    OptionalParameters.put(parameter, ISODateFormat.parse(value.toString()));
                    return true;
                } catch (ParseException e) {
                    OptionalParameters.remove(parameter);
                    return false;
                }
            }
        default:
            return false;
        }
    }

    /**
     * Check if all parameters needed for an action exist and
     * if they are of the right type.
     */
    private static boolean ParametersAreOkay(Action action, Map<Parameter, Object> parameters)
    {
        switch (action) {
        // These two actions need no parameters and accept whatever else the map holds unchanged.
        case sendCapCall:
            break;
        case showstore:
            break;
        case search:
            // At least one of title or genre must be present. Because || short-circuits, genre is
            // not touched when title is present. addtostream is optional: its result is ignored
            // and an unparsable value is simply dropped.
            if (!(ParamterTypeIsOkay(parameters, Parameter.title, Type.String)
                || ParamterTypeIsOkay(parameters, Parameter.genre, Type.String))) {return false;}
            ParamterTypeIsOkay(parameters, Parameter.addtostream, Type.Bool);
            break;
        case gutschein:
            // appstore and gutschein both need an id, but keep it as text, so any id string
            // passes.
            if (!ParamterTypeIsOkay(parameters, Parameter.id, Type.String)) {return false;}
            break;
        case magazine:
            // page is optional, so the action passes with or without it.
            ParamterTypeIsOkay(parameters, Parameter.page, Type.String);
            break;
        case open:
            // For open, either id or channelid is enough. handleURL tries channelid first. Both
            // are checked, so each given one gets its type.
            return (ParamterTypeIsOkay(parameters, Parameter.id, Type.Long)
                    | ParamterTypeIsOkay(parameters, Parameter.channelid, Type.Int));
        case appstore:
            if (!ParamterTypeIsOkay(parameters, Parameter.id, Type.String)) {return false;}
            break;
        case watchlist:
            // A numeric id is enough on its own. Otherwise title is required. channelid is
            // optional and gets its type in either case.
            ParamterTypeIsOkay(parameters, Parameter.channelid, Type.Int);
            // Example: id=abc&title=Tatort. The Long parse of "abc" fails and id is removed, then
            // title passes, so the action is accepted as a title search.
            if (ParamterTypeIsOkay(parameters, Parameter.id, Type.Long)) {break;}
            if (!ParamterTypeIsOkay(parameters, Parameter.title, Type.String)) {return false;}
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Decode incoming URLs and create a map with their
     * action and all their parameters.
     * 
     * @param openURLString
     * @return The parameter map, or null if unable to decode
     */
    private static Map<Parameter, Object> ParseURL(String openURLString)
    {
        // A null result means "not a valid tvpro2 link", which handleURL reports as false.
        if (openURLString == null) {return null;}
        if (openURLString.length() <= URL_PREFIX.length()) {return null;}

        if (!openURLString.substring(0, URL_PREFIX.length()).toLowerCase(Locale.US).equals(URL_PREFIX))
        {
            return null;
        }

        final StringTokenizer URLToken =
                new StringTokenizer(openURLString.substring(URL_PREFIX.length()), "?");
        if (!URLToken.hasMoreTokens()) {return null;}

        final Action action;
        try {
            // An unknown action rejects the whole URL, unlike unknown parameter keys, which are
            // only skipped.
            action = Action.valueOf(URLToken.nextToken().toLowerCase(Locale.US));
        } catch (IllegalArgumentException e1) {
            return null;
        }

        final Map<Parameter, Object> parameters = new HashMap<Parameter, Object>();

        if (URLToken.hasMoreTokens()) {
            // StringTokenizer drops empty tokens, so "a=1&&b=2" yields two pairs. A pair like "=5"
            // yields "5" as its key, which fails the lookup.
            final StringTokenizer parameterToken = new StringTokenizer(URLToken.nextToken(), "&");
            while (parameterToken.hasMoreTokens()) {
                final StringTokenizer keyToken = new StringTokenizer(parameterToken.nextToken(), "=");
                if (!keyToken.hasMoreTokens()) {continue;}
                final Parameter key;
                try {
                    key = Parameter.valueOf(keyToken.nextToken().toLowerCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // unknown parameters are skipped
                    continue;
                }
                if (key == null) {continue;}
                // A key with no value, such as "&addtostream&", is left out of the map, so
                // validation treats it as absent.
                if (!keyToken.hasMoreTokens()) {continue;}
                try {
                    // Each value is URL-decoded, so "Tatort%20Spezial" or "Tatort+Spezial" both
                    // become "Tatort Spezial". Only the text up to the next '=' is taken as the
                    // value.
                    parameters.put(key, URLDecoder.decode(keyToken.nextToken(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // the parameter is skipped
                }
            }
        }

        // check if all needed parameters exist in this action
        // optional parameters are checked for correctness and removed if not
        if (!ParametersAreOkay(action, parameters)) {return null;}
        // Added only after validation, so ParametersAreOkay sees URL parameters only.
        parameters.put(Parameter._ACTION_, action);
        
        return parameters;
    }

    /**
     * Check whether the given channel is already active; if it is not
     * but known, offer to add it.
     * @param activity The calling activity
     * @param channelID The channel ID to be added
     * @return true if the channel is already active, otherwise false
     */
    private static boolean AddChannel(final Activity activity, int channelID)
    {
        // Returns true only when the channel is in the active list. An unknown channel returns
        // false silently. A known but inactive one returns false after offering the add dialog, so
        // callers stop in both cases and let the dialog take over.
        for (Channel aChannel : Channel.getChannels(activity)) {
            if (aChannel.getID() == channelID) {return true;}
        }
        
        final ShowProvider showProvider = TVProDBUtil.findShowProviderByID(activity, channelID);
        if (showProvider == null) {return false;}
    
        TVProDialogsUtil.addSenderDialog(showProvider, activity);
        return false;
    }

    /**
     * The target screen and its arguments travel through the shared holder, not intent extras.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing TVProMainActivity in the task, and the calling
     * activity is then finished.
     */
    private static void SwitchToNavItem(final TVProBaseActivity activity, TVProSharedDataHolder.SideNavIndex navIndex, Bundle arguments)
    {
        final TVProSharedDataHolder sharedDataHolder = TVProSharedDataHolder.getInstance();
        final Intent intent = new Intent(activity, TVProMainActivity.class);
        sharedDataHolder.setSwitchToNavIndex(navIndex);
        sharedDataHolder.setSwitchArguments(arguments);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
    
    /**
     * Handle web links and the app's custom URL scheme.
     *
     * Web links are opened externally; custom URLs can show a TVShow,
     * search the EPG, add shows to the watchlist or open other screens.
     */
    public boolean handleURL(final TVProBaseActivity activity, String openURLString)
    {
        // The return value means "the link was recognised". Web links count as handled even when
        // no app can open them, because the failure is swallowed.
        if (openURLString == null) {return false;}
        
        if (openURLString.startsWith("http:") || openURLString.startsWith("https:"))
        {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(openURLString));
                activity.startActivity(intent);
            } catch (Exception e) {
                // Do Nothing
            }
            return true;
        }
        
        // Invalid or unknown custom links return false here. After this point every parameter the
        // action required is present and already has its converted type.
        Map<Parameter, Object> parameters = ParseURL(openURLString);
        if (parameters == null) {return false;}
        final Action action = (Action) parameters.get(Parameter._ACTION_);

        Bundle arguments;
        switch (action) {
        case appstore:
            // Launch the app store
            final String urlString = (String) parameters.get(Parameter.id);
            final Uri uri;
            // The store base URL depends on the device, and the id is appended unchanged.
            if(!TVProMiscUtil.isKindleFire()) {
                uri = Uri.parse(TVProGenericConstants.marketURLPlay + urlString);
            } else {
                uri = Uri.parse(TVProGenericConstants.marketURLAMAZON + urlString);
            }
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            break;
            
        case gutschein:
            // Redeem a voucher code
            final String redeemCode = (String) parameters.get(Parameter.id);
            
            final Intent intentGoleScreen = new Intent(activity, 
                    SubscriptionActivity.class);
            intentGoleScreen.putExtra("LaunchFrom", 0);
            intentGoleScreen.putExtra("RedeemCode", redeemCode);
            activity.startActivity(intentGoleScreen);            
            FirebaseAnalytics.getInstance(activity).logEvent("gold_banner_url", new Bundle());
            SubscriptionManager.getInstance().getSubscriptionConfiguration()
            .setPurchaseEventTracker("gold_banner_url");
            break;
        
        case showstore:
            // Open the subscription screen
            final Intent intentSubscription = new Intent(activity,
                    SubscriptionActivity.class);
            if(!TVProMiscUtil.isKindleFire()) {
                intentSubscription.putExtra("LaunchFrom", 99999);
            } 
            activity.startActivity(intentSubscription);            
            FirebaseAnalytics.getInstance(activity).logEvent("gold_banner_url", new Bundle());
            SubscriptionManager.getInstance().getSubscriptionConfiguration()
                .setPurchaseEventTracker("gold_banner_url");
            break;
            
        case magazine:
            // Open the magazine list
            final String page = (String) parameters.get(Parameter.page);
            // Without a page the magazine screen gets null arguments rather than an empty Bundle.
            if (page != null) {
                arguments = new Bundle(2);
                arguments.putString("MAGTAG", page);
            } else {
                arguments = null;
            }
            SwitchToNavItem(activity, TVProSharedDataHolder.SideNavIndex.Magazine, arguments);
            break;
            
        case watchlist:
            {
                // Add a show to the watchlist by id, or all shows
                // matching the title; with a channel ID only shows
                // of that channel are added
                final Long showID = (Long) parameters.get(Parameter.id);
                final String showTitle = (String) parameters.get(Parameter.title);
                // The add action is cancelled if a sender ID is
                // given but not active on this device
                final Integer channelID = (Integer) parameters.get(Parameter.channelid);
                // -1 means "no channel filter". Channel ids from the link are compared only when
                // this is zero or more.
                int nChannelID = -1;
                
                // A numeric id takes priority over title, matching the validation where title is
                // needed only when id is missing or unparsable.
                if (showID != null) {
                    final TVShowBase show = TVProDBUtil.findAnyShowByID(activity, showID.intValue());
                    // Returns true even though nothing happened, so an unknown show id gives the
                    // user no feedback.
                    if (show == null) {return true;} // silently ignored
                    show.setWatch(true);
                    final TVShowBase showFinal = show;
                    TVProDialogsUtil.showAddedDialog(show.getShowName(), activity);
                    
                    // The dialog is shown first, and the local update then runs on a new thread,
                    // off the caller's thread.
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            TVProFragmentsUtil.updateLocal(showFinal, activity);                            
                        }}).start();
                } else {
                    if (channelID != null) {
                        // If the channel is not active, no shows are added. When the channel is
                        // known, the add dialog from AddChannel is what the user sees instead.
                        if (!AddChannel(activity, channelID)) {return true;}
                        nChannelID = channelID.intValue();
                    }
                    int numShowsAdded = 0;
                    // showTitle is non-null here, since validation requires title whenever id did
                    // not survive. Shows from another provider are skipped when a channel filter
                    // is set.
                    for (TVShowBase show : TVProDBUtil.searchShowsByTerm(activity, showTitle, "showName", true, 0)) {
                        if (nChannelID >= 0) {
                            final ShowProvider showProvider = show.getShowProvider();
                            if (showProvider == null || showProvider.getProviderServerID() != nChannelID) {continue;}
                        }
                        // Shows already on the watchlist are neither counted nor updated again.
                        // Each newly marked show gets its own update thread.
                        if (!show.isToWatch()) {
                            show.setWatch(true);
                            numShowsAdded++;
                            
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    TVProFragmentsUtil.updateLocal(show, activity);                                        
                                }}).start();
                        }
                    }
                    // The confirmation uses the link's title rather than a show name, and nothing
                    // is shown when no show was newly added.
                    if (numShowsAdded > 1) {
                        TVProDialogsUtil.showAddedDialog(showTitle, activity);                            
                    } else if (numShowsAdded == 1) {
                        TVProDialogsUtil.showAddedDialog(showTitle, activity);                            
                    }
                }
                break;
            }
            
        case search:
            // Set the search string and switch to the search screen
            {
                // searchTerm cannot still be null at the replaceAll below, because validation
                // requires title or genre. When both are given, title wins and genre is ignored.
                String searchTerm = (String) parameters.get(Parameter.genre);
                final String searchTitle = (String) parameters.get(Parameter.title);
                final Boolean addToStream = (Boolean) parameters.get(Parameter.addtostream);
                arguments = new Bundle(2);
                
                if (searchTitle != null) {
                    // Handle Fernsehen Codes
                    if (searchTitle.equalsIgnoreCase("kPreferencesSearchKeywordFernsehen00")) {
                        searchTerm = "isTagesTipp";
                    }
                    else if (searchTitle.equalsIgnoreCase("kPreferencesSearchKeywordFernsehen01")) {
                        searchTerm = "isProTipp";
                    }
                    else {
                        arguments.putInt(SearchTabFragment.SELECTED_TAB, SearchTabFragment.TAB_TITLES);
                        searchTerm = searchTitle;
                    }
                } else if(searchTerm != null) {
                    arguments.putInt(SearchTabFragment.SELECTED_TAB, SearchTabFragment.TAB_GENRE);
                } else {
                    searchTerm = null;
                }
                // Line breaks are stripped, so a decoded "%0A" inside the term does not reach the
                // search screen.
                searchTerm = searchTerm.replaceAll("\n", "");
                arguments.putString("searchTerm", searchTerm);
                
                // Called for both true and false. Only an absent or unparsable addtostream skips
                // the call.
                if (addToStream != null) {
                    TVShowDetailFragment.updateRecommendList(addToStream, activity, searchTerm, null);
                }
                
                SwitchToNavItem(activity, TVProSharedDataHolder.SideNavIndex.Search, arguments);
            }
            break;
            
        case open:
            // Switch to the given channel, or show the program details;
            // if the show is not available, an error dialog is shown.
            {
                final Long showID = (Long) parameters.get(Parameter.id);
                final Integer channelID = (Integer) parameters.get(Parameter.channelid);
                // channelid takes priority over id. An active channel opens the by-channel list
                // with that channel restored. Otherwise AddChannel may have offered a dialog.
                // Either way the method returns here and any id is ignored.
                if (channelID != null) {
                     final boolean addedChannel = AddChannel(activity, channelID);
                     if (addedChannel) {
                         arguments = new Bundle(1);
                         arguments.putInt("listResoreChannel", channelID);
                         SwitchToNavItem(activity, TVProSharedDataHolder.SideNavIndex.BySender, arguments);
                     }
                     
                     return true;
                }
                // showID is non-null here, because without a surviving channelid the validation
                // accepted the link only through a parsable id.
                final TVShowBase show = TVProDBUtil.findAnyShowByID(activity, showID.intValue());
                if (show == null) {
                    TVProDialogsUtil.displayShowNotFoundDialog(activity);
                } else {
                    // Set before the selection call so the base activity's static title flag is
                    // already raised when the show is displayed.
                    TVProBaseActivity.updateTitle = true;
                    activity.onShowItemSelected(show);
                }
            }
            break;
        // Accepted as valid and reported as handled, but performs no work.
        case sendCapCall:
            break;
        default:
            return false;
        }
        return true;
    }
}
