/*
 * Receives either the fetched promo feature list or a bare failure signal.
 */
package com.ls.iris.apps.recorder.utils;

import com.ls.iris.apps.recorder.promo.PromoFeature;

import java.util.List;

public interface PromoCallback {
    void onPromosReceived(List<PromoFeature> promoList);

    void onPromoFailed();
}
