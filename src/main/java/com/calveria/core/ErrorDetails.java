package com.calveria.core;

import com.renbetix.core.common.Condition;

import java.util.List;

/**
 * The server's details on a failed code: their kind and the conditions involved (may be null).
 */
public final class ErrorDetails {
    private final InfosType type;
    private final List<Condition> conditions;

    public ErrorDetails(InfosType type, List<Condition> conditions) {
        this.type = type;
        this.conditions = conditions;
    }
}
