package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telteno.billing.v3.SkuDetails;
import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import java.util.ArrayList;
import java.util.List;

import app.scan.PurchaseFragment;
import app.scan.UpdateScheduler;

/**
 * Shows the in-app purchase flow of {@link PurchaseFragment}: a progress dialog while the products
 * are queried, the choice between several products, the errors, and the end of the flow on the
 * current page. It decides nothing about the licence: after a purchase the subscription is fetched
 * from the update server like after any other change.
 *
 * <p>PurchaseFragment creates it from its class, so it needs a public constructor without
 * arguments.</p>
 */
public class BillingUIObserver implements PurchaseFragment.Observer {

    /** The progress dialog of the flow; MainActivity closes it when it tears billing down. */
    static final String PROGRESS_DIALOG_TAG = "iab_dialog_purchase";
    private static final String ERROR_DIALOG_TAG = "iab_dialog_error";
    private static final String SKU_PICKER_TAG = "iab_dialog_sku";

    /** AppDialog progress codes: "please wait" and "working". */
    private static final int PROGRESS_PLEASE_WAIT = 1;
    private static final int PROGRESS_WORKING = 4;
    /** AppDialog error code of the generic error. */
    private static final int ERROR_GENERIC = 101;

    public BillingUIObserver() {
    }

    /**
     * The flow ended while the screen was paused: 1 a purchase went through, 4 the user cancelled,
     * anything else failed.
     */
    @Override
    public void onErrorCode(int errorCode) {
        switch (errorCode) {
            case 1:
                fetchSubscription();
                break;
            case 4:
                break;
            default: {
                final Context context = MobileSecurityApplication.getAppContext();
                Toast.makeText(context, context.getString(com.telteno.ms.frontier.sa2.R.string.common_onboard_genericerror2,
                        context.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    /**
     * The purchase fragment came back from saved state while the product choice was open. The old
     * product list is gone, so a restored choice dialog is closed; the flow starts over.
     */
    @Override
    public void onProgressStart(FragmentManager fragmentManager) {
        final Fragment picker = fragmentManager.findFragmentByTag(SKU_PICKER_TAG);
        if (picker instanceof DialogFragment && !fragmentManager.isStateSaved()) {
            ((DialogFragment) picker).dismiss();
        }
    }

    /**
     * No purchase step is running any more: the progress dialog closes and the current page
     * unlocks its controls.
     */
    @Override
    public void onPurchaseIdle(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        AppDialog.dismissDialog(PROGRESS_DIALOG_TAG, activity);
        if (activity instanceof MainActivity) {
            final PageNavigator navigator = ((MainActivity) activity).pageNavigator;
            if (navigator != null && navigator.currentFragment instanceof BaseFeatureView) {
                ((BaseFeatureView) navigator.currentFragment).onPurchaseFlowEnded();
            }
        }
    }

    /**
     * A product was chosen; the store's own purchase screen follows, so nothing is shown here.
     */
    @Override
    public void onSkuSelected(String sku) {
    }

    /**
     * Dialog 0 is the progress while the products are queried and 4 the progress of a verification
     * that ran while the screen was paused; 7 means the user cancelled the purchase. Every other
     * id is a failure and shows the generic error.
     */
    @Override
    public void showErrorDialog(int dialogId, FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        switch (dialogId) {
            case 0:
                AppDialog.showProgressDialog(PROGRESS_PLEASE_WAIT, PROGRESS_DIALOG_TAG, activity, null);
                break;
            case 4:
                AppDialog.dismissDialog(PROGRESS_DIALOG_TAG, activity);
                AppDialog.showProgressDialog(PROGRESS_WORKING, PROGRESS_DIALOG_TAG, activity, null);
                break;
            case 7:
                AppDialog.dismissDialog(PROGRESS_DIALOG_TAG, activity);
                break;
            default:
                // AppDialog shows one dialog at a time, so the progress goes first.
                AppDialog.dismissDialog(PROGRESS_DIALOG_TAG, activity);
                AppDialog.showErrorDialog(ERROR_GENERIC, null, ERROR_DIALOG_TAG, activity, null);
                break;
        }
    }

    /**
     * The flow is through. Without a token the store offered nothing to buy in the app, so the
     * purchase page of the web store opens; with a token the purchase was made and the new
     * subscription is fetched from the update server.
     */
    @Override
    public void showPurchasePrompt(FragmentActivity activity, String token) {
        if (activity != null) {
            AppDialog.dismissDialog(PROGRESS_DIALOG_TAG, activity);
        }
        if (token == null) {
            if (activity != null) {
                PackageUtility.openPurchasePage(activity);
            }
        } else {
            fetchSubscription();
        }
    }

    /**
     * Lets the user choose between several products. The choice is handed to the purchase
     * fragment under purchaseFragmentTag, which waits for it.
     */
    @Override
    public void showSkuPicker(FragmentManager fragmentManager, List<SkuDetails> skus, String purchaseFragmentTag) {
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(SKU_PICKER_TAG) != null) {
            return;
        }
        final ArrayList<String> ids = new ArrayList<>(skus.size());
        final ArrayList<String> types = new ArrayList<>(skus.size());
        for (SkuDetails sku : skus) {
            ids.add(sku.sku);
            types.add(sku.type);
        }
        final Bundle args = new Bundle();
        args.putStringArrayList(SkuPickerDialog.ARG_SKUS, ids);
        args.putStringArrayList(SkuPickerDialog.ARG_TYPES, types);
        args.putString(SkuPickerDialog.ARG_PURCHASE_FRAGMENT_TAG, purchaseFragmentTag);
        final SkuPickerDialog picker = new SkuPickerDialog();
        picker.setArguments(args);
        picker.show(fragmentManager, SKU_PICKER_TAG);
    }

    private static void fetchSubscription() {
        UpdateScheduler.getInstance().schedule(0L);
    }

    /**
     * The choice between the products of the store. A pick starts the purchase of that product
     * in the waiting purchase fragment; cancelling ends the flow.
     */
    public static class SkuPickerDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_SKUS = "skus";
        static final String ARG_TYPES = "types";
        static final String ARG_PURCHASE_FRAGMENT_TAG = "purchase_fragment_tag";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ArrayList<String> skus = requireArguments().getStringArrayList(ARG_SKUS);
            final CharSequence[] items = skus.toArray(new CharSequence[0]);
            return new AlertDialog.Builder(requireActivity())
                    .setItems(items, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final PurchaseFragment purchase = findPurchaseFragment();
            if (purchase == null || purchase.helper == null
                    || purchase.state != PurchaseFragment.PurchaseState.WAIT_USER_PRODUCT_PROMPT) {
                return;
            }
            if (which >= 0) {
                final String sku = requireArguments().getStringArrayList(ARG_SKUS).get(which);
                final String type = requireArguments().getStringArrayList(ARG_TYPES).get(which);
                purchase.state = PurchaseFragment.PurchaseState.PURCHASING;
                purchase.observer.onSkuSelected(sku);
                purchase.helper.startPurchase(requireActivity(), sku, type, purchase.developerPayload);
            } else {
                endFlow(purchase);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            final PurchaseFragment purchase = findPurchaseFragment();
            if (purchase != null && purchase.state == PurchaseFragment.PurchaseState.WAIT_USER_PRODUCT_PROMPT) {
                endFlow(purchase);
            }
        }

        private void endFlow(PurchaseFragment purchase) {
            purchase.state = PurchaseFragment.PurchaseState.IDLE;
            purchase.observer.onPurchaseIdle(getActivity());
        }

        private PurchaseFragment findPurchaseFragment() {
            if (!isAdded()) {
                return null;
            }
            final Fragment fragment = getParentFragmentManager()
                    .findFragmentByTag(requireArguments().getString(ARG_PURCHASE_FRAGMENT_TAG));
            return fragment instanceof PurchaseFragment ? (PurchaseFragment) fragment : null;
        }
    }
}
