/*
 * Maps the integer result codes carried in cloud-function responses to named values, which are
 * looked up by number through fromCode.
 */
package com.ls.iris.apps.recorder.sync;

public enum ResultCode {
    
    SUCCESS(0),
    
    NOT_FOUND(1),
    
    SERVER_ERROR(2),
    
    CODE_NOT_AVAILABLE_YET(3),
    
    CODE_EXPIRED(4),
    
    CODE_TAKEN_ALREADY(5),
    
    ACCOUNT_NOT_FOUND(6),
    
    DEVELOPER_ERROR(7);
    
    public final int code;
    
    private ResultCode(int code) {
        this.code = code;
    }
    
    /**
     * Scans every constant in turn, so an unknown number such as 9 throws IllegalArgumentException
     * instead of returning null.
     */
    public static ResultCode fromCode(int code) {
        for (ResultCode val : values()) {
            if (val.code == code)
                return val;
        }
        throw new IllegalArgumentException("No response for code: " + code);
    }

}
