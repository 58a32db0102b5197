package com.parse;

import java.util.Map;

/**
 * Stand-in for the Parse SDK's cloud function call: the functions run in
 * {@link LocalParseServer}.
 */
public final class ParseCloud {
    private ParseCloud() {
    }

    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        @SuppressWarnings("unchecked") T result = (T) LocalParseServer.callFunction(name, params);
        return result;
    }
}
