/*
 * Wraps StoreBillingService calls behind setup, inventory and purchase methods, each answering
 * through a listener before the method returns. startSetup must run first: queryInventory and
 * launchPurchaseFlow call checkReady, which throws BillingException until setup has succeeded, and
 * again after dispose. launchPurchaseFlow records the request code and listener, then hands the
 * store's answer to handleActivityResult. That method matches the code, clears the listener, and
 * reports either success with a PurchaseRecord or failure with the store's reason.
 */
package com.zalnevan.notch.notchhider.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import java.util.List;

/**
 * Talks to the store's billing service for one screen: setup, the query of owned products and the
 * purchase flow. Every answer reaches the caller through a listener.
 */
public class BillingClient {
    private static final int BILLING_UNAVAILABLE = 3;
    /**
     * Used both as the code of BillingException and as the response assumed when a result intent
     * carries no response code.
     */
    private static final int ERROR = 6;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, PurchaseInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, PurchaseRecord info);
    }

    /**
     * Thrown by a call that needs a client that is set up and not disposed.
     */
    public static class BillingException extends NotchException {
        public BillingException(int responseCode, String message) {
            super(responseCode, message);
        }
    }

    private final String packageName;
    private boolean setupDone;
    private boolean disposed;
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    /**
     * key is the app's public key in the store.
     */
    public BillingClient(Context context, String key) {
        this.packageName = context.getPackageName();
    }

    public void startSetup(SetupListener listener) {
        // Asked again on every call, so a later failing setup turns a ready client back off.
        setupDone = StoreBillingService.isBillingSupported(packageName);
        if (setupDone) {
            listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
        } else {
            listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing is not available."));
        }
    }

    /**
     * Loads the products the store says this user owns. The product lists name products whose
     * details are wanted; nothing here reads details, so they are not asked for.
     */
    public void queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                               InventoryListener listener) throws BillingException {
        checkReady("queryInventory");
        PurchaseInventory inventory = new PurchaseInventory();
        // Each owned product id becomes one record; a repeated id replaces the earlier record in
        // the inventory.
        for (String sku : StoreBillingService.getPurchases(packageName)) {
            inventory.addPurchase(new PurchaseRecord(sku));
        }
        listener.onInventoryLoaded(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
    }

    /**
     * The store's purchase screen answers as an activity result under requestCode, which is handed
     * to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String extraData) throws BillingException {
        checkReady("launchPurchaseFlow");
        // Both fields are set before the call below, because handleActivityResult ignores any
        // result whose code does not match them.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // The store's answer is passed on at once with RESULT_OK, so the listener runs before this
        // method returns.
        handleActivityResult(requestCode, Activity.RESULT_OK,
                StoreBillingService.buy(packageName, sku, extraData));
    }

    /**
     * True only for the result of a purchase this client started; that result goes to its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result for the same code returns false,
        // and the listener may start a new purchase.
        purchaseListener = null;
        // A missing code becomes ERROR, which is not OK and so takes the failure branch.
        int response = data.getIntExtra(StoreBillingService.RESPONSE_CODE, ERROR);
        if (response == BillingResult.OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Success."),
                    new PurchaseRecord(data.getStringExtra(StoreBillingService.PRODUCT_ID)));
        } else {
            listener.onPurchaseFinished(new BillingResult(response, data.getStringExtra(StoreBillingService.REASON)), null);
        }
        return true;
    }

    public void dispose() {
        // setupDone stays set, but checkReady now throws for every later query or purchase.
        disposed = true;
        purchaseListener = null;
    }

    private void checkReady(String operation) throws BillingException {
        if (!setupDone || disposed) {
            throw new BillingException(ERROR, "Billing client is not set up or is disposed: can't " + operation);
        }
    }
}
