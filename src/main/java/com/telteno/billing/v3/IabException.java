/*
 * Billing failure that wraps its response code and message in a BillingResult, so callers read
 * result instead of parsing the message.
 */
package com.telteno.billing.v3;

import app.scan.BillingResult;

/**
 * A failed step of the billing flow or of a purchase-server request, carrying its result
 * (response code and message).
 */
public class IabException extends Exception {
    public final BillingResult result;

    public IabException(int response, String message) {
        super(message);
        this.result = new BillingResult(response, message);
    }
}
