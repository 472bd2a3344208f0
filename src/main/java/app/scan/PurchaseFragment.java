/*
 * Runs an interactive purchase inside a retained fragment and reports progress, pickers, prompts
 * and errors through an Observer class that is created by reflection from the fragment arguments.
 * onActivityCreated builds a BillingHelper and starts setup. A non-null payload from setup
 * triggers queryProducts, and the helper's callbacks then move state through the product-id and
 * SKU queries, verification of an owned subscription, a purchase or a consume, and back to IDLE.
 * Callbacks can arrive while the fragment is paused, so the resumed flag chooses between calling
 * the Observer at once and setting resultPending or verifyPending, which onResume replays.
 */
package app.scan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telteno.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class PurchaseFragment extends Fragment implements BillingHelper.Listener {
    /**
     * Bundle key for the state ordinal, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private final String stateKey = "state";
    public BillingHelper helper;
    private boolean logging;
    public Observer observer;
    public PurchaseState state;
    /**
     * Set when verification starts and cleared when a purchase or consume finishes; if it is still
     * set at onResume, error dialog 4 is shown.
     */
    private boolean verifyPending;
    /**
     * Records that a result arrived while the fragment was paused; onResume turns it into a single
     * onPurchaseIdle call.
     */
    private boolean resultPending = false;
    /**
     * True between onResume and onPause; in most callbacks it decides whether the Observer is
     * called now or the result is deferred.
     */
    private boolean resumed = false;
    public String developerPayload = null;

    public enum PurchaseState {
        IDLE,
        QUERY_PRODUCT_IDS,
        QUERY_SKUS,
        WAIT_USER_PRODUCT_PROMPT,
        PURCHASING,
        VERIFYING,
        CONSUMING
    }

    public interface Observer {
        void onErrorCode(int errorCode);

        void onProgressStart(FragmentManager hostActivity);

        void onPurchaseIdle(FragmentActivity fragmentActivity);

        void onSkuSelected(String sku);

        void showErrorDialog(int dialogId, FragmentActivity fragmentActivity);

        void showPurchasePrompt(FragmentActivity fragmentActivity, String token);

        void showSkuPicker(FragmentManager hostActivity, List<SkuDetails> skus, String tag);
    }

    /**
     * Packs fixed settings together with the caller's values into the arguments: type 2, no
     * payload, no token, subscriptions off and logging on. The observer class needs a no-argument
     * constructor this fragment can reach, because it is created with newInstance.
     */
    public static final PurchaseFragment newInstance(String url, String appid, Class<? extends Observer> observerClass, String uuid) {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("type", 2);
        args.putString("appid", appid);
        args.putString("payload", null);
        args.putSerializable("observer", observerClass);
        args.putString("oneidtoken", null);
        args.putBoolean("enablesubscriptions", false);
        args.putString("uuid", uuid);
        args.putBoolean("enablellog", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps helper, state and the pending flags across configuration
        // changes, but onActivityCreated still builds a new helper each time it runs.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.logging = getArguments().getBoolean("enablellog");
        Class<? extends Observer> observerClass = (Class) getArguments().getSerializable("observer");
        try {
            // Any failure to create the observer, such as a missing no-argument constructor, is
            // rethrown unchecked and stops the fragment from being created.
            this.observer = observerClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.developerPayload = getArguments().getString("payload");
        String url = getArguments().getString("url");
        int type = getArguments().getInt("type");
        String appid = getArguments().getString("appid");
        String oneidtoken = getArguments().getString("oneidtoken");
        boolean subscriptionsEnabled = getArguments().getBoolean("enablesubscriptions");
        PurchaseServer billingServer = PurchaseServer.create(url, type, appid, oneidtoken, getArguments().getString("uuid"));
        billingServer.enabled = this.logging;
        // The restored state only chooses which Observer call to replay: WAIT_USER_PRODUCT_PROMPT
        // brings back progress, and every other value reports idle. The enum is looked up by
        // ordinal, so reordering its constants changes what old bundles restore to.
        if (savedInstanceState != null) {
            PurchaseState restoredState = PurchaseState.values()[savedInstanceState.getInt(this.stateKey)];
            switch (restoredState) {
                case IDLE:
                case QUERY_PRODUCT_IDS:
                case QUERY_SKUS:
                case PURCHASING:
                case VERIFYING:
                case CONSUMING:
                    this.observer.onPurchaseIdle(getActivity());
                    break;
                case WAIT_USER_PRODUCT_PROMPT:
                    this.observer.onProgressStart(getParentFragmentManager());
                    break;
            }
        }
        // The flow itself always restarts at IDLE, whatever state was saved.
        this.state = PurchaseState.IDLE;
        this.helper = new BillingHelper(getActivity(), this, billingServer);
        this.helper.logging = this.logging;
        this.helper.subscriptionsEnabled = subscriptionsEnabled;
        // The payload is handed to setup, and onSetupFinished queries products only when setup
        // reports a non-null payload back.
        this.helper.startSetup(this.developerPayload);
    }

    public final void queryProducts(String payload) {
        // A call is dropped, not queued, while there is no helper yet or another flow is still in
        // progress.
        if (this.helper == null || this.state != PurchaseState.IDLE) {
            return;
        }
        this.developerPayload = payload;
        this.state = PurchaseState.QUERY_PRODUCT_IDS;
        // Dialog id 0 is raised at the start of every query, whether or not the fragment is
        // resumed.
        this.observer.showErrorDialog(0, getActivity());
        this.helper.queryInventory();
    }

    @Override
    public final void onSetupFinished(String developerPayload) {
        if (developerPayload != null) {
            queryProducts(developerPayload);
        }
    }

    @Override
    public final void onProductIdsQueried(BillingResult result, List<String> skuList) {
        if (this.helper != null) {
            Assert.assertTrue(this.state == PurchaseState.QUERY_PRODUCT_IDS);
            // Any non-zero response code counts as a failure; code 0 makes the ternary false and
            // skips this branch.
            if (true == (result.responseCode == 0 ? false : true)) {
                this.state = PurchaseState.IDLE;
                if (this.resumed) {
                    this.observer.onPurchaseIdle(getActivity());
                    this.observer.showErrorDialog(1, getActivity());
                    return;
                } else {
                    this.resultPending = true;
                    return;
                }
            }
            // An empty product list ends the flow at once with a null-token prompt, and resumed is
            // not checked first.
            if (skuList.isEmpty()) {
                this.state = PurchaseState.IDLE;
                this.observer.showPurchasePrompt(getActivity(), null);
                return;
            }
            this.state = PurchaseState.QUERY_SKUS;
            this.helper.skuQuery = this.helper.new SkuQuery(skuList);
            // The query is started only when the helper holds a service; otherwise it stays stored
            // on the helper.
            if (this.helper.service != null) {
                this.helper.skuQuery.start();
            }
        }
    }

    @Override
    public final void onSkuDetailsQueried(BillingResult result, Inventory skuDetails) {
        // A callback that arrives after the flow has already returned to IDLE is ignored instead
        // of tripping the assertion.
        if (this.helper != null && this.state != PurchaseState.IDLE) {
            Assert.assertTrue(this.state == PurchaseState.QUERY_SKUS);
            if (true == (result.responseCode != 0)) {
                if (this.resumed) {
                    this.observer.onPurchaseIdle(getActivity());
                    // Maps query errors to dialogs: -1003 to 3, -1011 to 5, anything else to 1.
                    switch (result.responseCode) {
                        case -1003:
                            this.observer.showErrorDialog(3, getActivity());
                            break;
                        case -1011:
                            this.observer.showErrorDialog(5, getActivity());
                            break;
                        default:
                            this.observer.showErrorDialog(1, getActivity());
                            break;
                    }
                    this.state = PurchaseState.IDLE;
                    return;
                }
                this.resultPending = true;
                this.state = PurchaseState.IDLE;
                return;
            }
            List<PayloadUtils> purchaseList = new ArrayList<>();
            // Walks the owned purchases in map order. The first "subs" item goes to verification
            // and the method returns, so non-subs items collected before it are not consumed. For
            // example, values [inapp A, subs B] add A, then verify B and leave A untouched. When
            // there is no subscription, every owned item is consumed in one batch.
            Iterator<PayloadUtils> it = new ArrayList(skuDetails.purchaseMap.values()).iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                PayloadUtils purchase = it.next();
                if (purchase.itemType.equals("subs")) {
                    String dPayloadEnc = PayloadUtils.encode(this.developerPayload);
                    Object[] payloads = {PayloadUtils.encode(purchase.developerPayload), dPayloadEnc};
                    this.state = PurchaseState.PURCHASING;
                    // onVerificationStarted moves PURCHASING to VERIFYING and sets verifyPending;
                    // the check is made against the encoded developer payload.
                    onVerificationStarted();
                    this.helper.verifySignature(purchase.purchaseData, purchase.signature, dPayloadEnc, new BillingHelper.VerifyCallback() {
                        @Override
                        public final void onVerified(boolean valid) {
                            if (valid) {
                                PurchaseFragment.this.onPurchaseFinished(new BillingResult(0, "Success"), purchase);
                            } else {
                                PurchaseFragment.this.onPurchaseFinished(new BillingResult(-1003, "Signature verification failed for sku " + purchase.sku), purchase);
                            }
                        }
                    });
                    return;
                }
                purchaseList.add(purchase);
            }
            if (purchaseList.size() > 0) {
                this.state = PurchaseState.CONSUMING;
                this.helper.consume(purchaseList);
                return;
            }
            // With no owned purchases: zero SKUs shows dialog 2, one SKU starts its purchase
            // directly, and several SKUs open the picker under this fragment's tag and wait in
            // WAIT_USER_PRODUCT_PROMPT.
            if (this.resumed) {
                this.observer.onPurchaseIdle(getActivity());
                List<SkuDetails> details = new ArrayList<>(skuDetails.skuDetailsMap.values());
                if (details.size() == 0) {
                    this.observer.showErrorDialog(2, getActivity());
                    this.state = PurchaseState.IDLE;
                    return;
                }
                if (details.size() == 1) {
                    this.state = PurchaseState.PURCHASING;
                    this.observer.onSkuSelected(details.get(0).sku);
                    this.helper.startPurchase(getActivity(), details.get(0).sku, details.get(0).type, this.developerPayload);
                    return;
                } else {
                    this.state = PurchaseState.WAIT_USER_PRODUCT_PROMPT;
                    this.observer.showSkuPicker(getParentFragmentManager(), new ArrayList(skuDetails.skuDetailsMap.values()), getTag());
                    return;
                }
            }
            // If the fragment is paused and nothing is owned, the SKU list is dropped and onResume
            // only reports idle, so the user must query again.
            this.resultPending = true;
            this.state = PurchaseState.IDLE;
        }
    }

    @Override
    public final void onPurchaseFinished(BillingResult result, PayloadUtils purchase) {
        if (this.helper != null) {
            Assert.assertTrue(this.state == PurchaseState.PURCHASING || this.state == PurchaseState.VERIFYING);
            // On success the flow moves to consuming. Subscriptions are never consumed; they are
            // finished directly with a code-0 result made here.
            if (true == (result.responseCode == 0)) {
                this.state = PurchaseState.CONSUMING;
                if (purchase != null && purchase.itemType.equals("subs")) {
                    onConsumeFinished(purchase, new BillingResult(0, "Don't consume 'subs' item."));
                    return;
                } else {
                    List<PayloadUtils> purchaseList = new ArrayList<>();
                    purchaseList.add(purchase);
                    this.helper.consume(purchaseList);
                    return;
                }
            }
            // The idle notice fires only for failures during verification; a failed purchase that
            // was still in PURCHASING skips it.
            if (this.state == PurchaseState.VERIFYING) {
                if (this.resumed) {
                    this.observer.onPurchaseIdle(getActivity());
                } else {
                    this.resultPending = true;
                }
            }
            // Maps errors to a dialog when resumed or a code when paused: -1005 gives 7 or 4,
            // -1003 gives 3 or 3, and anything else gives 1 or 2.
            switch (result.responseCode) {
                case -1005:
                    if (this.resumed) {
                        this.observer.showErrorDialog(7, getActivity());
                    } else {
                        this.observer.onErrorCode(4);
                    }
                    break;
                case -1003:
                    if (this.resumed) {
                        this.observer.showErrorDialog(3, getActivity());
                    } else {
                        this.observer.onErrorCode(3);
                    }
                    break;
                default:
                    if (this.resumed) {
                        this.observer.showErrorDialog(1, getActivity());
                    } else {
                        this.observer.onErrorCode(2);
                    }
                    break;
            }
            this.verifyPending = false;
            this.state = PurchaseState.IDLE;
        }
    }

    @Override
    public final void onConsumeFinished(PayloadUtils purchase, BillingResult result) {
        if (this.helper != null) {
            // Clearing verifyPending here stops onResume from showing the interrupted-verification
            // dialog for a flow that has completed.
            Assert.assertTrue(this.state == PurchaseState.CONSUMING);
            this.verifyPending = false;
            this.state = PurchaseState.IDLE;
            if (this.resumed) {
                this.observer.onPurchaseIdle(getActivity());
            } else {
                this.resultPending = true;
            }
            // On success a resumed fragment shows the prompt with the purchase token, while a
            // paused one gets code 1 instead and the token is not kept.
            if (true == (result.responseCode == 0)) {
                if (this.resumed) {
                    this.observer.showPurchasePrompt(getActivity(), purchase.token);
                    return;
                } else {
                    this.observer.onErrorCode(1);
                    return;
                }
            }
            if (this.resumed) {
                this.observer.showErrorDialog(1, getActivity());
            } else {
                this.observer.onErrorCode(2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        // The deferred verification notice is replayed before the deferred idle call.
        if (this.verifyPending) {
            this.verifyPending = false;
            this.observer.showErrorDialog(4, getActivity());
        }
        if (this.resultPending) {
            this.resultPending = false;
            this.observer.onPurchaseIdle(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume, callbacks take their paused branches.
        this.resumed = false;
    }

    @Override
    public final void onVerificationStarted() {
        if (this.helper != null) {
            Assert.assertTrue(this.state == PurchaseState.PURCHASING);
            this.state = PurchaseState.VERIFYING;
            this.verifyPending = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Only the ordinal of state is saved; the helper, the payload and the pending flags are
        // not written to the bundle.
        out.putInt(this.stateKey, this.state.ordinal());
    }

}
