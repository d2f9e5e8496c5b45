package de.galvirix.subscription.items;

import de.galvirix.subscription.billing.product.CombinedProductDetails;

/**
 * Plain holder with public fields; nothing here keeps them consistent or non-null.
 */
public class Product {
    /**
     * ProductID referenced on Google Play
     */
    public String id;

    /**
     * This item is active based on the server response
     */
    public boolean isServerPurchase;

    /**
     * Product details as returned by the google play billing API
     */
    public CombinedProductDetails productDetails;
}
