/*
 * Exposes one public static byte array for other code to read.
 */
package com.ls.iris.apps.recorder;

public final class ByteTable {
    public static final byte[] tableBytes = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
}
