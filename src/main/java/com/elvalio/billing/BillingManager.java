/*
 * Wraps the Play Billing client: it connects on construction, loads SKU details and owned
 * purchases, launches purchase flows, and turns each purchased item into a saved privilege plus a
 * listener callback. Requests go through executeServiceRequest, which runs them at once while the
 * isServiceConnected flag is set and otherwise opens a connection first. Purchases from a query
 * and from onPurchasesUpdated share one path in processPurchases: purchased items are cached in
 * the Inventory singleton, subscription SKUs are acknowledged and other SKUs consumed, and each
 * successful acknowledge or consume saves the privilege through PurchasingStatus. Most listener
 * callbacks are posted to the main looper.
 */
package com.elvalio.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.elvalio.billing.v3.Inventory;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.PurchasingRequest;
import com.elvalio.kit.commerce.PurchasingStatus;
import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    private final static String TAG = BillingManager.class.getName();
    private final static String FILE_NAME = "store_products_list_file";
    private final Context context;
    private final BillingUpdatesListener billingUpdatesListener;
    /**
     * Holds the purchases in PURCHASED state collected by processPurchases; it is cleared only at
     * the start of queryPurchasesAsync, so purchases delivered through onPurchasesUpdated are
     * added on top of the last query's results.
     */
    private final List<Purchase> myPurchasesResultList = new ArrayList<>();
    private BillingClient myBillingClient;
    /**
     * Set true when setup finishes with OK and false on disconnect; executeServiceRequest reads it
     * to decide whether to run a request now or reconnect first.
     */
    private boolean isServiceConnected;
    /**
     * Listener callbacks are posted here so the caller receives them on the main thread, whatever
     * thread the billing client calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps purchase token to SKU for consumes already started; created lazily on first use and
     * also used to skip a token that is already scheduled.
     */
    private HashMap<String, String> tokensToBeConsumed;

    /**
     * Play product ids; getPrivilegeProductId and getPrivilegeIdForGooglePlayProductId translate
     * between these and numeric privilege ids.
     */
    private final static String FITNESS_ASSESSMENTS = "com.digifit.fitness_assessments";
    private final static String PRO_PLUS = "pro_plus";
    private final static String PLUS_HR = "plus_hr";
    private final static String GO_PRO = "com.digifit.go_pro";
    private final static String ENABLE_SENSORS = "com.digifit.enable_sensors";
    private final static String STAR = "star";
    private final static String STAR_TRAINER = "star_trainer";
    private final static String PRO_PLUS_MONTHLY = "pro_plus_monthly";
    private final static String STAR_MONTHLY = "star_monthly";

    public BillingManager(Context context, final BillingUpdatesListener updatesListener) {
        this.context = context;
        billingUpdatesListener = updatesListener;

        DebugLog.e(TAG, "Creating Billing client.");
        // enablePendingPurchases lets the client deliver PENDING purchases, and setListener(this)
        // routes every purchase update to onPurchasesUpdated.
        myBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        // Connecting right away means SKU details and owned purchases start loading as soon as the
        // manager is built.
        connectToPlayBillingService();
    }

    private void connectToPlayBillingService() {
        DebugLog.e(TAG, "connectToPlayBillingService");
        // When the client is already ready this does nothing, so details and purchases are not
        // reloaded.
        if (!myBillingClient.isReady()) {
            // Both queries run inside the success callback, where isServiceConnected is already
            // true, so their executeServiceRequest calls run at once instead of opening more
            // connections.
            startServiceConnection(() -> {
                DebugLog.e(TAG, "Setup successful. Querying inventory.");
                querySkuDetails();
                queryPurchasesAsync();
            });
        }
    }

    private void queryPurchasesAsync() {
        executeServiceRequest(() -> {
            // Clearing first keeps the cached purchased list from collecting duplicates across
            // repeated queries.
            myPurchasesResultList.clear();
            // queryPurchases returns its result directly rather than through a callback, so the
            // in-app and subscription lists can be merged before one processing pass.
            Purchase.PurchasesResult result = myBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchasesList = new ArrayList<>();
            if (result.getPurchasesList() != null) {
                purchasesList.addAll(result.getPurchasesList());
            }
            // Subscriptions are queried only when the feature check passes; a failed check also
            // posts an error to the listener.
            if (areSubscriptionsSupported()) {
                Purchase.PurchasesResult subscriptionResult = myBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                List<Purchase> subList = subscriptionResult.getPurchasesList();
                if (subList != null) {
                    DebugLog.e(TAG, "Subscription purchase result size: " + subList.size());
                    purchasesList.addAll(subList);
                } else {
                    DebugLog.e(TAG, "Subscription purchase result is null:");
                }
            }
            DebugLog.e(TAG, "Local Query Purchase List Size: " + purchasesList.size());
            processPurchases(purchasesList);
        });
    }

    private void processPurchases(List<Purchase> purchases) {
        if (purchases.size() > 0) {
            DebugLog.e(TAG, "purchase list size: " + purchases.size());
        }
        // First pass: only PURCHASED items enter the cache; PENDING ones are just logged.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                handlePurchase(purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                DebugLog.e(TAG, "Received a pending purchase of SKU: " + purchase.getSkus());
            }
        }
        // The whole cached list is written, not just this batch, so Inventory keeps earlier
        // purchases next to newly updated ones.
        storePurchaseResultsLocally(myPurchasesResultList);
        // Second pass routes each SKU: SKUs missing from the subscription list go to the consume
        // path, while subscription SKUs are acknowledged only once PURCHASED. A purchase with
        // several non-subscription SKUs reaches handleConsumablePurchasesAsync once per SKU, and
        // its duplicate-token check stops the repeats.
        for (Purchase purchase : purchases) {
            for (String sku : purchase.getSkus()) {
                if (!getSubscriptionItemList().contains(sku)) {
                    handleConsumablePurchasesAsync(purchase);
                } else {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        acknowledgeNonConsumablePurchasesAsync(purchase);
                    }
                }
            }
        }
    }

    private void acknowledgeNonConsumablePurchasesAsync(final Purchase purchase) {
        // On success each SKU of the purchase is saved as a privilege and reported; on failure a
        // single error is posted and nothing is saved.
        final AcknowledgePurchaseResponseListener listener = billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                DebugLog.e(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
                mainHandler.post(() -> billingUpdatesListener.onBillingError(billingResult.getDebugMessage(), billingResult.getResponseCode()));
            } else {
                DebugLog.e(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
                for (final String sku : purchase.getSkus()) {
                    storePurchase(sku, purchase.getPurchaseToken(), purchase.getOrderId());
                    mainHandler.post(() -> billingUpdatesListener.onPurchaseComplete(sku, purchase.getPurchaseToken(), purchase.getOrderId()));
                }
            }
        };
        // If the flag is false this runs after a reconnect, and if that setup does not return OK
        // the acknowledge is never sent.
        executeServiceRequest(() -> {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            myBillingClient.acknowledgePurchase(params, listener);

        });
    }

    /**
     * Maps the Play product id to a privilege id and saves it through PurchasingStatus; the result
     * handler ignores both outcomes, so neither reaches the listener. An id that
     * getPrivilegeIdForGooglePlayProductId does not know is saved as 0.
     */
    void storePurchase(String productId, String purchaseToken, String orderID) {
        int privilegeID = getPrivilegeIdForGooglePlayProductId(productId);
        PurchasingStatus.Companion.current(context).saveSubscription(privilegeID, purchaseToken, orderID, new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
            @Override
            public void onCompletion(PurchasingRequest.Response result) {
                //do nothing
            }

            @Override
            public void onError(String errorMessage) {
                //do nothing
            }
        });
    }

    /**
     * Handler to billing updates
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        DebugLog.e(TAG, "onPurchasesUpdate() responseCode: " + billingResult.getResponseCode());
        // An OK code with a null list, or any other code, goes to logErrorType, which decides
        // whether the listener hears about it.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
        } else {
            logErrorType(billingResult);
        }
    }

    private void handlePurchase(Purchase purchase) {
        DebugLog.e(TAG, "Got a purchase: " + purchase);
        // Only the cache is updated here; acknowledge or consume happens in the second pass of
        // processPurchases.
        myPurchasesResultList.add(purchase);
    }

    private void storePurchaseResultsLocally(List<Purchase> myPurchasesResultList) {
        // Keyed by SKU, so a SKU present in several purchases keeps the last one in list order;
        // Inventory gets a freshly built map each time.
        Map<String, Purchase> purchasesMap = new HashMap<>();
        for (Purchase purchase : myPurchasesResultList) {
            for (String sku : purchase.getSkus()) {
                purchasesMap.put(sku, purchase);
            }
        }
        Inventory.getInstance().setPurchaseDetailsMap(purchasesMap);
    }

    private void handleConsumablePurchasesAsync(final Purchase purchase) {
        // On the first call the map is only created, since it cannot hold the token yet; later
        // calls return early for a token already scheduled, so one purchase is consumed once even
        // when several of its SKUs route here.
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashMap<>();
        } else if (tokensToBeConsumed.containsKey(purchase.getPurchaseToken())) {
            DebugLog.e(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // Every SKU goes under the same token key, so only the last SKU stays; that one is the
        // product saved and reported when the consume returns.
        for (String sku : purchase.getSkus()) {
            tokensToBeConsumed.put(purchase.getPurchaseToken(), sku);
        }

        ConsumeResponseListener listener = (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                DebugLog.e(TAG, "onConsumeResponse, Purchase Token: " + outToken);
                // The SKU is read back from the map by the returned token, so the entry must still
                // be there when this callback runs.
                storePurchase(tokensToBeConsumed.get(outToken), outToken, purchase.getOrderId());
                mainHandler.post(() -> billingUpdatesListener.onPurchaseComplete(tokensToBeConsumed.get(outToken), outToken, purchase.getOrderId()));
            } else {
                DebugLog.e(TAG, "onConsumeResponse: " + billingResult.getDebugMessage());
                mainHandler.post(() -> billingUpdatesListener.onBillingError(billingResult.getDebugMessage(), billingResult.getResponseCode()));
            }
        };
        executeServiceRequest(() -> {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            myBillingClient.consumeAsync(consumeParams, listener);
        });
    }

    /**
     * Besides logging, some codes act: a disconnect notifies and reconnects, an already-owned item
     * triggers a purchase re-query, a user cancel is reported, and billing-unavailable or
     * developer errors call the listener directly rather than through the main handler. Other
     * codes are only logged.
     */
    private void logErrorType(BillingResult billingResult) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                mainHandler.post(() -> billingUpdatesListener.onBillingError("Play Store service is not currently available! Please check back later!", billingResult.getResponseCode()));
                // Reconnecting also reloads SKU details and purchases once setup succeeds.
                connectToPlayBillingService();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                DebugLog.e(TAG, "User has cancelled Purchase!");
                mainHandler.post(() -> billingUpdatesListener.onPurchaseCancelled());
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                mainHandler.post(() -> billingUpdatesListener.onBillingError("Please check your internet connection!", billingResult.getResponseCode()));
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                DebugLog.e(TAG, "Billing service timeout occurred");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                DebugLog.e(TAG, "Billing feature is not supported on your device");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                DebugLog.e(TAG, "Product is not available for purchase");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                DebugLog.e(TAG, "fatal error during API action");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                DebugLog.e(TAG, "Failure to purchase since item is already owned");
                // Re-querying picks up the owned purchase so processPurchases can acknowledge or
                // consume it.
                queryPurchasesAsync();
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                DebugLog.e(TAG, "Failure to consume since item is not owned");
                break;
            // startServiceConnection sends every setup result here, so a successful setup lands in
            // this case.
            case BillingClient.BillingResponseCode.OK:
                DebugLog.e(TAG, "Setup successful!");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                DebugLog.e(TAG, "Billing unavailable. Make sure your Google Play app is setup correctly");
                // This call runs on whichever thread invoked logErrorType, not on the main looper.
                billingUpdatesListener.onBillingError("Billing unavailable. Make sure your Google Play app is setup correctly", billingResult.getResponseCode());
                break;
            default:
                DebugLog.e(TAG, "Billing unavailable. Please check your device");
                break;
        }
    }

    private void executeServiceRequest(Runnable runnable) {
        // Each request made while disconnected starts its own connection attempt; the request runs
        // only if that setup returns OK, otherwise it is dropped and the result goes to
        // logErrorType.
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        myBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                DebugLog.e(TAG, "Setup finished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    // onSetupBillingComplete is posted after the waiting request runs, so the
                    // listener hears of setup only when there was a request to run; every caller
                    // in this class passes one.
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                        mainHandler.post(() -> billingUpdatesListener.onSetupBillingComplete());
                    }
                }
                // Called for OK too, where it only logs; for failures it maps the code to listener
                // callbacks.
                logErrorType(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before running.
                isServiceConnected = false;
            }
        });
    }

    /**
     * Query Raw Inventory data
     * Queries subscription SKU details first, then in-app SKU details, and stores the combined map once both are done.
     */
    private void querySkuDetails() {
        // Example: if the subscription query fails, the chained in-app query still runs, and only
        // in-app details end up in the stored map.
        final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
        final List<String> skuSubscriptionList = BillingConstants.getSkuList(BillingClient.SkuType.SUBS);
        SkuDetailsParams.Builder subscriptionParamsBuilder = SkuDetailsParams.newBuilder();
        subscriptionParamsBuilder.setSkusList(skuSubscriptionList).setType(BillingClient.SkuType.SUBS);
        // onReady runs whether or not the subscription query succeeded.
        querySkuDetailsAsync(skuDetailsMap, subscriptionParamsBuilder, BillingClient.SkuType.SUBS, () -> {
            final List<String> skuInAppList = BillingConstants.getSkuList(BillingClient.SkuType.INAPP);
            SkuDetailsParams.Builder inAppParamsBuilder = SkuDetailsParams.newBuilder();
            inAppParamsBuilder.setSkusList(skuInAppList).setType(BillingClient.SkuType.INAPP);
            // A null onReady marks this as the last query in the chain, the one that stores the
            // map.
            querySkuDetailsAsync(skuDetailsMap, inAppParamsBuilder, BillingClient.SkuType.INAPP, null);
        });
    }

    /**
     * With onReady set, the callback hands off to the next query; without it, the accumulated map
     * is stored in Inventory and reported, unless it is still empty, in which case only a log line
     * is written.
     */
    private void querySkuDetailsAsync(final Map<String, SkuDetails> skuMap, SkuDetailsParams.Builder inAppBuilder, final String type, final Runnable onReady) {
        executeServiceRequest(() -> {
            myBillingClient.querySkuDetailsAsync(inAppBuilder.build(), (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    DebugLog.e(TAG, "Unsuccessful query for type: " + type + ". Error code: " + billingResult.getResponseCode() + " Error Message " + billingResult.getDebugMessage());
                } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (SkuDetails details : skuDetailsList) {
                        skuMap.put(details.getSku(), details);
                    }
                }
                if (onReady != null) {
                    onReady.run();
                } else {
                    if (skuMap.size() == 0) {
                        DebugLog.e(TAG, "sku error: " + type + " No SKU Detail Found from Google Play Server.");
                    } else {
                        DebugLog.e(TAG, "storing sku list locally");
                        storeSkuDetailsLocally(skuMap, type);
                    }
                }
            });
        });
    }

    public void initiatePurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
        // The flow is launched only when subscriptions are supported and details are given;
        // otherwise nothing happens apart from any error the support check posts.
        if (areSubscriptionsSupported()) {
            if (skuDetails != null) {
                executeServiceRequest(() -> {
                    DebugLog.e(TAG, "Launching in-app purchase flow.");
                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    // The outcome of the flow arrives later through onPurchasesUpdated.
                    myBillingClient.launchBillingFlow(activity, purchaseParams);
                });
            }
        }
    }

    public void checkSubscriptionsSupportedAsync() {
        // The check runs inside a service request so the client is connected when it is asked.
        executeServiceRequest(() -> {
            boolean subscriptionSupported = areSubscriptionsSupported();
            mainHandler.post(() -> billingUpdatesListener.subscriptionSupported(subscriptionSupported));
        });
    }

    private boolean areSubscriptionsSupported() {
        // The client is null after destroy, so the check reports unsupported instead of calling
        // it.
        if (myBillingClient == null) {
            DebugLog.e(TAG, "Billing client was null and quitting");
            return false;
        }
        BillingResult billingResult = myBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            DebugLog.e(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
            // Because the error is posted here, every caller that hits an unsupported device,
            // queryPurchasesAsync included, also sends a message to the listener.
            mainHandler.post(() -> billingUpdatesListener.onBillingError("Subscriptions are not supported with your device!", billingResult.getResponseCode()));
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private void storeSkuDetailsLocally(Map<String, SkuDetails> skuDetailsMap, final String type) {
        // The Inventory singleton is shared with storePurchaseResultsLocally, which fills its
        // purchase map while this fills the SKU details map.
        Inventory inventory = Inventory.getInstance();
        inventory.setSkuDetailsMap(skuDetailsMap);
        mainHandler.post(() -> billingUpdatesListener.onQueryInventoryComplete(inventory));
    }

    public void restorePurchases() {
        DebugLog.e(TAG, "restorePurchases");
        queryRestorePurchasesAsync();
    }

    private void queryRestorePurchasesAsync() {
        // Only subscriptions are restored; in-app purchases are not part of this query.
        PurchasesResponseListener responseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // OK and ERROR are posted to the main looper; any other code calls onRestoreError
                // directly on the callback thread and also goes through logErrorType, which may
                // reconnect or re-query.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    DebugLog.d(TAG, "Restore Success: " + purchases.size());
                    mainHandler.post(() -> billingUpdatesListener.onRestoreCompleted(purchases));
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    DebugLog.e(TAG, "Restore Error: " + billingResult.getResponseCode());
                    mainHandler.post(() -> billingUpdatesListener.onRestoreError("Restore Error: ", billingResult.getResponseCode()));
                } else {
                    billingUpdatesListener.onRestoreError("Restore Error: ", billingResult.getResponseCode());
                    logErrorType(billingResult);
                }
            }
        };
        // This calls the client directly rather than through executeServiceRequest, so it relies
        // on the connection already being up.
        myBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, responseListener);
    }

    public void destroy() {
        // The client is released only when ready; once it is null, areSubscriptionsSupported
        // returns false.
        if (myBillingClient != null && myBillingClient.isReady()) {
            myBillingClient.endConnection();
            myBillingClient = null;
        }
    }

    /**
     * Builds the Play product id for a privilege id. The build picks a one-letter suffix, 'd' by
     * default and also for the free build, but only the two web products use it: when
     * isICardioBuild() is true, 10006 gives dfdrd_prem_y_c.
     */
    public static String getPrivilegeProductId(int privilegeId) {
        String suffix = "d";
        if (AppBuild.isICardioBuild()) {
            suffix = "c";
        } else if (AppBuild.isIBikerBuild()) {
            suffix = "b";
        } else if (AppBuild.isIRunnerBuild()) {
            suffix = "r";
        } else if (AppBuild.isISpinBuild()) {
            suffix = "s";
        } else if (AppBuild.isFreeBuild()) {
        }
        String base = "";
        boolean addSuffix = true;

        switch (privilegeId) {
            case 10001: //STORE_FITNESS_ASSESSMENTS
                base = FITNESS_ASSESSMENTS;
                addSuffix = false;
                break;
            case 10009: //STORE_HYBRID
                base = PLUS_HR;
                addSuffix = false;
                break;
            case 10006: //STORE_WEB_PREMIUM
                base = "dfdrd_prem_y_";
                break;
            case 10004: //STORE_GO_PRO
                base = GO_PRO;
                addSuffix = false;
                break;
            case 10010: //STORE_PRO_PLUS
                base = PRO_PLUS;
                addSuffix = false;
                break;
            case 10007: //STORE_WEB_TRAINER
                base = "dfdrd_train_y_";
                break;
            case 10002: //STORE_ENABLE_SENSORS
                base = ENABLE_SENSORS;
                addSuffix = false;
                break;
            case 10011: //STORE_STAR
                base = STAR;
                addSuffix = false;
                break;
            case 10012: //STORE_PRO_PLUS_MONTHLY
                base = PRO_PLUS_MONTHLY;
                addSuffix = false;
                break;
            case 10013: //STORE_STAR_MONTHLY
                base = STAR_MONTHLY;
                addSuffix = false;
                break;
            case 10014: //STORE_STAR_TRAINER
                base = STAR_TRAINER;
                addSuffix = false;
                break;
            // Unknown ids, such as 1, 2, 10003 and 10005 from getInAppLegacyItemList, get an empty
            // base and so return an empty string.
            default:
                addSuffix = false;
                break;
        }
        // Same as concatenation: base, plus the suffix only when addSuffix is set.
        return String.format("%s%s", base, addSuffix ? suffix : "");
    }

    /**
     * Reverse of getPrivilegeProductId for the unsuffixed ids only: 'star' gives 10011, while the
     * suffixed web products and any unknown id give 0.
     */
    public static int getPrivilegeIdForGooglePlayProductId(String productId) {
        DebugLog.i(TAG, "getPrivilegeIdForGooglePlayProductId(): " + productId);
        int privilegeID = 0;
        if (ENABLE_SENSORS.equals(productId)) {
            privilegeID = 10002;
        } else if (FITNESS_ASSESSMENTS.equals(productId)) {
            privilegeID = 10001;
        } else if (GO_PRO.equals(productId)) {
            privilegeID = 10004;
        } else if (PLUS_HR.equals(productId)) {
            privilegeID = 10009;
        } else if (PRO_PLUS.equals(productId)) {
            privilegeID = 10010;
        } else if (STAR.equals(productId)) {
            privilegeID = 10011;
        } else if (PRO_PLUS_MONTHLY.equals(productId)) {
            privilegeID = 10012;
        } else if (STAR_MONTHLY.equals(productId)) {
            privilegeID = 10013;
        } else if (STAR_TRAINER.equals(productId)) {
            privilegeID = 10014;
        }
        return privilegeID;
    }

    /**
     * Decides routing in processPurchases: SKUs in this list are acknowledged, all others are
     * consumed.
     */
    public static List<String> getSubscriptionItemList() {
        List<String> subscriptionsList = new ArrayList<>();
        // Each check rebuilds the id; the empty check drops ids that getPrivilegeProductId does
        // not know. All five here are known, so the list has five entries in this order.
        if (!getPrivilegeProductId(10014).isEmpty()) {
            subscriptionsList.add(getPrivilegeProductId(10014));
        }
        if (!getPrivilegeProductId(10011).isEmpty()) {
            subscriptionsList.add(getPrivilegeProductId(10011));
        }
        if (!getPrivilegeProductId(10013).isEmpty()) {
            subscriptionsList.add(getPrivilegeProductId(10013));
        }
        if (!getPrivilegeProductId(10010).isEmpty()) {
            subscriptionsList.add(getPrivilegeProductId(10010));
        }
        if (!getPrivilegeProductId(10012).isEmpty()) {
            subscriptionsList.add(getPrivilegeProductId(10012));
        }
        return subscriptionsList;
    }

    public static List<String> getInAppLegacyItemList() {
        List<String> inAppLegacyList = new ArrayList<>();
        // Of the ten ids checked, 1, 2, 10003 and 10005 map to an empty string and are skipped,
        // leaving six entries.
        if (!getPrivilegeProductId(10009).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10009));
        }
        if (!getPrivilegeProductId(10004).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10004));
        }
        if (!getPrivilegeProductId(2).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(2));
        }
        if (!getPrivilegeProductId(1).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(1));
        }
        if (!getPrivilegeProductId(10002).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10002));
        }
        if (!getPrivilegeProductId(10001).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10001));
        }
        if (!getPrivilegeProductId(10003).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10003));
        }
        if (!getPrivilegeProductId(10005).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10005));
        }
        if (!getPrivilegeProductId(10006).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10006));
        }
        if (!getPrivilegeProductId(10007).isEmpty()) {
            inAppLegacyList.add(getPrivilegeProductId(10007));
        }
        return inAppLegacyList;
    }
}
