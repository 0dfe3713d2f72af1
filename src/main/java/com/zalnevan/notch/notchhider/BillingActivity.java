/*
 * Base activity that connects to in-app billing when created, learns whether the remove-ads
 * product is owned, and can start a purchase of it. setupBilling creates the BillingClient and,
 * once setup succeeds, queries inventory. Both inventoryListener and purchaseListener record
 * ownership in adsPurchased and in the NotchHider preferences under the key adsPurchased, which
 * other activities read. Purchases go out through launchPurchaseFlow with request code 1313 and
 * come back through onActivityResult, which hands that code to the client. onDestroy disposes the
 * client and sets it to null, and every callback checks for null first, so results that arrive
 * after destruction are ignored.
 */
package com.zalnevan.notch.notchhider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalnevan.notch.notchhider.overlay.BillingClient;
import com.zalnevan.notch.notchhider.overlay.BillingResult;
import com.zalnevan.notch.notchhider.overlay.PurchaseInventory;
import com.zalnevan.notch.notchhider.overlay.PurchaseRecord;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

public abstract class BillingActivity extends AppCompatActivity {
	/**
	 * Set in setupBilling and cleared in onDestroy; null means billing is unavailable, and every
	 * callback returns early when it sees that.
	 */
	private BillingClient billingClient;
	/**
	 * Static, so one generator is shared by all instances; it supplies the random suffix of the
	 * purchase extra string.
	 */
	private final static SecureRandom random = new SecureRandom();
	/**
	 * Stays false until an inventory query or a purchase reports; after that it mirrors the stored
	 * adsPurchased preference.
	 */
	protected boolean adsPurchased;
	protected boolean billingReady;
	BillingClient.InventoryListener inventoryListener = new BillingClient.InventoryListener() {
		@Override
		public void onInventoryLoaded(BillingResult result, PurchaseInventory inventory) {
			// A null client means onDestroy has already run, so an inventory result that arrives
			// late is dropped.
			if (getBillingClient() == null) {
				return;
			}
			// On a failed query the stored flag is left untouched, so a previously saved true
			// survives.
			if (result.isFailure()) {

				return;
			}

			Log.d("TAG", "success inventory");

			// does the user have the premium upgrade?
			PurchaseRecord adRecord = inventory.getPurchase("com.zalnevan.notch.notchhider.removeads");
			// Ownership depends only on whether a purchase record exists for this SKU; writing
			// false here also overwrites a previously stored true.
			adsPurchased = ( adRecord != null );

			Context context = getApplicationContext();
			SharedPreferences sharedpreferences = context.getSharedPreferences( "NotchHider" , Context.MODE_PRIVATE );
			sharedpreferences.edit().putBoolean( "adsPurchased" , adsPurchased ).apply();
		}
	};
	BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, PurchaseRecord info) {

			if (getBillingClient() == null) {
				return;
			}

			if (result.isFailure()) {

				String message = result.getMessage();

				// Everything from the first parenthesis onward is cut off, so "Error (response:
				// 7)" becomes "Error " before it is shown.
				int i = message.indexOf("(");
				if (i != -1) {
					message = message.substring(0, i);
				}

				showError("Purchase did not go through. " + message);

				return;
			}

			Log.d("TAG", "purchased");
			String sku = info.getSku();


			// Only the remove-ads SKU changes state; any other successful SKU still gets the
			// thank-you toast and the recreate.
			switch (sku) {
				case "com.zalnevan.notch.notchhider.removeads":

					adsPurchased = true;

					Context context = getApplicationContext();
					SharedPreferences sharedpreferences = context.getSharedPreferences( "NotchHider" , Context.MODE_PRIVATE );
					sharedpreferences.edit().putBoolean( "adsPurchased" , adsPurchased ).apply();
					break;
			}

			Context context = getApplicationContext();
			CharSequence text = "Thank you";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			// recreate reruns onCreate, so a subclass rereads the stored flag and can switch to
			// its paid layout.
			recreate();


		}
	};
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupBilling(true);

		// Reset after billing setup has started; showMessage checks this flag before building a
		// dialog.
		destroyed = false;

	}

	protected BillingClient getBillingClient() {
		return billingClient;
	}

	protected void setBillingClient(BillingClient billingClient) {
		this.billingClient = billingClient;
	}

	/**
	 * When includeAds is true, the remove-ads SKU is added to the inventory query; when it is
	 * false, the SKU list passed is null.
	 */
	protected void setupBilling(final boolean includeAds) {

		// Any exception thrown while constructing or starting the client is caught below and
		// ignored, and no message is shown.
		try {
			BillingClient billingClient = new BillingClient(this,
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmIiXnYpZLqijIryRWOHpc118eNIfu2OF41wE9bT0ixYwaHPjx5DtnNTCLDHy/wIokcuDuBO3yWGzcITgz9A2MH8omFUpC5IfADkWYSYZ7YFyjpaCXrfqPRMVjwfauEVFQX+TYA3O8tCdHfvHCoTMn+XfSSsgvYX8q0P5ZqSYqgRON1QnPIa6HBm8rmoIqrpVhj2MAeK1nmIjvRJj9DfU57piBi26iZnLu7/qXICM/Z4bQxQ/rg7571t1hOJXfot1JLO+//RICJZmIwVgIK0wrT1ofC1LRe/WnK4R1kvT+5G/lYVLTijzD2cO0wG+Xmm0mKShrseTH41t7K5drJ/wUQIDAQAB");

			// Stored before startSetup, so the setup callback's null check passes unless onDestroy
			// has run in the meantime.
			setBillingClient( billingClient );
			billingClient.startSetup(new BillingClient.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {

					if ( !result.isSuccess() ) {
						return;
					}

					if (getBillingClient() == null) {
						return;
					}

					Log.d("TAG", "iab helper set up");

					ArrayList<String> skus = null;
					if (includeAds) {
						skus = new ArrayList<>();
						skus.add("com.zalnevan.notch.notchhider.removeads");
					}
					try {
						getBillingClient().queryInventory(true, skus, Collections.emptyList(), inventoryListener);
					} catch (BillingClient.BillingException bex) {
						bex.printStackTrace();
					}


				}
			});
		} catch (Exception ignore) {
		}

	}

	protected void launchPurchaseFlow(final Activity activity, final String sku) {
		BillingClient billingClient = getBillingClient();
		// The extra string is the SKU followed by a random long, for example the SKU plus 42 gives
		// "...removeads42"; it is passed as the last argument of launchPurchaseFlow.
		final String extra = sku + random.nextLong();


		if (billingClient != null) {
			Log.d("TAG", "launching purchase flow, sku: " + sku);
			try {
				// 1313 is the request code that onActivityResult watches for; exceptions are
				// swallowed, so a launch that fails shows nothing.
				getBillingClient().launchPurchaseFlow(activity, sku, 1313, purchaseListener, extra);
			} catch ( Exception ignore ) {
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		if (getBillingClient() != null) {
			try {
				getBillingClient().dispose();
			} catch ( Exception ignore ) {
			}
			// Cleared after dispose so that any callback still pending sees null and returns.
			this.setBillingClient(null);
		}

		destroyed = true;

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TAG", "Iab onActivityResult");

		// Pass on the activity result to the helper for handling
		if (requestCode != 1313) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// without a billing client the purchase result is dropped
			boolean result = true;
			if (getBillingClient() != null) {
				// A false return means the client did not consume the result, so it falls through
				// to super below.
				result = getBillingClient().handleActivityResult(requestCode, resultCode, data);
			}

			if (!result) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	protected void showMessage(String message) {
		// Returns early once destroyed is set, so a purchase failure reported after onDestroy does
		// not build a dialog on a destroyed activity.
		if (destroyed) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", null);
		builder.create().show();
	}

	protected void showError(String message) {
		showMessage(message);

	}
}
