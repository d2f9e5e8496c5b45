/*
 * Holds a Google Play Billing ProductDetails together with a ServerProductDetails, both set only
 * in the constructor since no setters exist, so callers can pass store and server data around as
 * one object.
 */
package de.galvirix.subscription.billing.product;

import com.android.billingclient.api.ProductDetails;

public class CombinedProductDetails {

    private ProductDetails storeProductDetails;
    private ServerProductDetails serverProductDetails;

    public CombinedProductDetails(ProductDetails storeProductDetails, ServerProductDetails serverProductDetails) {
        this.storeProductDetails = storeProductDetails;
        this.serverProductDetails = serverProductDetails;
    }

    public ProductDetails getStoreProductDetails() {
        return storeProductDetails;
    }

    public ServerProductDetails getServerProductDetails() {
        return serverProductDetails;
    }
}
