/*
 * Features that a promo key can unlock.
 */
package com.ls.iris.apps.recorder.promo;

import java.io.Serializable;

/**
 * Each constant's name is used as a stored preference key, so renaming one orphans saved values.
 */
public enum PromoFeature implements Serializable {
    FEATURE_ALL,
    FEATURE_NO_ADS,
    FEATURE_CATEGORIES,
    FEATURE_TAGS,
    FEATURE_SDCARD,
    FEATURE_API
}
