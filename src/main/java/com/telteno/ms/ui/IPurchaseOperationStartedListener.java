package com.telteno.ms.ui;

// callback used when an IAB purchase operation is started
interface IPurchaseOperationStartedListener {
    /**
     * Called when a purchase operation begins.
     */
    void onPurchaseOperationStarted();
}
