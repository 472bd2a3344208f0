/*
 * Groups in-app-billing helpers: a cached lookup of the purchase fragment, a builder for the
 * license key JSON, and the interface a billing wrapper implements.
 */
package com.telteno.ms.ui;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import androidx.fragment.app.FragmentManager;
import app.scan.PurchaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of IAB related classes and functions
 */
public class IabActivityHelper {

    PurchaseFragment helperFragment;

    /**
     * Looks up PurchaseFragment by its simple class name as tag only while none is cached; once
     * found, the same fragment is reused on later calls.
     */
    final boolean hasHelperFragment(final FragmentManager activity) {
        if (helperFragment == null) {
            helperFragment = (PurchaseFragment) activity.findFragmentByTag(PurchaseFragment.class.getSimpleName());
        }

        return helperFragment != null;
    }

    /**
     * Returns the key wrapped as a license_key JSON object, or the bare key if building the JSON
     * throws.
     */
    static String buildLicenseJson(Context activity) {
        final String licenseKey = FsmsUpdateInformation.getInstance(activity).getKey();
        String jsonLicense = licenseKey;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("license_key", licenseKey);

            final int indentSpaces = 4;
            jsonObject.toString(indentSpaces);

            jsonLicense = jsonObject.toString();
        } catch (JSONException ignoreError) {
        }

        return jsonLicense;
    }

    interface IIabWrapper {
        void setPurchaseListener(IPurchaseOperationStartedListener listener);

        void startSetup();
        void disposeHelper();
    }
}
