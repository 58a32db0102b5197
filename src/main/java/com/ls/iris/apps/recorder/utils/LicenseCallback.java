package com.ls.iris.apps.recorder.utils;

import com.ls.iris.apps.recorder.promo.PromoFeature;

import java.util.List;

/**
 * The callback interface used to deliver license events.
 */
public interface LicenseCallback {
    /**
     * Invoked on successful promo pack fetch.
     *
     * @param promoPackCode
     *      Code of promo pack.
     * @param promos
     *      List of features of specified promo pack.
     */
    void onPromosLoaded(String promoPackCode, List<PromoFeature> promos);

    /**
     * Invoked on license error.
     *
     * @param promoPackCode
     *      Code of promo pack for which error occurred.
     * @param error
     *      Error itself.
     */
    void onLicenseError(String promoPackCode, LicenseError error);
}
