/*
 * Mutable holder for the subscription feature's settings: display name and API identifier, billing
 * key, icons for monthly, yearly and unknown subscriptions, asset name lists per platform, a
 * fragment id, an analytics switch with its purchase event tracker, an info link and feedback
 * credentials. It is filled only through setters after the no-argument constructor, and nothing is
 * checked or defaulted, so any reference that is never set stays null, fragmentId stays 0 and
 * enableFirebase stays false. Getters hand back the exact objects they were given.
 */
package de.galvirix.subscription.items;

import android.graphics.drawable.Drawable;

public class SubscriptionConfiguration {

    private String name;

    private String apiIdentifier;

    private Drawable drawable;

    private String billingApiKey;

    private Drawable subMonthIcon;

    private Drawable subYearIcon;

    private Drawable subUnknownIcon;

    private String[] assets;

    private String[] assetTypes;

    private String[] globalAssets;

    private String[] iosAssets;

    private String[] tvosAssets;

    /**
     * Plain int with no sentinel, so an unset configuration reports 0 and callers cannot tell that
     * apart from an explicit 0.
     */
    private int fragmentId;

    private boolean enableFirebase;

    private String purchaseEventTracker;

    private String moreInfoLink;

    private String feedbackApiToken;

    private String feedbackApiSecret;

    /**
     * Leaves every field at its Java default, so a caller must set each value it later reads.
     */
    public SubscriptionConfiguration()
    {
        // This method is intentionally empty
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getAssets() {
        return assets;
    }

    /**
     * The array is stored by reference, so later writes into the caller's array show up in
     * getAssets and in the other setters of the same kind.
     */
    public void setAssets(String[] assets) {
        this.assets = assets;
    }

    /**
     * Kept as a separate array from assets; nothing here ties their lengths or orders together.
     */
    public String[] getAssetTypes() {
        return assetTypes;
    }

    public void setAssetTypes(String[] assetTypes) {
        this.assetTypes = assetTypes;
    }

    public String[] getGlobalAssets() {
        return globalAssets;
    }

    public void setGlobalAssets(String[] globalAssets) {
        this.globalAssets = globalAssets;
    }

    public String[] getIosAssets() {
        return iosAssets;
    }

    public void setIosAssets(String[] iosAssets) {
        this.iosAssets = iosAssets;
    }

    public String[] getTvosAssets() {
        return tvosAssets;
    }

    public void setTvosAssets(String[] tvosAssets) {
        this.tvosAssets = tvosAssets;
    }

    public String getApiIdentifier() {
        return apiIdentifier;
    }

    public void setApiIdentifier(String apiIdentifier) {
        this.apiIdentifier = apiIdentifier;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    public void setFragmentId(int fragmentId) {
        this.fragmentId = fragmentId;
    }

    public String getBillingApiKey() {
        return billingApiKey;
    }

    public void setBillingApiKey(String billingApiKey) {
        this.billingApiKey = billingApiKey;
    }

    public Drawable getSubMonthIcon() {
        return subMonthIcon;
    }

    public void setSubMonthIcon(Drawable subMonthIcon) {
        this.subMonthIcon = subMonthIcon;
    }

    public Drawable getSubYearIcon() {
        return subYearIcon;
    }

    public void setSubYearIcon(Drawable subYearIcon) {
        this.subYearIcon = subYearIcon;
    }

    public Drawable getSubUnknownIcon() {
        return subUnknownIcon;
    }

    public void setSubUnknownIcon(Drawable subUnknownIcon) {
        this.subUnknownIcon = subUnknownIcon;
    }

    public String getMoreInfoLink() {
        return moreInfoLink;
    }

    public void setMoreInfoLink(String moreInfoLink) {
        this.moreInfoLink = moreInfoLink;
    }

    public boolean isEnableFirebase() {
        return enableFirebase;
    }

    /**
     * Changes only the flag; any previously set purchaseEventTracker is kept.
     */
    public void setEnableFirebase(boolean enableFirebase) {
        this.enableFirebase = enableFirebase;
    }

    /**
     * Sets both values in one call, so passing null as the tracker clears a tracker that was set
     * earlier.
     */
    public void setEnableFirebase(boolean enableFirebase, String purchaseEventTracker) {
        this.enableFirebase = enableFirebase;
        this.purchaseEventTracker = purchaseEventTracker;
    }

    public String getPurchaseEventTracker() {
        return purchaseEventTracker;
    }

    /**
     * Can be set independently of enableFirebase; this class does not require the flag to be on
     * for a tracker to be stored.
     */
    public void setPurchaseEventTracker(String purchaseEventTracker) {
        this.purchaseEventTracker = purchaseEventTracker;
    }

    public String getFeedbackApiToken() {
        return feedbackApiToken;
    }

    /**
     * Token and secret are held as given; no encryption is applied in this class, unlike the
     * EncryptionHelper paths used by the model classes.
     */
    public void setFeedbackApiToken(String feedbackApiToken) {
        this.feedbackApiToken = feedbackApiToken;
    }

    public String getFeedbackApiSecret() {
        return feedbackApiSecret;
    }

    public void setFeedbackApiSecret(String feedbackApiSecret) {
        this.feedbackApiSecret = feedbackApiSecret;
    }

}
