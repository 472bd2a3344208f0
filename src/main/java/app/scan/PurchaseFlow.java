/*
 * Looks up an owned subscription without any UI and reports one token, or null, to a
 * ResultListener. The constructor wires a BillingHelper to a PurchaseServer and starts setup. The
 * helper then calls back into the Listener methods here, which move state from QUERY_PRODUCT_IDS
 * through QUERY_SKUS and VERIFYING back to IDLE. Each callback asserts the state it expects, so a
 * callback that arrives out of order fails with a junit assertion error instead of being ignored.
 * A token comes back when an existing "subs" purchase passes signature verification.
 */
package app.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public final class PurchaseFlow implements BillingHelper.Listener {

    public enum PurchaseState {
        IDLE,
        QUERY_PRODUCT_IDS,
        QUERY_SKUS,
        WAIT_USER_PRODUCT_PROMPT,
        PURCHASING,
        VERIFYING,
        CONSUMING
    }

    public interface ResultListener {
        void onResult(String token);
    }

    private final boolean logging;
    public String developerPayload;
    public final BillingHelper helper;
    public final ResultListener listener;
    public PurchaseState state;

    public PurchaseFlow(Context context, String url, String appid, ResultListener listener, String uuid) {
        this.logging = true;
        // Type 2 and a null token are fixed here, and the server's enabled flag is switched on
        // directly rather than taken from the logging flag.
        PurchaseServer billingServer = PurchaseServer.create(url, 2, appid, null, uuid);
        billingServer.enabled = true;
        this.helper = new BillingHelper(context, this, billingServer);
        this.helper.logging = this.logging;
        this.listener = listener;
        this.helper.startSetup(null);
        this.state = PurchaseState.IDLE;
    }

    @Override
    public final void onSetupFinished(String signatureToVerifyOfRent) {
    }

    @Override
    public final void onProductIdsQueried(BillingResult result, List<String> skuList) {
        Assert.assertTrue(this.state == PurchaseState.QUERY_PRODUCT_IDS);
        // The ternary maps response code 0 to 0 and anything else to 1, so this branch runs on
        // success: code 0 gives 1 != 0, which is true, and code 7 gives 1 != 1, which is false.
        if (1 != (result.responseCode == 0 ? 0 : 1)) {
            this.state = PurchaseState.QUERY_SKUS;
            this.helper.skuQuery = this.helper.new SkuQuery(skuList);
            // The SKU query is stored on the helper either way, but it is started only when the
            // helper already holds a service.
            if (this.helper.service != null) {
                this.helper.skuQuery.start();
            }
            return;
        }
        this.state = PurchaseState.IDLE;
        this.listener.onResult(null);
    }

    @Override
    public final void onSkuDetailsQueried(BillingResult result, Inventory skuDetails) {
        PayloadUtils purchase;
        Assert.assertTrue(this.state == PurchaseState.QUERY_SKUS);
        if (skuDetails == null) {
            this.listener.onResult(null);
            return;
        }
        // Scans a copy of the purchase map's values in the map's iteration order and keeps the
        // first entry whose item type is "subs"; purchase stays null when none matches.
        Iterator<PayloadUtils> it = new ArrayList(skuDetails.purchaseMap.values()).iterator();
        while (true) {
            if (!it.hasNext()) {
                purchase = null;
                break;
            }
            purchase = it.next();
            if (purchase.itemType.equals("subs")) {
                break;
            }
        }
        if (purchase == null) {
            this.listener.onResult(null);
            return;
        }
        final PayloadUtils subscription = purchase;
        // PURCHASING is passed through at once: no purchase is launched, and the flow goes
        // straight to verifying the subscription the user already owns.
        this.state = PurchaseState.PURCHASING;
        Assert.assertTrue(this.state == PurchaseState.PURCHASING);
        this.state = PurchaseState.VERIFYING;
        this.helper.verifySignature(subscription.purchaseData, subscription.signature, this.developerPayload, new BillingHelper.VerifyCallback() {
            @Override
            public final void onVerified(boolean valid) {
                if (valid) {
                    PurchaseFlow.this.onPurchaseFinished(new BillingResult(0, "Success"), subscription);
                } else {
                    PurchaseFlow.this.onPurchaseFinished(new BillingResult(-1003, "Signature verification failed for sku " + subscription.sku), subscription);
                }
            }
        });
    }

    @Override
    public final void onPurchaseFinished(BillingResult result, PayloadUtils purchase) {
        Assert.assertTrue(this.state == PurchaseState.PURCHASING || this.state == PurchaseState.VERIFYING);
        // The listener runs before state returns to IDLE, so code inside onResult still sees
        // PURCHASING or VERIFYING.
        this.listener.onResult(result.responseCode == 0 ? purchase.token : null);
        this.state = PurchaseState.IDLE;
    }

    @Override
    public final void onConsumeFinished(PayloadUtils purchase, BillingResult result) {
        Assert.assertTrue(this.state == PurchaseState.CONSUMING);
        this.listener.onResult(null);
        this.state = PurchaseState.IDLE;
    }

    @Override
    public final void onVerificationStarted() {
        Assert.assertTrue(this.state == PurchaseState.PURCHASING);
        this.state = PurchaseState.VERIFYING;
    }
}
