/*
 * Robolectric tests of BillingClient's guard states and purchase bookkeeping, run against the
 * store billing stub. Queries must fail with a BillingException before startSetup and after
 * dispose. handleActivityResult must claim a result only while its own purchase flow is waiting.
 */
package com.zalnevan.notch.notchhider.overlay;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    /**
     * Passes only when queryInventory throws a BillingException whose result is a failure; the
     * listener must never be called.
     */
    private static void assertQueryRefused(BillingClient client) {
        try {
            client.queryInventory(true, null, Collections.emptyList(), (result, inventory) -> fail());
            fail();
        } catch (BillingClient.BillingException e) {
            assertTrue(e.getError().isFailure());
        }
    }

    @Test
    public void queryIsRefusedBeforeSetupAndAfterDispose() {
        BillingClient client = new BillingClient(RuntimeEnvironment.getApplication(), "key");
        assertQueryRefused(client);
        // The setup result is asserted to be a success, since the stub always reports billing as
        // supported.
        client.startSetup(result -> assertTrue(result.isSuccess()));
        client.dispose();
        assertQueryRefused(client);
    }

    @Test
    public void onlyTheResultOfItsOwnPurchaseIsHandled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BillingClient client = new BillingClient(activity, "key");
        client.startSetup(result -> { });
        // No purchase flow is pending yet, so even a matching request code returns false.
        assertFalse(client.handleActivityResult(1313, Activity.RESULT_OK, new Intent()));

        List<BillingResult> results = new ArrayList<>();
        // The stub does not sell "product", so it answers response 6 with no purchase; the size
        // check shows that the listener runs before launchPurchaseFlow returns.
        client.launchPurchaseFlow(activity, "product", 1313, (result, info) -> {
            results.add(result);
            assertNull(info);
        }, "payload");
        assertEquals(1, results.size());
        assertTrue(results.get(0).getMessage().endsWith("(response: 6)"));
        // Once the flow has reported its result, the same request code is no longer claimed.
        assertFalse(client.handleActivityResult(1313, Activity.RESULT_OK, new Intent()));
    }
}
