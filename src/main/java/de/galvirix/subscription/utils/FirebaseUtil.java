/*
 * Holds the analytics event names for subscription banners and purchases, and sets two Firebase
 * Analytics user properties. gold_state follows whether gold is active, and eid_state follows
 * whether a user object exists. Both setters do nothing while the subscription configuration is
 * missing or has Firebase disabled, so calls made before configuration is set are ignored.
 */
package de.galvirix.subscription.utils;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.galvirix.subscription.SubscriptionManager;

public class FirebaseUtil {


    /**
     * Firebase event names are limited to letters, digits and underscores, up to 40 characters,
     * and every value in this class fits those limits.
     */
    public static final String EVENT_STORE_VIEW = "store";
    
    /**
     * Each banner event has a purchase counterpart with the same screen suffix, for example
     * gold_banner_live and gold_purchase_live.
     */
    public static final String GOLD_BANNER_DETAILVIEW_EVENT = "gold_banner_detailview";
    public static final String GOLD_BANNER_OVERVIEW_EVENT = "gold_banner_grid";
    public static final String GOLD_BANNER_LIVE_EVENT = "gold_banner_live";
    public static final String GOLD_BANNER_DAYPICKER_EVENT = "gold_banner_daypicker";
    public static final String GOLD_BANNER_GOLDVIEW_EVENT = "gold_banner_goldview";
    public static final String GOLD_BANNER_USERTIPPS_EVENT = "gold_banner_usertipps";
    public static final String GOLD_BANNER_MAGAZINE_EVENT = "gold_banner_magazine";
    public static final String GOLD_BANNER_REMOTE_EVENT = "gold_banner_remote";
    public static final String GOLD_BANNER_URL_EVENT = "gold_banner_url";
    public static final String GOLD_BANNER_RENEW_PROMPT_EVENT = "gold_banner_renew_prompt";


    
    /**
     * The purchase names mirror the banner names suffix for suffix, and the live variant is
     * declared separately below.
     */
    public static final String GOLD_PURCHASE_GOLDVIEW_EVENT = "gold_purchase_goldview";
    public static final String GOLD_PURCHASE_USERTIPPS_EVENT = "gold_purchase_usertipps";
    public static final String GOLD_PURCHASE_DETAILVIEW_EVENT = "gold_purchase_detailview";
    public static final String GOLD_PURCHASE_OVERVIEW_EVENT = "gold_purchase_grid";
    public static final String GOLD_PURCHASE_MAGAZINE_EVENT = "gold_purchase_magazine";
    public static final String GOLD_PURCHASE_REMOTE_EVENT = "gold_purchase_remote";
    public static final String GOLD_PURCHASE_DAYPICKER_EVENT = "gold_purchase_daypicker";
    public static final String GOLD_PURCHASE_URL_EVENT = "gold_purchase_url";
    public static final String GOLD_PURCHASE_RENEW_PROMPT_EVENT = "gold_purchase_renew_prompt";

    public static final String GOLD_PURCHASE_LIVE_EVENT = "gold_purchase_live";

    /**
     * These two values are the only ones setGoldProperty writes to GOLD_PROPERTY.
     */
    public static final String GOLD_VALUE_GOLD = "gold";
    public static final String GOLD_VALUE_FREE = "free";

    public static final String GOLD_PROPERTY = "gold_state";
    public static final String EID_PROPERTY = "eid_state";

    /**
     * These two values are the only ones setGalvirixIdProperty writes to EID_PROPERTY.
     */
    public static final String EID_VALUE_LOGGED_IN = "logged_in";
    public static final String EID_VALUE_LOGGED_OUT = "logged_out";

    /**
     * Writes gold or free from isGoldActive at the moment of the call. It has to be called again
     * whenever gold status changes, or the property keeps its old value.
     */
    public static void setGoldProperty(Context context) {
        if (SubscriptionManager.getInstance().getSubscriptionConfiguration() != null && SubscriptionManager.getInstance().getSubscriptionConfiguration().isEnableFirebase()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (SubscriptionManager.getInstance().isGoldActive()) {
                firebaseAnalytics.setUserProperty(GOLD_PROPERTY, GOLD_VALUE_GOLD);
            } else {
                firebaseAnalytics.setUserProperty(GOLD_PROPERTY, GOLD_VALUE_FREE);
            }
        }
    }
    
    /**
     * Same guard as setGoldProperty. eid_state is logged_in whenever an galvirix user object
     * exists.
     */
    public static void setGalvirixIdProperty(Context context) {
        // The user object is read from the SubscriptionManager singleton at call time, and a null
        // user records logged_out.
        if (SubscriptionManager.getInstance().getSubscriptionConfiguration() != null && SubscriptionManager.getInstance().getSubscriptionConfiguration().isEnableFirebase()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (SubscriptionManager.getInstance().getGalvirixUser() != null) {
                firebaseAnalytics.setUserProperty(EID_PROPERTY, EID_VALUE_LOGGED_IN);
            } else {
                firebaseAnalytics.setUserProperty(EID_PROPERTY, EID_VALUE_LOGGED_OUT);
            }
        }
    }
}
