/* Stand-in for Google Mobile Ads (see ../Ads.kt): the reward that a shown ad grants. */
package com.google.android.gms.ads.rewarded

class RewardItem
