package com.parse;

/**
 * Stand-in for the Parse SDK's error type (the hosted Parse backend can't be reached here; see
 * {@link LocalParseServer}).
 */
public class ParseException extends Exception {
    public static final int SCRIPT_ERROR = 141;

    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ParseException(Throwable cause) {
        super(cause);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
