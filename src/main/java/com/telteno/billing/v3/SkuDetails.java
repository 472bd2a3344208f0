package com.telteno.billing.v3;

/**
 * A product offered through in-app billing: its product id and its item type ("inapp" or
 * "subs").
 */
public class SkuDetails {
    /** The product id. */
    public String sku;

    /** The item type, "inapp" or "subs". */
    public String type;
}
