/*
 * Holds two mutable maps that the SKU query fills: product details and owned purchases, both keyed
 * by product id.
 */
package app.scan;

import com.telteno.billing.v3.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * What a SKU query found: the details of each product on offer and the purchases the user owns,
 * both keyed by product id.
 */
public final class Inventory {
    public final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    public final Map<String, PayloadUtils> purchaseMap = new HashMap<>();
}
