package com.calveria.core;

import java.io.Serializable;

/**
 * A feature grant; entityRef is the bundle it came with, or null.
 */
public final class Feature implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String reference;
    private final String entityRef;
    private final String value;
    private final long ttl;

    public Feature(String reference, String entityRef, String value, long ttl) {
        this.reference = reference;
        this.entityRef = entityRef;
        this.value = value;
        this.ttl = ttl;
    }

    public String getReference() {
        return reference;
    }
}
