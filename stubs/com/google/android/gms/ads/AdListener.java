// Stand-in for the banner listener of Google's ad service (com.google.android.gms.ads).
package com.google.android.gms.ads;

public class AdListener {
    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
