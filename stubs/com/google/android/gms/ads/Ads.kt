/*
 * Stand-in for Google Mobile Ads (an ad service is not rebuilt): initialize calls back, a load
 * delivers an ad, and show() reports it shown, grants one reward, then reports it dismissed.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, onComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onComplete)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
