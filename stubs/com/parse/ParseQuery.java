/*
 * Conditions test exact equality; the SDK's whereEqualTo on an array field matches any element.
 */
package com.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the Parse SDK's query: equality conditions on the fields of one class, evaluated
 * by {@link LocalParseServer}.
 */
public class ParseQuery<T extends ParseObject> {
    final String className;
    private final List<Object[]> conditions = new ArrayList<>();

    public ParseQuery(String className) {
        this.className = className;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        conditions.add(new Object[]{key, value, true});
        return this;
    }

    public ParseQuery<T> whereNotEqualTo(String key, Object value) {
        conditions.add(new Object[]{key, value, false});
        return this;
    }

    boolean matches(Map<String, Object> object) {
        for (Object[] condition : conditions) {
            if (Objects.equals(object.get((String) condition[0]), condition[1]) != (Boolean) condition[2]) {
                return false;
            }
        }
        return true;
    }
}
