/*
 * Builds a store URI for this app by appending the running package name to the marketURLAMAZON
 * prefix, as a MarketProvider.
 */
package de.galvirix.tvproapp.tvpro.apprating;

import android.content.Context;
import android.net.Uri;

import de.galvirix.tvproapp.tvpro.constants.TVProGenericConstants;

public class AmazonStore implements TVProUserRatingProvider.MarketProvider {
    @Override
    public Uri getMarketURI(Context context) {
        return Uri.parse(TVProGenericConstants.marketURLAMAZON + context.getPackageName());
    }
}
