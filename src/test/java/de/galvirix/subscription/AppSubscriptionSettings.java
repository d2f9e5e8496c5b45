package de.galvirix.subscription;

import android.content.Context;
import android.content.res.Resources;

import de.galvirix.subscription.items.SubscriptionConfiguration;

/** The configuration the app's start builds from its settings (res/values/subscription_settings.xml). */
final class AppSubscriptionSettings {

    static SubscriptionConfiguration configuration(Context context) {
        Resources res = context.getResources();
        SubscriptionConfiguration configuration = new SubscriptionConfiguration();
        configuration.setName(res.getString(R.string.subscription_config_name));
        configuration.setAssets(res.getStringArray(R.array.subscription_config_assets));
        configuration.setAssetTypes(res.getStringArray(R.array.subscription_config_asset_types));
        configuration.setGlobalAssets(res.getStringArray(R.array.subscription_config_global_assets));
        configuration.setIosAssets(res.getStringArray(R.array.subscription_config_ios_assets));
        configuration.setTvosAssets(res.getStringArray(R.array.subscription_config_tvos_assets));
        configuration.setApiIdentifier(res.getString(R.string.subscription_config_api_identifier));
        configuration.setFeedbackApiToken(res.getString(R.string.subscription_config_feedback_api_token));
        configuration.setFeedbackApiSecret(res.getString(R.string.subscription_config_feedback_api_secret));
        configuration.setMoreInfoLink(res.getString(R.string.subscription_config_more_info_link));
        return configuration;
    }
}
