/*
 * Drives the purchase screens' billing steps. Every step either answers on the spot or does its
 * work on a worker thread. Either way, the answer is handed to the main-thread Handler, so the
 * Listener always runs on the main thread after the call has returned. startSetup copies the
 * static store into service. Every step after it checks service, and with no service it falls back
 * to response 3. queryInventory and verifySignature are the only steps that reach the
 * PurchaseServer. Consumption and purchase never do, so with no store nothing is consumed or
 * bought.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.telteno.billing.v3.IabException;
import com.telteno.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing for the purchase screens. Google Play Billing is not part of this build, so no
 * billing service is bound unless a {@link #store} is given (only tests give one): without it
 * every query, purchase and consumption answers "billing unavailable" (response 3) and nothing
 * counts as purchased. The products on offer come from the purchase server, and a purchase
 * signature is only ever accepted by it. Results reach the {@link Listener} on the main thread.
 */
public final class BillingHelper {
    /** Play Billing response: billing is not available on this device. */
    public static final int BILLING_UNAVAILABLE = 3;

    /** Request code of the purchase screen, as the main screen passes it back. */
    public static final int PURCHASE_REQUEST_CODE = 12345;

    private static final String TAG = "BillingHelper";
    private static final String UNAVAILABLE_MESSAGE = "Billing service unavailable on device.";

    /** Hears the steps of a purchase flow. */
    public interface Listener {
        void onSetupFinished(String developerPayload);

        void onProductIdsQueried(BillingResult result, List<String> skuList);

        void onSkuDetailsQueried(BillingResult result, Inventory inventory);

        void onPurchaseFinished(BillingResult result, PayloadUtils purchase);

        void onConsumeFinished(PayloadUtils purchase, BillingResult result);

        void onVerificationStarted();
    }

    /** The device's store: the details of products and the purchases the user owns. */
    public interface Store extends IInterface {
        List<SkuDetails> details(List<String> skus);

        List<PayloadUtils> purchases();
    }

    /** The store that setup binds; none here, where Play Billing is not part of the build. */
    public static Store store;

    /** Hears whether a purchase signature was accepted. */
    public interface VerifyCallback {
        void onVerified(boolean valid);
    }

    /** Looks up the details of the given products; it can run only while a service is bound. */
    public final class SkuQuery {
        private final List<String> skus;

        public SkuQuery(List<String> skus) {
            // The list is copied, so later changes by the caller do not alter this query. A null
            // list queries no products.
            this.skus = skus == null ? Collections.<String>emptyList() : new ArrayList<>(skus);
        }

        public void start() {
            log("SKU query for " + skus.size() + " products");
            // With no billing service there are no product details and no owned purchases.
            final Inventory inventory = service == null ? null : new Inventory();
            if (inventory != null) {
                // The store is called on the calling thread, before anything is posted. A product
                // or purchase that appears twice keeps its last entry, because both maps are keyed
                // by sku.
                for (SkuDetails details : ((Store) service).details(skus)) {
                    inventory.skuDetailsMap.put(details.sku, details);
                }
                for (PayloadUtils purchase : ((Store) service).purchases()) {
                    inventory.purchaseMap.put(purchase.sku, purchase);
                }
            }
            // The result is posted rather than delivered directly, so the listener hears it on the
            // main thread even when start() already runs there.
            post(new java.lang.Runnable() {
                @Override
                public void run() {
                    // A null inventory is answered with response 3, and a filled one with 0 "OK".
                    listener.onSkuDetailsQueried(inventory == null ? unavailable() : new BillingResult(0, "OK"), inventory);
                }
            });
        }
    }

    public final Context context;
    public boolean logging;
    public boolean subscriptionsEnabled;
    /** Set by the screens from the service state before products are queried. */
    public boolean setupAllowed;
    /** The bound billing service: the {@link #store}, null without one. */
    public IInterface service;
    public ServiceConnection serviceConnection;
    public boolean serviceBound;
    public SkuQuery skuQuery;

    private final Listener listener;
    private final PurchaseServer server;
    /**
     * Bound to the main looper, so every post() runs its task on the main thread whichever thread
     * calls it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, Listener listener, PurchaseServer server) {
        this.context = context;
        this.listener = listener;
        this.server = server;
    }

    /**
     * Ends setup, binding the {@link #store} if there is one ({@link #service} stays null
     * otherwise); the listener then hears that setup finished with the developer payload it was
     * given.
     */
    public void startSetup(final String developerPayload) {
        // Reads the static store on every call, so setup binds whatever store is set at that
        // moment, and a later call can replace the binding.
        service = store;
        serviceBound = service != null;
        log(serviceBound ? "Setup: store bound" : "Setup: billing service not available");
        post(new java.lang.Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(developerPayload);
            }
        });
    }

    /**
     * Queries the products on offer from the purchase server; without a billing service it
     * answers "billing unavailable" with no products.
     */
    public void queryInventory() {
        // Both a bound service and a server are needed; either one missing gives response 3 with
        // an empty product list.
        if (service == null || server == null) {
            post(new java.lang.Runnable() {
                @Override
                public void run() {
                    listener.onProductIdsQueried(unavailable(), Collections.<String>emptyList());
                }
            });
            return;
        }
        // The server call runs on its own named thread so that the main thread never waits on the
        // network.
        new Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                BillingResult result = new BillingResult(0, "OK");
                // Stays empty if the server throws, so the listener then gets the exception's
                // result with no products.
                List<String> ids = Collections.emptyList();
                try {
                    ids = server.getProductIds();
                } catch (IabException e) {
                    result = e.result;
                }
                // Final copies are needed because the anonymous Runnable can only capture
                // effectively final locals.
                final BillingResult answer = result;
                final List<String> products = ids;
                post(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        listener.onProductIdsQueried(answer, products);
                    }
                });
            }
        }, "BillingProducts").start();
    }

    /**
     * Asks the purchase server whether the signed purchase data is genuine. Missing data or
     * signature is refused without asking. The answer reaches the callback on the main thread.
     */
    public void verifySignature(final String purchaseData, final String signature, final String developerPayload,
                                final VerifyCallback callback) {
        // TextUtils.isEmpty is true for both null and "", so either missing value gives false
        // without starting a thread.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || server == null) {
            post(new java.lang.Runnable() {
                @Override
                public void run() {
                    callback.onVerified(false);
                }
            });
            return;
        }
        new Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                boolean verified;
                try {
                    verified = server.verifyPurchase(purchaseData, signature, developerPayload);
                } catch (RuntimeException e) {
                    verified = false;
                }
                final boolean result = verified;
                post(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        callback.onVerified(result);
                    }
                });
            }
        }, "BillingVerify").start();
    }

    /** Consumes owned purchases; each one answers "billing unavailable". */
    public void consume(final List<PayloadUtils> purchases) {
        // The list is copied before posting, so changes the caller makes afterwards do not affect
        // the callbacks.
        final List<PayloadUtils> items = purchases == null ? Collections.<PayloadUtils>emptyList()
                : new ArrayList<>(purchases);
        post(new java.lang.Runnable() {
            @Override
            public void run() {
                for (PayloadUtils purchase : items) {
                    // One callback per purchase, in list order. An empty or null list produces no
                    // callback at all.
                    listener.onConsumeFinished(purchase, unavailable());
                }
            }
        });
    }

    /** Starts a purchase; it cannot start without billing, so it ends unpurchased at once. */
    public void startPurchase(Activity activity, String sku, String itemType, String developerPayload) {
        log("Purchase of " + sku + " (" + itemType + ") refused: billing unavailable");
        post(new java.lang.Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(unavailable(), null);
            }
        });
    }

    /**
     * Takes the result of the purchase screen. Only {@link #PURCHASE_REQUEST_CODE} is handled. As
     * no purchase screen can have been started, any result ends the purchase unpurchased: -1005
     * when the user cancelled, -1003 (verification failed) otherwise.
     *
     * @return true if the result belonged to this helper
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        // Activity.RESULT_CANCELED (0) maps to -1005. Any other code, such as RESULT_OK (-1), maps
        // to -1003.
        final BillingResult result = resultCode == Activity.RESULT_CANCELED
                ? new BillingResult(-1005, "User cancelled.")
                : new BillingResult(-1003, "Purchase could not be verified: billing unavailable.");
        // Called directly, not posted, so the listener hears it on the caller's thread before this
        // method returns true.
        listener.onPurchaseFinished(result, null);
        return true;
    }

    private static BillingResult unavailable() {
        return new BillingResult(BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
    }

    private void post(java.lang.Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void log(String message) {
        // logging starts false, so nothing is logged unless a screen turns it on.
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
