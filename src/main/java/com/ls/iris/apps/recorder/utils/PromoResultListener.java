package com.ls.iris.apps.recorder.utils;

import com.ls.iris.apps.recorder.promo.PromoFeature;

import java.util.List;

/**
 * Listener used to deliver fetched promo features to application
 */
public interface PromoResultListener {
    /**
     * @param promoName
     *     Name of fetched promo group.
     * @param features
     *     List of features fetched for specified promo group.
     */
    void onPromoFetched(String promoName, List<PromoFeature> features);
}
