/*
 * Holds a single owned product's id, as built by BillingClient.
 */
package com.zalnevan.notch.notchhider.overlay;

/**
 * One product the store says this user owns.
 */
public class PurchaseRecord {
    private final String sku;

    public PurchaseRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
