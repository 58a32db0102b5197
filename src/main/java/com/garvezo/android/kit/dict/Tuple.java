/*
 * Holds one immutable key, type, length and value entry for a TupleDict, built only through ofInt
 * and ofObject. The static maps let JSON decoding look up a Type by its lowercase name and a
 * Length by its byte count.
 */
package com.garvezo.android.kit.dict;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Tuple {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    static final Map<String, Type> typesByName = new HashMap<>();
    static final Map<Integer, Length> lengthsByCode;

    static {
        for (Type type : Type.values()) {
            typesByName.put(type.typeName(), type);
        }

        lengthsByCode = new HashMap<>();
        for (Length length : Length.values()) {
            lengthsByCode.put(length.byteLength, length);
        }
    }

    public final int key;
    public final Type type;
    public final Length length;
    public final int dataLength;
    public final Object value;

    private Tuple(int key, Type type, Length length, int dataLength, Object value) {
        this.key = key;
        this.type = type;
        this.length = length;
        this.dataLength = dataLength;
        this.value = value;
    }

    static Tuple ofInt(int key, Type type, Length length, int value) {
        // The int is widened to long and keeps its sign, so a byte of -1 is stored as -1 even for
        // UINT.
        return new Tuple(key, type, length, length.byteLength, (long)value);
    }

    /**
     * Fixed widths use their byte count; otherwise BYTES uses the array length and STRING its
     * UTF-8 byte count, so "é" gives 2.
     */
    static Tuple ofObject(int key, Type type, Length length, Object value) {
        int dataLength;
        if (length != Length.NONE) {
            dataLength = length.byteLength;
        } else if (type == Type.BYTES) {
            dataLength = ((byte[])value).length;
        } else if (type == Type.STRING) {
            dataLength = ((String)value).getBytes(UTF8).length;
        } else {
            // Any other type with NONE gets MAX_VALUE, so the 65535 check rejects it.
            dataLength = Integer.MAX_VALUE;
        }

        if (dataLength > 65535) {
            throw new TupleCapacityException();
        }

        return new Tuple(key, type, length, dataLength, value);
    }

}
