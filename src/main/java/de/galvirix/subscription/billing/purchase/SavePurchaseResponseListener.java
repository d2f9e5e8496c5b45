/*
 * Callback that receives the result of saving a purchase as a JSON string.
 */
package de.galvirix.subscription.billing.purchase;

public interface SavePurchaseResponseListener {

    void onSavePurchaseResponse(String purchaseJson);

}
