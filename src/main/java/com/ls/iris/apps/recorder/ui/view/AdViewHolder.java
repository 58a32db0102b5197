/*
 * Shows a banner ad in a bound view only while the "No Ads" promo feature is locked, and forwards
 * lifecycle calls to that view. bind must run first, because pause, resume, setVisibility and
 * destroy act on the view it stores and do nothing while that view is null. The view is hidden on
 * bind and made visible only when an ad has loaded and the feature is still locked at that moment.
 */
package com.ls.iris.apps.recorder.ui.view;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.common.util.LogUtils;

public class AdViewHolder implements BannerAdController {

    /**
     * Set by bind and null until then, or after bind is given null, which makes every other method
     * a no-op.
     */
    AdView adView;

    @Override
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (adView != null) {
            adView.setVisibility(visibility);
        }
    }

    @Override
    public void bind(View view) {

        // The cast throws ClassCastException if the bound view is not an AdView.
        adView = (AdView) view;
        if (adView == null) {
            return;
        }

        // Hidden up front so nothing shows before a load succeeds, and it stays hidden when the
        // feature is unlocked because no request is made then.
        adView.setVisibility(View.GONE);
        final PromoHelper promoHelper = PromoHelper.requireInstance();

        if (!promoHelper.isFeatureUnlocked(PromoFeature.FEATURE_NO_ADS)) {

            LogUtils.debug("RecordLibraryAdViewHolder", "\"No Ads\" feature is not unlocked");
            // Requests from the emulator and from the listed device ids are flagged as test
            // requests to the ads library.
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("6D40A5B5277012F5EEC2DBA7E6B3F6A9")
                    .addTestDevice("704C93406B537C6B77A18ED37FD43A29")
                    .addTestDevice("658FA1331860E77DEE3491117AA1FFE1")
                    .addTestDevice("C85F14001500E7F3E2C17DED8835622D")
                    .build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    LogUtils.info("RecordLibraryAdViewHolder", "Ad loaded [OK]");

                    // Checked again because the feature can be unlocked while the ad is loading,
                    // in which case the loaded ad stays hidden.
                    if (!promoHelper.isFeatureUnlocked(PromoFeature.FEATURE_NO_ADS)) {
                        adView.setVisibility(View.VISIBLE);
                        adView.resume();
                    }
                }
            });

            adView.loadAd(request);
        }
    }

    @Override
    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
