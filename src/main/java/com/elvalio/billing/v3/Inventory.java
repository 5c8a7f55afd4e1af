package com.elvalio.billing.v3;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding two separate pairs of maps. getSkuDetail and getSkuDetailsMap read
 * skuDetailsMap, while getSkuDetails, hasDetails and addSkuDetails use mSkuMap. The purchase maps
 * split the same way, so data added through one pair is invisible to the other.
 */
public class Inventory {
    private static Inventory instance;
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, com.android.billingclient.api.Purchase> purchaseDetailsMap = new HashMap<>();
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, com.android.billingclient.api.Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /**
     * Created lazily on the first call; every later call returns that same instance.
     */
    public static Inventory getInstance() {
        if (instance == null) {
            instance = new Inventory();
        }
        return instance;
    }

    public Map<String, SkuDetails> getSkuDetailsMap() {
        return skuDetailsMap;
    }

    public void setSkuDetailsMap(Map<String, SkuDetails> skuDetailsMap) {
        this.skuDetailsMap = skuDetailsMap;
    }

    public SkuDetails getSkuDetail(String id) {
        return skuDetailsMap.get(id);
    }

    public Map<String, com.android.billingclient.api.Purchase> getPurchaseDetailsMap() {
        return purchaseDetailsMap;
    }

    public void setPurchaseDetailsMap(Map<String, com.android.billingclient.api.Purchase> purchaseDetailsMap) {
        this.purchaseDetailsMap = purchaseDetailsMap;
    }

    /**
     * Returns the SkuDetails for a given SKU.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Returns the purchase recorded for the given SKU.
     */
    public com.android.billingclient.api.Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns whether a purchase of the given product is recorded.
     */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * Returns whether the listing details of a given in-app product are available.
     */
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Erase a purchase (locally) from the inventory.
     */
    public void erasePurchase(String sku) {
        // Removing a SKU that is not present leaves the map unchanged.
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
    }

    /**
     * Returns a list of all owned product IDs.
     */
    List<String> getAllOwnedSkus() {
        // Returns a new list, so callers may modify it without touching the inventory.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    /**
     * Returns a list of all purchases.
     */
    List<com.android.billingclient.api.Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public void addSkuDetails(SkuDetails sku) {
        // Keyed by SKU, so details arriving later for the same SKU replace the earlier entry.
        mSkuMap.put(sku.getSku(), sku);
    }

    /**
     * A purchase covering several SKUs is stored once per SKU. For a purchase of "a" and "b",
     * getAllOwnedSkus lists both and getAllPurchases returns the same Purchase twice.
     */
    void addPurchase(com.android.billingclient.api.Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            mPurchaseMap.put(sku, purchase);
        }

    }
}
