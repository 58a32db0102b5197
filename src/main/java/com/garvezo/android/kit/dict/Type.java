/*
 * Kinds of tuple value with one-byte codes; JSON names them in lowercase, such as "uint".
 */
package com.garvezo.android.kit.dict;

import java.util.Locale;

enum Type {

    BYTES(0),
    STRING(1),
    UINT(2),
    INT(3);

    public final byte code;

    Type(int code) {
        this.code = (byte)code;
    }

    public String typeName() {
        return name().toLowerCase(Locale.US);
    }
}
