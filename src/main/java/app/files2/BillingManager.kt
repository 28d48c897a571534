/*
 * Wraps a Play Billing client that, once connected, loads details for six donation SKUs and one
 * full-version SKU and records which of them the user owns. Setup starts in init and reaches
 * loadSkuInfo through BillingListener, which fetches details and existing purchases on the IO
 * dispatcher and then notifies the owner; new purchases arrive through the builder's listener and
 * pass through updateSkuPurchaseStatus the same way. State is shared through skuMap, which detail
 * and purchase queries fill in either order, and billingJob, the latest scheduled retry, which
 * close cancels.
 */
package app.files2

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import app.ads.ToastUtil
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.quadelix.lplayer.R
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor callback receives this manager whenever SKU or purchase state may have changed,
 * and only while the lifecycle is at least started.
 */
class BillingManager(
        private val context: Context,
        private val lifecycleCoroutineScope: LifecycleCoroutineScope,
        private val onPurchasesUpdated: (BillingManager) -> Unit
) : Closeable {

    private val billingClient: BillingClient
    /**
     * Keyed by SKU id; an entry can hold null skuDetails when a purchase for that id is recorded
     * before its details load.
     */
    private val skuMap = HashMap<String, SkuItem>()
    private var billingJob: Job? = null

    init {
        billingClient = BillingClient.newBuilder(context)
                .setListener { billingResult, purchases -> onPurchasesUpdated(billingResult, purchases) }
                .enablePendingPurchases()
                .build()

        // Connection is asynchronous; its outcome arrives in BillingListener, which also drives
        // the retries.
        billingClient.startConnection(BillingListener())
    }

    private inner class BillingListener : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // The billing client is ready.
                lifecycleCoroutineScope.launch {
                    loadSkuInfo()
                }
            } else {
                // Setup failed, so the owner is still notified, with skuMap left as it was.
                dispatchPurchasesUpdated()
            }
        }

        override fun onBillingServiceDisconnected() {
            // Retry the connection after a short delay.

            billingJob = lifecycleCoroutineScope.launch {
                delay(1000)
                // Passing the same listener means a later successful setup again calls
                // loadSkuInfo.
                billingClient.startConnection(this@BillingListener)
            }
        }
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Any non-OK response, including a user cancel, is ignored and the owner is not notified.
        if (billingResult.responseCode == BillingResponseCode.OK) {
            lifecycleCoroutineScope.launch {
                withContext(Dispatchers.IO) {
                    // notify is true here so that freshly acknowledged purchases show a thank-you
                    // message.
                    updateSkuPurchaseStatus(purchases, true)
                }
                dispatchPurchasesUpdated()
            }
        }
    }

    private fun dispatchPurchasesUpdated() {
        // Notify the listener once the lifecycle is started
        lifecycleCoroutineScope.launchWhenStarted {
            onPurchasesUpdated(this@BillingManager)
        }
    }

    private suspend fun handlePurchase(purchase: Purchase, notify: Boolean): Boolean {
        if (purchase.purchaseState == PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged) {
                // An already acknowledged purchase counts as owned without another billing call.
                return true
            }
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

            // Suspending extension; the result decides both the return value and whether the user
            // is thanked.
            val result = billingClient.acknowledgePurchase(acknowledgePurchaseParams)
            val success = result.responseCode == BillingResponseCode.OK

            if (success && notify) {
                lifecycleCoroutineScope.launchWhenStarted {
                    // A purchase containing the full-version id gets the full-version toast; any
                    // other purchase gets the donation toast and dialog.
                    if (purchase.skus.contains(SKU_KEY_FULL)) // full version
                        AppUtils.showLongToastRes(R.string.fullvsucess)
                    else {
                        AppUtils.showLongToastRes(R.string.donate_thanks)

                        val builder = AlertDialog.Builder(context)
                                .setIcon(R.drawable.ic_favorite_24)
                                .setMessage(R.string.donate_success_thanks_msg_text)
                                .setPositiveButton(android.R.string.ok, null)
                        builder.create()
                        builder.show()
                    }
                }
            }
            return success
        }

        // Pending and other non-purchased states return false, which marks the matching skuMap
        // entries as not purchased.
        return false
    }

    private suspend fun loadSkuInfo() {
        withContext(Dispatchers.IO) {
            querySkuDetails()
            // Both queries merge into skuMap by id, so either order leaves the same entries.
            queryExistingPurchases()
        }
        dispatchPurchasesUpdated()
    }

    private suspend fun queryExistingPurchases() {
        val result = billingClient.queryPurchases(SkuType.INAPP)

        if (result.billingResult.responseCode == BillingResponseCode.OK) {
            // notify is false so restoring old purchases shows no toasts or dialogs.
            updateSkuPurchaseStatus(result.purchasesList, false)
        }
    }

    private suspend fun querySkuDetails(): Boolean {
        // Yields donate_1, donate_2, donate_3, donate_4, donate_5, donate_10 and app_all, seven
        // ids.
        val skuList = (listOf(1, 2, 3, 4, 5, 10).map { "$SKU_KEY_DONATE_PREFIX$it" } + SKU_KEY_FULL)

        val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(SkuType.INAPP)
                .build()

        val result = billingClient.querySkuDetails(params)
        if (result.billingResult.responseCode == BillingResponseCode.OK) {
            result.skuDetailsList?.forEach {
                val skuItem = skuMap[it.sku]
                if (skuItem == null) {
                    skuMap[it.sku] = SkuItem(it.sku, it, false)
                } else {
                    // An existing entry keeps its isPurchased flag and only gains the details.
                    skuItem.skuDetails = it
                }
            }
            return true
        }

        // Retry loading after a delay
        billingJob?.cancel()
        // Retries after five seconds; the current loadSkuInfo still goes on to query purchases and
        // notify.
        billingJob = lifecycleCoroutineScope.launch {
            delay(5000)
            loadSkuInfo()
        }
        return false
    }

    private suspend fun updateSkuPurchaseStatus(purchases: List<Purchase>?, notify: Boolean) {
        if (purchases == null) {
            return
        }
        for (purchase in purchases) {
            val succ = handlePurchase(purchase, notify)
            for (sku in purchase.skus) {
                val skuItem = skuMap[sku]
                if (skuItem == null) {
                    skuMap[sku] = SkuItem(sku, null, succ)
                } else {
                    // Later results overwrite the flag, so a pending purchase resets it to false.
                    skuItem.isPurchased = succ
                }
            }
        }
    }

    fun getDonationSkus(): List<SkuItem> {
        // Ordered by ascending price in micros; entries without details have null micros and sort
        // first.
        return skuMap.values.filter { it.skuDetails?.sku != SKU_KEY_FULL }.sortedWith(SkuComparator())
    }

    fun getFullVersionPrice(): String? {
        return findUnpurchasedFullVersion()?.skuDetails?.price
    }

    private fun findUnpurchasedFullVersion(): SkuItem? {
        // Returns null until details for the full-version id have loaded, and also once it is
        // purchased.
        return skuMap.values.firstOrNull { it.isPurchased == false && it.skuDetails?.sku == SKU_KEY_FULL }
    }

    fun isFullVersionPurchased(): Boolean {
        // Stays false until both the details and a successful purchase are recorded on the same
        // entry.
        return skuMap.values.any { it.isPurchased && it.skuDetails?.sku == SKU_KEY_FULL }
    }

    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        // The outcome is delivered through the builder's listener to onPurchasesUpdated, not
        // returned here.
        billingClient.launchBillingFlow(activity, flowParams)
    }

    fun purchaseFullVersion(activity: Activity) {
        val skuItem = findUnpurchasedFullVersion()
        if (skuItem != null && skuItem.skuDetails != null) {
            launchPurchaseFlow(activity, skuItem.skuDetails!!)
        } else {
            // Reached when details are not loaded yet or the full version is already owned.
            ToastUtil.instance.showResource(context, R.string.please_wait, 0)
        }
    }

    override fun close() {
        billingJob?.cancel()
        // Cancels a pending retry before ending the connection.
        billingClient.endConnection()
    }

    companion object {
        private const val SKU_KEY_DONATE_PREFIX = "donate_"
        private const val SKU_KEY_FULL = "app_all"
    }

    private class SkuComparator : Comparator<SkuItem> {
        override fun compare(o1: SkuItem, o2: SkuItem): Int {
            // compareValues orders null before any non-null value.
            return compareValues(o1.skuDetails?.priceAmountMicros, o2.skuDetails?.priceAmountMicros)
        }
    }
}
