/*
 * Returns the formatted price shown for a Play Billing subscription product. It reads only the
 * first offer and that offer's first pricing phase, and returns null when any of them is missing
 * or empty.
 */
package de.galvirix.subscription.utils;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class BillingUtil {

    public static String getSubscriptionPrice(ProductDetails pd) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = pd.getSubscriptionOfferDetails();

        String price = null;
        if (offerDetails != null && offerDetails.size() != 0) {

            // Later offers and later pricing phases are ignored, so a product with several offers
            // reports the price of offer 0, phase 0.
            ProductDetails.PricingPhases pricingPhases = offerDetails.get(0).getPricingPhases();
            if (pricingPhases == null) {
                return null;
            }
            List<ProductDetails.PricingPhase> phaseList = pricingPhases.getPricingPhaseList();

            if (phaseList == null || phaseList.size() == 0) {
                return null;
            }
            price = phaseList.get(0).getFormattedPrice();

        }
        return price;
    }

}
