/*
 * Callback that receives the list of ServerPurchase objects from the server.
 */
package de.galvirix.subscription.billing.purchase;

import java.util.List;

public interface ServerPurchasesResponseListener {

    void onServerPurchasesResponse(List<ServerPurchase> serverPurchases);

}
