// Stand-in for the AdMob rewarded ad: see ads/Ads.kt. show() rewards the user once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback) { this.callback = callback }

    /**
     * Displays nothing and fires showed, reward and dismissed at once, whereas AdMob first plays
     * the ad to the user.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        callback?.onAdShowedFullScreenContent()
        listener.onUserEarnedReward()
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            callback.onAdLoaded(RewardedAd())
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
