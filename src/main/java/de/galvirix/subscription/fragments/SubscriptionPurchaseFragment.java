/*
 * Shows the subscription products a user can buy and starts the purchase or opens a link when a
 * row is tapped. Work begins in onActivityCreated, which creates a BillingManager with an
 * UpdateListener. Each listener callback starts the next request: client setup fetches server
 * products, those drive the store product query, the merged and sorted result leads to a server
 * purchase fetch (logged-in users only), and the store purchase query last posts refreshView to
 * the main thread. The listener holds the collected lists, and refreshView turns them into adapter
 * rows and stores the store purchases that onItemClick later reads.
 */
package de.galvirix.subscription.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import de.galvirix.subscription.R;
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.adapters.ProductAdapter;
import de.galvirix.subscription.billing.BillingManager;
import de.galvirix.subscription.billing.product.CombinedProductDetails;
import de.galvirix.subscription.billing.product.ServerProductDetails;
import de.galvirix.subscription.billing.product.ServerProductsResponseListener;
import de.galvirix.subscription.billing.purchase.ServerPurchase;
import de.galvirix.subscription.billing.purchase.ServerPurchasesResponseListener;
import de.galvirix.subscription.communication.thread.FetchPurchasesThread;
import de.galvirix.subscription.communication.thread.FetchSubscriptionsThread;
import de.galvirix.subscription.items.Product;
import de.galvirix.subscription.utils.BillingUtil;
import de.galvirix.subscription.utils.DialogUtil;

import io.sentry.Sentry;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that owns the product list and, through its inner UpdateListener, the whole billing
 * query chain; it also acts as the list's click listener.
 */
public class SubscriptionPurchaseFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private ProductAdapter mAdapter;
    private View progressView;
    private BillingManager billingManager;
    /**
     * Replaced on every refreshView call; onItemClick reads its first entry's purchase token and
     * passes it on when starting a new purchase flow.
     */
    private List<Purchase> storePurchases;  // Will handle Android purchases
    private ImageView topImage;

    public SubscriptionPurchaseFragment() {
    }

    /**
     * Inflates the layout and sizes the header image, which depends on the host app's package and
     * on the portrait_only resource flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_go_pro, container, false);
        topImage = rootView.findViewById(R.id.current_bg_image);
        listView = rootView.findViewById(R.id.gold_list);
        progressView = rootView.findViewById(R.id.in_progress);
        listView.setOnItemClickListener(this);

        // For this package the header image simply wraps its content; other packages get a fixed
        // aspect ratio on the image instead.
        if (getActivity().getPackageName().equals("de.galvirix.tvproapp.tvpro")) {
            topImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            topImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            ConstraintLayout goProContainer = rootView.findViewById(R.id.go_pro_container);
            ConstraintSet set = new ConstraintSet();
            set.clone(goProContainer);
            // The ratio string is width over height, so the header is 1.22 times as wide as it is
            // tall in portrait-only builds and 3.72 times as wide otherwise.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                set.setDimensionRatio(R.id.current_bg_image, "1.22");
            } else {
                set.setDimensionRatio(R.id.current_bg_image, "3.72");
            }
            set.applyTo(goProContainer);

            // The "store" analytics event is logged only in this branch, so opening the screen in
            // the package matched above records nothing.
            if (SubscriptionManager.getInstance().getSubscriptionConfiguration().isEnableFirebase()) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("store", bundle);
            }
        }
        // A drawable from the subscription configuration, when present, replaces whatever the
        // layout set on the header image, for either package.
        if (SubscriptionManager.getInstance().getSubscriptionConfiguration().getDrawable() != null) {
            topImage.setImageDrawable(SubscriptionManager.getInstance().getSubscriptionConfiguration().getDrawable());
        }
        return rootView;
    }

    /**
     * Runs after the view exists, so the BillingManager's callbacks can later reach listView in
     * refreshView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment with SubscriptionManager before billing starts.
        SubscriptionManager.getInstance().setMainFrag(this);
        billingManager = new BillingManager(getActivity(), new UpdateListener());
    }

    /**
     * Releases the BillingManager; the null check covers a fragment destroyed before
     * onActivityCreated ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    /**
     * Rows backed by a store product start a store purchase, with a login check for products that
     * need an account; rows from a server purchase open a URL taken from resources.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Taps that arrive before refreshView has built the adapter, or when it holds no rows, are
        // ignored.
        if (mAdapter != null && !mAdapter.getMContent().isEmpty()) {
            Product product = mAdapter.getItem(pos);
            if (product != null && getActivity() != null && !product.isServerPurchase) {
                String mSubscribedToSku = null;
                // Only the first store purchase counts; its token is passed as the third argument
                // to initiatePurchaseFlow, and null is passed when no store purchase exists.
                if (storePurchases != null && !storePurchases.isEmpty()) {
                    mSubscribedToSku = storePurchases.get(0).getPurchaseToken();
                }
                // Store product rows always carry server details from the merge in
                // onProductDetailsResponse, so this flag can be read here without a null check.
                if (product.productDetails.getServerProductDetails().isRequiresAccount()) {
                    // Subscription requires login
                    if (SubscriptionManager.getInstance().isUser()) {
                        // User is logged in, so proceed with purchase
                        billingManager.initiatePurchaseFlow(getActivity(), product.productDetails.getStoreProductDetails(), mSubscribedToSku);
                    } else {
                        // User is not logged in, so show login dialog
                        DialogUtil.showLoginDialog(getActivity());
                    }
                } else {
                    // Subscription doesn't require login
                    billingManager.initiatePurchaseFlow(getActivity(), product.productDetails.getStoreProductDetails(), mSubscribedToSku);
                }
            } else if (product != null && getActivity() != null && product.isServerPurchase) {
                // A server purchase row has no store details to buy, so the tap shows an external
                // view of the configured string resource instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.livetv_hq)));
                startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds the adapter from scratch on each call, choosing rows by login state and by which
     * kind of purchase exists. A logged-in user with store purchases, or with no purchases at all,
     * sees every store product. One with server purchases sees a single row for the first match,
     * or the store products if nothing matches. A user who is not logged in always sees the store
     * products.
     */
    private void refreshView(List<CombinedProductDetails> combinedProductDetailsList, List<ServerProductDetails> serverProductDetailsList, List<Purchase> storePurchases, List<ServerPurchase> serverPurchases) {
        // ServerPurchases will be filtered linked to our ServerProductDetails. We assume that there will be only one relevant entry.
        if (listView == null) {
            // The view hasn't been created yet.
            return;
        }

        // Saved before any early branch so that onItemClick sees the same purchases that picked
        // these rows.
        this.storePurchases = storePurchases;

        // A new adapter per refresh means rows from an earlier call never remain in the list.
        mAdapter = new ProductAdapter(getActivity());
        if (SubscriptionManager.getInstance().getGalvirixUser() != null) {
            // Store purchases take precedence: when both store and server purchases exist, the
            // server purchases are ignored.
            if (storePurchases != null && !storePurchases.isEmpty() && combinedProductDetailsList != null) {
                for (CombinedProductDetails productRow : combinedProductDetailsList) {
                    Product item = new Product();
                    if (productRow != null) {
                        item.productDetails = productRow;
                        item.isServerPurchase = false;
                        item.id = item.productDetails.getStoreProductDetails().getProductId();
                        mAdapter.getMContent().add(item);
                    }
                }
            } else if (serverPurchases != null && !serverPurchases.isEmpty()) {
                // The labeled break ends all matching after the first hit, so this branch adds at
                // most one row. Purchases are tried in order, and for each one the known server
                // products are checked before the global assets.
                purchaseLoop:
                for (ServerPurchase userPackage : serverPurchases) {
                    if (serverProductDetailsList != null) {
                        for (ServerProductDetails serverProd : serverProductDetailsList) {
                            // The match is a substring test, not equality: a purchase identifier
                            // "abc_1" matches a server product identifier "abc".
                            if (userPackage.getIdentifier().contains(serverProd.getIdentifier())) {
                                Product item = new Product();
                                item.productDetails = new CombinedProductDetails(null, serverProd);
                                item.isServerPurchase = true;
                                item.id = serverProd.getIdentifier();
                                mAdapter.getMContent().add(item);
                                break purchaseLoop;
                            }
                        }
                    }
                    // No known server product matched this purchase, so check it against the global assets
                    // and recreate the product from the purchase identifier.
                    for (String serverProduct : SubscriptionManager.getInstance().getSubscriptionConfiguration().getGlobalAssets()) {
                        if (userPackage.getIdentifier().contains(serverProduct)) {
                            // The synthetic details carry only the full purchase identifier, which
                            // then also serves as the row id.
                            ServerProductDetails serverProd = new ServerProductDetails();
                            serverProd.setIdentifier(userPackage.getIdentifier());
                            Product item = new Product();
                            item.productDetails = new CombinedProductDetails(null, serverProd);
                            item.isServerPurchase = true;
                            item.id = serverProd.getIdentifier();
                            mAdapter.getMContent().add(item);
                            break purchaseLoop;
                        }
                    }
                }
                // Reached when no purchase matched either the server products or the global
                // assets; the user is then offered the normal store products.
                if (mAdapter.getMContent().isEmpty() && combinedProductDetailsList != null) {
                    // None of the server purchases matched a known product, so offer the store products.
                    for (CombinedProductDetails productRow : combinedProductDetailsList) {
                        Product item = new Product();
                        if (productRow != null) {
                            item.productDetails = productRow;
                            item.isServerPurchase = false;
                            item.id = item.productDetails.getStoreProductDetails().getProductId();
                            mAdapter.getMContent().add(item);
                        }
                    }
                }
            } else if (combinedProductDetailsList != null) {
                // If we end up here, it's a user that is logged in and hasn't purchased a subscription yet.
                for (CombinedProductDetails productRow : combinedProductDetailsList) {
                    Product item = new Product();
                    if (productRow != null) {
                        item.productDetails = productRow;
                        item.isServerPurchase = false;
                        item.id = item.productDetails.getStoreProductDetails().getProductId();
                        mAdapter.getMContent().add(item);
                    }
                }
            }

        } else {
            // If we end up here, it's a user that is not logged in.
            if (combinedProductDetailsList != null) {
                for (CombinedProductDetails productRow : combinedProductDetailsList) {
                    Product item = new Product();
                    if (productRow != null) {
                        item.productDetails = productRow;
                        item.isServerPurchase = false;
                        item.id = item.productDetails.getStoreProductDetails().getProductId();
                        mAdapter.getMContent().add(item);
                    }
                }
            }
        }

        // The adapter is attached only after all rows are added. The list is then shown and the
        // progress indicator hidden, even when no rows were added.
        listView.setAdapter(mAdapter);

        listView.setVisibility(View.VISIBLE);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Carries the billing flow from client setup to the final refresh and holds the lists gathered
     * along the way. Each callback starts the next request, so the lists are complete by the time
     * onQueryPurchasesFinished fires.
     */
    public class UpdateListener implements BillingManager.BillingUpdatesListener, ProductDetailsResponseListener, ServerProductsResponseListener, ServerPurchasesResponseListener {

        /**
         * Starts empty and is replaced by the server response; if that response is null, the merge
         * in onProductDetailsResponse is skipped.
         */
        private List<ServerProductDetails> serverProductDetailsList = new ArrayList<>();
        /**
         * Filled by onProductDetailsResponse with the store and server pairs, sorted by price;
         * additions are appended to the same list object.
         */
        private List<CombinedProductDetails> mCombinedProductDetailsList = new ArrayList<>();
        /**
         * Stays null unless the server purchase fetch ran, which happens only for logged-in users,
         * so refreshView then skips its server purchase branch.
         */
        private List<ServerPurchase> serverPurchases;

        public UpdateListener() {
        }

        /**
         * The boolean result is not checked; the server subscription fetch starts either way.
         */
        @Override
        public void onBillingClientSetupFinished(boolean billingResult) {
            FetchSubscriptionsThread fetchMData = new FetchSubscriptionsThread(this);
            fetchMData.start();
        }

        /**
         * Each completed purchase is handed to SubscriptionManager first, then one analytics event
         * is logged, then the screen is left and a registration prompt may follow.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // purchases is iterated without a null check, so this callback relies on receiving a
            // non-null list.
            for (Purchase purchase : purchases) {
                SubscriptionManager.getInstance().processSubscription(getActivity(), purchase);
            }

            if (getActivity().getPackageName().equals("de.galvirix.tvproapp.tvpro")) {
                if (SubscriptionManager.getInstance().getSubscriptionConfiguration().isEnableFirebase()) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    // Maps the screen that led to the purchase to its matching analytics event,
                    // for example "gold_banner_grid" to "gold_purchase_grid"; any other value logs
                    // nothing.
                    switch (SubscriptionManager.getInstance().getSubscriptionConfiguration().getPurchaseEventTracker()) {
                        case "gold_banner_daypicker":
                            Bundle bundleDaypicker = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_daypicker", bundleDaypicker);
                            break;
                        case "gold_banner_detailview":
                            Bundle bundleDetailview = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_detailview", bundleDetailview);
                            break;
                        case "gold_banner_goldview":
                            Bundle bundleGoldview = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_goldview", bundleGoldview);
                            break;
                        case "gold_banner_grid":
                            Bundle bundleGrid = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_grid", bundleGrid);
                            break;
                        case "gold_banner_live":
                            Bundle bundleLive = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_live", bundleLive);
                            break;
                        case "gold_banner_magazine":
                            Bundle bundleMagazine = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_magazine", bundleMagazine);
                            break;
                        case "gold_banner_remote":
                            Bundle bundleRemote = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_remote", bundleRemote);
                            break;
                        case "gold_banner_renew_prompt":
                            Bundle bundleRenew = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_renew_prompt", bundleRenew);
                            break;
                        case "gold_banner_url":
                            Bundle bundleUrl = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_url", bundleUrl);
                            break;
                        case "gold_banner_usertipps":
                            Bundle bundleUsertipps = new Bundle();
                            mFirebaseAnalytics.logEvent("gold_purchase_usertipps", bundleUsertipps);
                            break;
                    }
                    // Cleared after logging so that a later purchase is not credited to the same
                    // entry point.
                    SubscriptionManager.getInstance().getSubscriptionConfiguration().setPurchaseEventTracker("");
                }
            }

            // Leaves the purchase screen: it pops the back stack when there is an entry, otherwise
            // it shows SubscriptionHomeFragment in the package matched above, and otherwise it
            // finishes the activity.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (getActivity().getPackageName().equals("de.galvirix.tvproapp.tvpro")) {
                SubscriptionManager.getInstance().switchFragContent(getActivity(), new SubscriptionHomeFragment(), false);
            } else {
                getActivity().finish();
            }
            // If we don't have a logged in user, ask the user to register now
            if (SubscriptionManager.getInstance().getGalvirixUser(getActivity()) == null) {
                // Runs after navigation, using the same activity, to ask users without an account
                // to register; the configuration's name is inserted into the message's format
                // string.
                DialogUtil.showRegisterDialog(getActivity(), String.format(getResources().getString(R.string.register_to_backup_purchase), SubscriptionManager.getInstance().getSubscriptionConfiguration().getName()));
            }
        }

        /**
         * Last step of the chain: purchases are only logged here, then the view is rebuilt with
         * everything gathered so far.
         */
        @Override
        public void onQueryPurchasesFinished(List<Purchase> purchases) {

            if (purchases == null || purchases.isEmpty()) {
                Logger.w("Store purchases: None");
            } else {
                for (int i = 0; i < purchases.size(); i++) {
                    Logger.w("Store purchases: " + purchases.get(i).getProducts());
                }
            }

            // Refresh the UI on the main thread, using the list "purchases"
            Handler uiHandler = new Handler(Looper.getMainLooper());
            // refreshView changes views, so it is posted to the main looper because this callback
            // may arrive on another thread.
            uiHandler.post(() -> {
                SubscriptionPurchaseFragment.this.refreshView(mCombinedProductDetailsList, serverProductDetailsList, purchases, serverPurchases);
            });
        }

        /**
         * Receives the server purchase list for logged-in users and stores it before starting the
         * store purchase query, so the stored list is in place when that query finishes.
         */
        @Override
        public void onServerPurchasesResponse(List<ServerPurchase> serverPurchases) {
            if (serverPurchases == null || serverPurchases.isEmpty()) {
                Logger.w("Server purchases: None");
            } else {
                for (int i = 0; i < serverPurchases.size(); i++) {
                    Logger.w("Server purchases: " + serverPurchases.get(i).getIdentifier() + ", valid_until: " + serverPurchases.get(i).getValidUntil());
                }
            }
            this.serverPurchases = serverPurchases;
            billingManager.queryPurchases();
        }

        /**
         * Stores the server products and builds the store query from the configured asset ids and
         * their types.
         */
        @Override
        public void onServerProductsResponse(List<ServerProductDetails> serverProductDetailsList) {
            this.serverProductDetailsList = serverProductDetailsList;
            // assets and assetTypes are parallel arrays: index i of assetTypes gives the product
            // type for index i of assets.
            List<String> skuList = new ArrayList<>(Arrays.asList(SubscriptionManager.getInstance().getSubscriptionConfiguration().getAssets()));
            List<String> assetTypes = new ArrayList<>(Arrays.asList(SubscriptionManager.getInstance().getSubscriptionConfiguration().getAssetTypes()));
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (int i = 0, n = skuList.size(); i < n; i++) {
                String type;
                // A null type entry defaults to a subscription, so {"a", "b"} with types {null,
                // INAPP} queries "a" as SUBS and "b" as INAPP.
                if (assetTypes.get(i) == null) {
                    type = BillingClient.ProductType.SUBS;
                } else {
                    type = assetTypes.get(i);
                }
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuList.get(i)).setProductType(type).build());
            }
            // Passes this listener, so the store answer arrives in onProductDetailsResponse below.
            billingManager.queryProductDetailsAsync(products, this);
        }

        /**
         * Pairs each returned store product with the server product of the same identifier, drops
         * inactive server products, sorts the pairs by price and then starts the purchase lookup.
         */
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

            if (productDetailsList != null && serverProductDetailsList != null) {
                if (productDetailsList.isEmpty()) {
                    Logger.w("Store products: None");
                } else {
                    for (int i = 0; i < productDetailsList.size(); i++) {
                        Logger.w("Store products: " + productDetailsList.get(i).getProductId());
                    }
                }

                // For all product details received in parameter, check if it exists in the list
                // serverProductDetailsList and is active, and if so, create a combined new list.
                for (ProductDetails productDetails : productDetailsList) {
                    for (ServerProductDetails serverProductDetails : serverProductDetailsList) {
                        // Unlike the substring test in refreshView, this is an exact identifier
                        // match; a store product without an active server counterpart never
                        // becomes a row.
                        if (productDetails.getProductId().equals(serverProductDetails.getIdentifier())
                                && serverProductDetails.isInactive() == false) {
                            CombinedProductDetails mCombinedProductDetails = new CombinedProductDetails(productDetails, serverProductDetails);
                            mCombinedProductDetailsList.add(mCombinedProductDetails);
                        }
                    }
                }
                // Uses the default locale's NumberFormat for price parsing in the comparator
                // below.
                NumberFormat format = NumberFormat.getInstance();
                // Products without a price sort before priced ones, and two priceless products
                // compare equal.
                Collections.sort(mCombinedProductDetailsList, (o1, o2) -> {
                    final String o1p = BillingUtil.getSubscriptionPrice(o1.getStoreProductDetails());
                    final String o2p = BillingUtil.getSubscriptionPrice(o2.getStoreProductDetails());
                    if (o1p == null && o2p == null) {
                        return 0;
                    } else if (o1p == null) {
                        return -1;
                    } else if (o2p == null) {
                        return 1;
                    }
                    try {
                        // The euro sign, commas and spaces are removed before parsing, so "4,99 €"
                        // becomes "499" and "12,99 €" becomes "1299"; the difference is negative,
                        // so the cheaper one sorts first. A price that fails to parse is reported
                        // to Sentry and compares as equal.
                        return format.parse(o1p.replaceAll("\u20ac", "").replaceAll(",", "").replaceAll(" ", "")).intValue() - format.parse(o2p.replaceAll("\u20ac", "").replaceAll(",", "").replaceAll(" ", "")).intValue();
                    } catch (ParseException e) {
                        Sentry.captureException(e);
                        e.printStackTrace();
                        return 0;
                    }
                });
            }

            // Runs whether or not store details arrived. Logged-in users first fetch server
            // purchases, which leads to the store query through onServerPurchasesResponse; other
            // users go straight to the store query.
            if (SubscriptionManager.getInstance().getGalvirixUser() != null) {
                FetchPurchasesThread fetchPurchasesThread = new FetchPurchasesThread(getActivity(), this);
                fetchPurchasesThread.start();
            } else {
                billingManager.queryPurchases();
            }
        }
    }
}
