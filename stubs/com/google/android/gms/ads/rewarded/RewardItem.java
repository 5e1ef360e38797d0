// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: only what MainActivity calls.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
