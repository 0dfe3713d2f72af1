/*
 * Keeps owned purchases keyed by product id; BillingClient fills it and callers read it.
 */
package com.zalnevan.notch.notchhider.overlay;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reported, by product id.
 */
public class PurchaseInventory {
    private final Map<String, PurchaseRecord> purchases = new HashMap<>();

    void addPurchase(PurchaseRecord record) {
        // A second record with the same id replaces the first.
        purchases.put(record.getSku(), record);
    }

    /**
     * Null for a product that is not owned.
     */
    public PurchaseRecord getPurchase(String sku) {
        return purchases.get(sku);
    }
}
