/*
 * Wraps one Play Billing client for the subscription part. The constructor builds the client with
 * this object as its purchase listener and starts the connection, and every result then goes back
 * through the single BillingUpdatesListener passed in. Both ways purchases arrive, a purchase
 * flow's update and an explicit query, pass through verifiedPurchases, so the listener only sees
 * purchases whose signature checks against the configuration's billing key. Queries for several
 * product types run one after another, each started from the previous one's callback, and fill one
 * shared result list.
 */
package de.galvirix.subscription.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.orhanobut.logger.Logger;

import de.galvirix.subscription.SubscriptionManager;

import io.sentry.Sentry;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play Billing. The constructor starts the connection and reports the outcome
 * through onBillingClientSetupFinished; where Play's store is missing, setup fails and every query
 * answers with nothing, so nothing is bought or restored. Store purchases are passed on only when
 * their signature verifies against the configured billing API key.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * onQueryPurchasesFinished comes once per queryPurchases() call, even with an empty list when
     * nothing verified or every query failed; onPurchasesUpdated is skipped when no purchase
     * verified.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(boolean success);

        void onQueryPurchasesFinished(List<Purchase> purchases);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Built once in the constructor and used by every call below; destroy() ends its connection.
     */
    private final BillingClient billingClient;
    private final BillingUpdatesListener billingUpdatesListener;

    public BillingManager(Context context, BillingUpdatesListener billingUpdatesListener) {
        this.billingUpdatesListener = billingUpdatesListener;
        // setListener(this) routes the outcome of every launchBillingFlow call to
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        // Setup is reported once and not retried: a later disconnect is only logged, and the
        // listener is not told about it.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.w("BillingManager: setup finished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                // Only response code OK counts as success; any other code, such as an unavailable
                // billing service, reports false.
                BillingManager.this.billingUpdatesListener.onBillingClientSetupFinished(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.w("BillingManager: service disconnected");
            }
        });
    }

    /**
     * Only a successful purchase flow reaches the listener, with the purchases whose signature
     * verifies; a cancelled or failed flow is only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a null purchase list falls into the else branch and is only logged, like a
        // cancelled or failed flow.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            List<Purchase> verified = verifiedPurchases(purchases);
            // When every signature fails, nothing is sent, so the listener never gets an empty
            // update.
            if (!verified.isEmpty()) {
                billingUpdatesListener.onPurchasesUpdated(verified);
            }
        } else {
            Logger.w("BillingManager: purchase flow ended: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Queries the subscriptions, and the one-time products too when the configuration lists that
     * type, and reports the verified purchases of both in one list.
     */
    public void queryPurchases() {
        // Copied into an ArrayList because the singleton list cannot take the INAPP entry added
        // below; SUBS always stays first.
        List<String> productTypes = new ArrayList<>(Collections.singletonList(BillingClient.ProductType.SUBS));
        String[] assetTypes = SubscriptionManager.getInstance().getSubscriptionConfiguration().getAssetTypes();
        // A null asset-type array queries subscriptions only.
        if (assetTypes != null && Arrays.asList(assetTypes).contains(BillingClient.ProductType.INAPP)) {
            productTypes.add(BillingClient.ProductType.INAPP);
        }
        // A fresh list per call collects the purchases of all types for the one final callback.
        queryPurchases(productTypes, new ArrayList<>());
    }

    /**
     * Queries productTypes.get(0), then, from inside its callback, calls itself with the rest, so
     * types are queried one at a time in list order and the listener fires once after the last;
     * productTypes must not be empty. For [subs, inapp]: query subs, add its verified purchases,
     * query inapp, add those, then report both together.
     */
    private void queryPurchases(List<String> productTypes, List<Purchase> found) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productTypes.get(0)).build(), (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                found.addAll(verifiedPurchases(purchases));
            } else {
                Logger.w("BillingManager: query purchases: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }

            if (productTypes.size() > 1) {
                queryPurchases(productTypes.subList(1, productTypes.size()), found);
            } else {
                billingUpdatesListener.onQueryPurchasesFinished(found);
            }
        });
    }

    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> products, ProductDetailsResponseListener listener) {
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /**
     * Buys the product with its first offer. A non-null oldPurchaseToken replaces that
     * subscription by the new one.
     */
    public void initiatePurchaseFlow(Activity activity, ProductDetails productDetails, String oldPurchaseToken) {
        // For a one-time product getSubscriptionOfferDetails returns null, so no offer token is
        // set.
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            // Always the first offer in Play's list; any other offers of the product are never
            // used here.
            productParams.setOfferToken(offers.get(0).getOfferToken());
        }

        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams.build()));
        // The replacement is only attached for a subscription product; for an in-app product the
        // old token is ignored.
        if (oldPurchaseToken != null && BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            flowParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).build());
        }

        // Only the launch result is logged here; the purchase itself arrives later in
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams.build());
        Logger.w("BillingManager: purchase flow: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    /**
     * Does nothing for a purchase that is pending or already acknowledged.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }
        // The acknowledgement result is only logged; a failure is not retried or passed to the
        // listener.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                billingResult -> Logger.w("BillingManager: acknowledge: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage()));
    }

    public void destroy() {
        billingClient.endConnection();
    }

    /**
     * Keeps the input order; a purchase that fails the check is dropped and logged with its
     * product ids.
     */
    private List<Purchase> verifiedPurchases(List<Purchase> purchases) {
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (isSignatureValid(purchase)) {
                verified.add(purchase);
            } else {
                Logger.w("BillingManager: signature check failed for " + purchase.getProducts());
            }
        }
        return verified;
    }

    /**
     * Checks Play's SHA1withRSA signature of the purchase JSON against the base64 public key set as
     * the configuration's billing API key. Without a key nothing verifies.
     */
    private static boolean isSignatureValid(Purchase purchase) {
        // The key is read from the configuration on each check, so a changed configuration applies
        // to the next purchase checked.
        String billingApiKey = SubscriptionManager.getInstance().getSubscriptionConfiguration().getBillingApiKey();
        if (TextUtils.isEmpty(billingApiKey) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            // The key is an X.509-encoded RSA public key in base64; a malformed base64 string
            // makes Base64.decode throw IllegalArgumentException, which the catch below handles.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(billingApiKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // The signed data is the purchase JSON exactly as Play returned it, taken as UTF-8
            // bytes.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A key or signature that cannot be parsed counts as not verified and is reported to
            // Sentry, so an unusable key makes every purchase fail the check.
            Sentry.captureException(e);
            e.printStackTrace();
            return false;
        }
    }
}
