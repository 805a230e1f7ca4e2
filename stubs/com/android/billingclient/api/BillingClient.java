// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x, not on Maven Central): the app-store
// billing service with the calls io.utk.billing.BillingViewModel makes. There is no store here: it connects at once,
// owns nothing (every query answers "not purchased") and cannot sell (a purchase flow answers BILLING_UNAVAILABLE).
// Only a test's own call to setOwnedSkusForTests makes a product owned (setPendingSkusForTests: bought, not yet paid).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    private static volatile List<String> ownedSkus = Collections.emptyList();
    private static volatile List<String> pendingSkus = Collections.emptyList();

    /**
     * For tests only: the products that every client answers as purchased from now on.
     */
    public static void setOwnedSkusForTests(String... skus) {
        ownedSkus = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(skus)));
    }

    /**
     * For tests only: the products that every client answers as bought but not yet paid (pending) from now on.
     */
    public static void setPendingSkusForTests(String... skus) {
        pendingSkus = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(skus)));
    }

    /**
     * The context is ignored in this stub; the real builder keeps it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, so build() succeeds without it, unlike the real 2.x library,
         * whose build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new LocalBillingClient(listener);
        }
    }

    private static final class LocalBillingClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private boolean ready;

        LocalBillingClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // The stub connects at once and reports OK on the caller's thread before returning,
            // while the real client binds to the Play Store service and answers later.
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!ready) {
                return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.ERROR, "not connected"), null);
            }
            List<Purchase> purchases = new ArrayList<>();
            if (SkuType.INAPP.equals(skuType)) {
                for (String sku : ownedSkus) {
                    purchases.add(new Purchase(sku, Purchase.PurchaseState.PURCHASED));
                }
                for (String sku : pendingSkus) {
                    purchases.add(new Purchase(sku, Purchase.PurchaseState.PENDING));
                }
            }
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // The stub never opens a purchase screen: every flow fails with BILLING_UNAVAILABLE,
            // given both to the listener and as the return value, where the real client shows the
            // store's purchase dialog.
            BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no store on this device");
            listener.onPurchasesUpdated(result, null);
            return result;
        }
    }
}
