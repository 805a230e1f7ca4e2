/*
 * Keeps one boolean, adsRemoved, in step with the purchases reported by the billing library and
 * exposes it as LiveData. The connection starts when the view model is built.
 * onBillingSetupFinished then queries owned purchases, and later purchase results arrive in
 * onPurchasesUpdated; both paths feed update. Callers get the instance through get, scoped to the
 * activity. They should observe isAdsRemoved rather than read it once, because it starts false and
 * changes only after the store answers.
 */
package io.utk.billing

import android.app.Activity
import android.app.Application

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import io.utk.util.LogUtils

/**
 * The one in-app product, "remove ads", through the app store's billing service: whether it is
 * owned, and its purchase flow. Shared by the activity and its fragments.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application),
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Starts false; observers see true only after a query or a purchase reports the product as
     * purchased.
     */
    private val adsRemoved = MutableLiveData(false)

    /**
     * setListener(this) sends every purchase result, including ones from
     * launchBillingFlowToRemoveAds, to onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        // The listener is this object, so a successful connection continues in
        // onBillingSetupFinished.
        billingClient.startConnection(this)
    }

    fun isAdsRemoved(): LiveData<Boolean> = adsRemoved

    fun queryPurchases() {
        // When the client is not connected, this only reconnects. The query then runs from
        // onBillingSetupFinished, so the result arrives later instead of being lost.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return
        }
        // Returns at once with the in-app items the store reports as owned; a code other than OK
        // leaves adsRemoved unchanged.
        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list counts as no purchases, which can turn adsRemoved back to false.
            update(result.purchasesList.orEmpty())
        }
    }

    fun launchBillingFlowToRemoveAds(activity: Activity) {
        val params = BillingFlowParams.newBuilder()
            .setSku(SKU_REMOVE_ADS)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        // The outcome is not returned here; it comes back through onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Cancelled or failed flows, and an OK result with a null list, are only logged and leave
        // the state as it was.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            update(purchases)
        } else {
            LogUtils.log(BillingViewModel::class.java, "Purchase not completed: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    override fun onCleared() {
        // Ends the connection started in init once the activity's view model store is cleared.
        billingClient.endConnection()
    }

    private fun update(purchases: List<Purchase>) {
        // Only a remove_ads item in state PURCHASED counts; a pending one still gives false until
        // a later update.
        val removed = purchases.any { it.sku == SKU_REMOVE_ADS && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Comparing with the current value skips posts that would not change anything; postValue
        // may be called from any thread, including the billing callback's.
        if (adsRemoved.value != removed) {
            adsRemoved.postValue(removed)
        }
    }

    companion object {
        /**
         * The same product id launches the flow and identifies the purchase in update.
         */
        const val SKU_REMOVE_ADS = "remove_ads"

        /** The activity's instance, the same for the activity and each of its fragments. */
        @JvmStatic
        fun get(activity: FragmentActivity): BillingViewModel =
            ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application))
                .get(BillingViewModel::class.java)
    }
}
