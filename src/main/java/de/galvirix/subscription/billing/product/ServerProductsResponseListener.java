/*
 * Callback that hands over a list of ServerProductDetails once server products are available.
 */
package de.galvirix.subscription.billing.product;

import java.util.List;

public interface ServerProductsResponseListener {

    void onServerProductsResponse(List<ServerProductDetails> serverProductDetails);

}
