// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: only what MainActivity calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
