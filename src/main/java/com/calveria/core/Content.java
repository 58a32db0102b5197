/*
 * Holds one unlocked offer's promotion together with the features, resources and bundle refs it
 * grants; the offer id and parameters are read through from the promotion.
 */
package com.calveria.core;

import com.renbetix.core.request.response.Promotion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One unlocked offer: its promotion, the features and resources it grants and its bundle refs.
 */
public final class Content implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Promotion promotion;
    private final List<Feature> features;
    private final List<Resource> resources;
    private final List<String> bundles;

    public Content(Promotion promotion, List<Feature> features, List<Resource> resources, List<String> bundles) {
        this.promotion = promotion;
        // The lists are copied, so later changes to the caller's lists do not reach this object;
        // the getters return these copies themselves, so changes made through them do.
        this.features = new ArrayList<Feature>(features);
        this.resources = new ArrayList<Resource>(resources);
        this.bundles = new ArrayList<String>(bundles);
    }

    public String getOfferId() {
        return promotion.getOfferId();
    }

    public Map<String, String> getParameters() {
        return promotion.getParameters();
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public List<String> getBundles() {
        return bundles;
    }
}
