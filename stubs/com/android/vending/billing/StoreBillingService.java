/*
 * STAND-IN for the app store's billing service, a host that cannot be had here. Billing is
 * supported, it owns no purchase and it answers every purchase unpaid, with a reason. Only a
 * test's own call to own() or sell() makes it own or sell a product.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StoreBillingService {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String REASON = "REASON";
    private static final int OK = 0;
    private static final int NOT_PAID = 6;

    private static final Set<String> owned = new HashSet<>();
    private static final Set<String> forSale = new HashSet<>();

    private StoreBillingService() {
    }

    public static boolean isBillingSupported(String packageName) {
        return true;
    }

    /**
     * The package name is ignored, so every caller sees the same owned set, where the real store
     * answers per app.
     */
    public static List<String> getPurchases(String packageName) {
        return new ArrayList<>(owned);
    }

    /**
     * The answer of the purchase screen: the product on success, else a response and a reason.
     */
    public static Intent buy(String packageName, String sku, String developerPayload) {
        Intent answer = new Intent();
        if (!forSale.contains(sku)) {
            return answer.putExtra(RESPONSE_CODE, NOT_PAID).putExtra(REASON, "Payment was not made.");
        }
        owned.add(sku);
        return answer.putExtra(RESPONSE_CODE, OK).putExtra(PRODUCT_ID, sku);
    }

    /** For tests only. */
    public static void own(String sku) {
        owned.add(sku);
    }

    /** For tests only. */
    public static void sell(String sku) {
        forSale.add(sku);
    }

    /** For tests only: back to owning and selling nothing. */
    public static void reset() {
        owned.clear();
        forSale.clear();
    }
}
