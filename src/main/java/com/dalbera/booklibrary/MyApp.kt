/*
 * Holds app-wide singletons and one shared banner ad view that screens borrow. onCreate publishes
 * the instance and the settings store, then builds the banner and starts loading it for users
 * without premium. attachAdTo moves the banner into a screen's layout and applies the last known
 * load result. AdStatusListener records each new result through setAdHidden and shows or hides the
 * banner and its container.
 */
package com.dalbera.booklibrary

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import app.booksearch.SettingsStore

class MyApp: Application() {

    var adView: AdManagerAdView? = null
        private set
    /**
     * Starts true so the banner stays hidden until a load succeeds.
     */
    private var adHidden = true

    companion object {
        lateinit var instance: MyApp
            private set

        lateinit var settings: SettingsStore
            private set
        fun requireSettings() = settings

        var adsDisabled = false
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything reads instance or settings, since other classes such as the filter
        // defaults read settings through requireSettings.
        instance = this
        settings = SettingsStore(applicationContext)
        // Ads are only set up for users without premium
        if(!requireSettings().isPremium) {
            MobileAds.initialize(this) { }
            adView = AdManagerAdView(this)
            adView!!.visibility = View.GONE
            adView!!.adUnitId = "YOUR_AD_UNIT_ID"

            val adRequest = if(requireSettings().consent == 1) {
                AdManagerAdRequest.Builder().build()
            } else {
                // Without consent only non-personalized ads are requested
                val extras = Bundle()
                extras.putString("npa", "1")
                AdManagerAdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }
            adView!!.setAdSizes(adaptiveAdSize())
            adView!!.loadAd(adRequest)
        }
    }

    private fun adaptiveAdSize(): AdSize {
        val displayMetrics = resources.displayMetrics
        val adWidthPixels = displayMetrics.widthPixels
        val density = displayMetrics.density
        // Converts pixels to dp and takes 87.4% of that width, e.g. 1080 px at density 2.75 gives
        // 392.7 dp and an ad width of 343.
        val adWidth = (adWidthPixels.toFloat() / density * 0.874).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(applicationContext, adWidth)
    }

    fun attachAdTo(layAd: LinearLayout) {
        // A view can have only one parent, so the shared banner leaves its previous screen before
        // joining this one.
        if (adView!!.parent != null) {
            (adView!!.parent as ViewGroup).removeView(adView)
        }
        layAd.addView(adView)
        // Rebinding the listener points later callbacks at the layout that now holds the banner.
        adView?.adListener = AdStatusListener(layAd, this)
        // Applies the last recorded load result; the view three levels above layAd is the
        // container shown or hidden together with the ad.
        if (adHidden) {
            adView?.visibility = View.GONE
            (((layAd.parent as View).parent as View).parent as View).visibility = View.GONE
        } else {
            adView?.visibility = View.VISIBLE
            (((layAd.parent as View).parent as View).parent as View).visibility = View.VISIBLE
        }
    }

    fun setAdHidden(hidden: Boolean) {
        adHidden = hidden
    }

    // For admob
    class AdStatusListener(private val layout: LinearLayout, private val app: MyApp) : AdListener() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            (((layout.parent as View).parent as View).parent as View).visibility = View.GONE
            app.adView?.visibility = View.GONE
            // Records the result so the next attachAdTo keeps the banner hidden.
            app.setAdHidden(true)
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            (((layout.parent as View).parent as View).parent as View).visibility = View.VISIBLE
            app.adView?.visibility = View.VISIBLE
            app.setAdHidden(false)
        }
    }
}
