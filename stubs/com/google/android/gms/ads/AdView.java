/*
 * Stand-in for the ad service's banner view: there is no ad service here, so a load request never
 * brings an ad and the banner stays as the app left it (hidden). Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Banner view; with no ad service it never loads an ad. */
public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        // No ad service to ask: nothing is loaded, so onAdLoaded is never called.
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
