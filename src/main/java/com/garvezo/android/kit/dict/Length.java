/*
 * Byte widths of integer tuple values; NONE marks variable-length data.
 */
package com.garvezo.android.kit.dict;

enum Length {

    NONE(0),
    BYTE(1),
    SHORT(2),
    WORD(4);

    public final int byteLength;

    Length(int byteLength) {
        this.byteLength = byteLength;
    }

}
