// Stand-in (not the real service): the device's app store for in-app billing, which tests hand to BillingHelper.
package local;

import android.os.IBinder;

import app.scan.BillingHelper;
import app.scan.PayloadUtils;

import com.telteno.billing.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the store's billing service. It owns nothing until a test's own call to
 * {@link #own} records a purchase; every product asked about is offered as a subscription.
 */
public final class PlayStore implements BillingHelper.Store {
    private final List<PayloadUtils> purchases = new CopyOnWriteArrayList<>();

    /** Records that the user owns a purchase of the product. */
    public PayloadUtils own(String itemType, String sku, String token, String receipt, String signature) {
        PayloadUtils purchase = new PayloadUtils();
        purchase.itemType = itemType;
        purchase.sku = sku;
        purchase.token = token;
        purchase.purchaseData = receipt;
        purchase.signature = signature;
        purchases.add(purchase);
        return purchase;
    }

    @Override
    public List<SkuDetails> details(List<String> skus) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            // Every id asked about gets an entry of type subs with only its id set. The store
            // leaves out products it does not sell and fills in the price and title.
            SkuDetails product = new SkuDetails();
            product.sku = sku;
            product.type = "subs";
            details.add(product);
        }
        return details;
    }

    @Override
    public List<PayloadUtils> purchases() {
        return new ArrayList<>(purchases);
    }

    @Override
    public IBinder asBinder() {
        // This stub gives null here, whereas the store's billing service hands back its binder.
        return null;
    }
}
