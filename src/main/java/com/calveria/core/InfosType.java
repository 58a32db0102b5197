package com.calveria.core;

/**
 * Kind of the details on a failed code; toString gives the wire value.
 */
public enum InfosType {
    /** the details list the conditions that were not met */
    CONDITIONS("conds");

    private final String value;

    InfosType(String value) {
        this.value = value;
    }

    public static InfosType fromValue(String value) {
        for (InfosType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
