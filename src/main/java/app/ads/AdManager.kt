/*
 * Places banner ads into a frame layout and starts the Mobile Ads SDK only after the user consent
 * flow has run. setupUserConsentSdk asks the consent platform for an update. It shows a consent
 * form when consent is required and a form is available, and otherwise goes straight to
 * initializeMobileAds. That method runs SDK setup on a background thread guarded by a one-permit
 * semaphore, then sends a local broadcast under initializedKey. Callers create or replace an
 * AdView, which attaches it to the frame, and then call loadBannerAd on it.
 */
package app.ads

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.files2.AppUtils
import app.logging.log
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quadelix.lplayer.R
import kotlin.concurrent.thread
import kotlin.random.Random

object AdManager {

    // Tracks whether `MobileAds.initialize()` has completed.
    private var initialized = false
    /**
     * Read-only view of the flag, which becomes true only inside the initialize completion
     * callback.
     */
    val isInitialized get() = initialized

    /**
     * Registered through RequestConfiguration before initialize, so requests from these devices
     * are served as test ads.
     */
    private val testDeviceIds = listOf(
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "A95BAE8AC2ED75704FC58C4AD31D42C2",
            "CDDDF86B10ACAA73CFA5334813274AF9",
    )

    /**
     * Creates an `AdView`, sets its size, unit ID and view ID, attaches it to [adFrameLayout],
     * and returns it.  The caller is responsible for calling [loadBannerAd] on
     * the returned view.
     *
     * If [adSize] is non-null it is used directly; otherwise it is computed
     * from [activityRootView], [windowManager], [sizeMode], and [adaptive].
     */
    fun createBannerAd(
        context: Context,
        adFrameLayout: FrameLayout,
        activityRootView: View,
        sizeMode: Int,
        adUnitId: String,
        windowManager: WindowManager,
        adSize: AdSize? = null,
        adaptive: Boolean = true,
    ): AdView {
        val adView = AdView(context)
        // An explicit adSize wins. When it is null, resolveAdSize picks the size, which can be
        // random in portrait.
        adView.adSize = adSize ?: resolveAdSize(context, activityRootView, windowManager, sizeMode, adaptive)
        adView.adUnitId = adUnitId
        // replaceBannerAd copies this id onto the replacement view, so the id stays the same
        // across size changes.
        adView.id = R.id.adView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The view is added as the frame's last child and has no ad loaded yet.
        adFrameLayout.addView(adView)
        return adView
    }

    /**
     * Destroys [currentAdView], builds a new [AdView] with a new ad size,
     * attaches it where the old one was, and returns it.
     */
    fun replaceBannerAd(
        context: Context,
        currentAdView: AdView,
        adFrameLayout: FrameLayout,
        activityRootView: View,
        sizeMode: Int,
        windowManager: WindowManager,
        adSize: AdSize? = null,
        adaptive: Boolean = true,
    ): AdView {
        // The frame is hidden during the swap, and nothing here shows it again, so the caller has
        // to restore visibility.
        adFrameLayout.visibility = View.GONE
        // Views from createBannerAd carry FrameLayout.LayoutParams; any other params type makes
        // this cast throw.
        val layoutParams = currentAdView.layoutParams as FrameLayout.LayoutParams
        // The id and unit are read before destroy so they can be carried over to the new view.
        val id = currentAdView.id
        val adUnit = currentAdView.adUnitId
        currentAdView.destroy()
        adFrameLayout.removeView(currentAdView)

        val newAdView = AdView(context)
        // The same size rule as createBannerAd: an explicit adSize wins, otherwise resolveAdSize
        // decides.
        newAdView.adSize = adSize ?: resolveAdSize(context, activityRootView, windowManager, sizeMode, adaptive)
        newAdView.adUnitId = adUnit
        newAdView.id = id
        newAdView.layoutParams = layoutParams
        adFrameLayout.addView(newAdView)
        return newAdView
    }

    /**
     * Sets [bannerAdListener] and loads an ad into a previously created [AdView].
     */
    @SuppressLint("MissingPermission")
    fun loadBannerAd(adView: AdView, bannerAdListener: AdListener) {
        // The listener is set before loadAd so the load callbacks reach it.
        adView.adListener = bannerAdListener

        // These extras go to the AdMob adapter and ask for a G maximum content rating.
        val extras = Bundle().apply {
            putString("max_ad_content_rating", "G")
        }

        // A failure is printed and logged to Crashlytics but not rethrown, so the caller returns
        // normally.
        try {
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()


            adView.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("requestBannerAd adView.loadAd $e ${e.message}")
        }
    }

    /**
     * For example, with adaptive true, portrait orientation and a random draw of 0, the result is
     * LARGE_BANNER. Landscape, a draw of 1, or adaptive false all give the anchored adaptive size.
     */
    private fun resolveAdSize(
        context: Context,
        activityRootView: View,
        windowManager: WindowManager,
        sizeMode: Int,
        adaptive: Boolean,
    ): AdSize =
        if (adaptive && sizeMode == Configuration.ORIENTATION_PORTRAIT && randomChance(2))
            AdSize.LARGE_BANNER
        else
            getAdaptiveAdSize(context, activityRootView, windowManager)

    // True with a probability of 1 in [oneIn].
    private fun randomChance(oneIn: Int): Boolean = Random.nextInt(oneIn) == 0

    /**
     * The anchored adaptive API takes a width in dp, so the pixel width is divided by the screen
     * density.
     */
    private fun getAdaptiveAdSize(
        context: Context,
        activityRootView: View,
        windowManager: WindowManager,
    ): AdSize {
        val density = (context.resources.displayMetrics).density
        var adWidthPixels = activityRootView.width.toFloat()
        // The root view reports width 0 before layout, so the full display width is used instead.
        if (adWidthPixels == 0f) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            adWidthPixels = displayMetrics.widthPixels.toFloat()
        }
        // For example, 1080 px at density 2.75 gives 392.7, which is truncated to 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    /**
     * This is the entry point that leads to SDK initialization. If the update request fails, it is
     * only logged and initializeMobileAds is not reached from this call.
     */
    fun setupUserConsentSdk(activity: AppCompatActivity) {

        val params = ConsentRequestParameters.Builder()
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The consent information state was updated.
                // You are now ready to check if a form is available.
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                    && consentInformation.isConsentFormAvailable){
                    // launchWhenStarted suspends until the activity is at least STARTED, so no
                    // form or initialization runs while it is in the background.
                    activity.lifecycleScope.launchWhenStarted {
                        loadConsentFormFor(activity, consentInformation)
                    }
                } else {
                    activity.lifecycleScope.launchWhenStarted {
                        initializeMobileAds(activity)
                    }
                }
            }
        ) {
            // Handle the error.
            log("userConsentSDK error ${it.message}")
        }
    }

    private fun loadConsentFormFor(activity: AppCompatActivity, consentInformation: ConsentInformation) {
        UserMessagingPlatform.loadConsentForm(
            activity,
            // Called when the consent form is loaded successfully.
            { consentForm ->
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    activity.lifecycleScope.launchWhenStarted {
                        // If the form is dismissed without consent being OBTAINED, the SDK is not
                        // initialized by this call.
                        consentForm.show(activity) {
                            // Called right after the form has been dismissed;
                            // ads are initialized once consent is obtained.
                            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                                activity.lifecycleScope.launchWhenStarted {
                                    initializeMobileAds(activity)
                                }
                            }
                        }
                    }
                } else {
                    // no need to consent
                    activity.lifecycleScope.launchWhenStarted {
                        initializeMobileAds(activity)
                    }
                }
            },
            // Called when loading the consent form fails.
            {
                // A load failure is only logged, and the SDK stays uninitialized.
                log("userConsentSDK error loadForm ${it.message}")
            }
        )
    }

    /**
     * The single permit lets one thread run SDK setup at a time.
     */
    private val initLock = java.util.concurrent.Semaphore(1)

    private fun initializeMobileAds(context: Context) {
        // This read is not synchronized, so several calls can pass it before the flag is set. The
        // semaphore and the re-check below keep setup from running twice.
        if (initialized) return // Fast path — already done
        // Each call that passes the fast path starts a new thread, so blocking on the permit does
        // not stall the caller.
        thread(start = true) {
            try {
                // This blocks until an earlier setup's completion callback releases the permit.
                initLock.acquire()
            } catch (e: java.lang.InterruptedException) {
                e.printStackTrace()
            }
            if (initialized) return@thread // Re-check after acquiring

            // Register the test device IDs once for the entire app session
            val requestConfiguration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            // The configuration is set before initialize so it applies from the first ad request.
            MobileAds.setRequestConfiguration(requestConfiguration)

            MobileAds.initialize(context) { listener ->
                initialized = true
                // The permit is released only once the SDK reports completion. A waiting thread
                // then wakes, sees initialized as true and returns.
                initLock.release()
                listener.adapterStatusMap
                // The broadcast tells receivers that banners can now be loaded.
                AppUtils.sendLocalBroadcast(context, initializedKey)
            }
        }
    }

    /**
     * The broadcast action is built from the class name, for example
     * "app.ads.AdManager.MOBILE_ADS_INITIALIZED".
     */
    val initializedKey = AdManager::class.java.name + ".MOBILE_ADS_INITIALIZED"


}
