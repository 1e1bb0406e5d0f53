// Stand-in for the AdMob SDK (com.google.android.gms.ads), which can show no ad without Google's
// ad servers. A load hands the ad over at once; show() runs the full-screen callbacks.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.view.View

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest private constructor() {
    class Builder {
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = this
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

/** A banner: an empty view. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
    fun loadAd(adRequest: AdRequest) {}
}

open class AdError(val message: String)
class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}
