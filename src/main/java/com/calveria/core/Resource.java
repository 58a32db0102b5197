package com.calveria.core;

import java.io.Serializable;

/**
 * A resource grant (a reference and an amount); entityRef is the bundle it came with, or null.
 */
public final class Resource implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String reference;
    private final String entityRef;
    private final int value;

    public Resource(String reference, String entityRef, int value) {
        this.reference = reference;
        this.entityRef = entityRef;
        this.value = value;
    }
}
