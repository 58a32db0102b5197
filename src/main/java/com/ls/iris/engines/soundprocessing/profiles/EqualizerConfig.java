/*
 * Holds equalizer band levels as a short array read from the JSON key band_values, with equality
 * and hashing based on the array's contents.
 */
package com.ls.iris.engines.soundprocessing.profiles;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public final class EqualizerConfig implements Serializable {

    private static final long serialVersionUID = 4774747518299184322L;
    @SerializedName("band_values")
    private short[] bandValues;

    public short[] getBandValues() {
        return bandValues;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }
        else if (obj instanceof EqualizerConfig) {

            EqualizerConfig other = (EqualizerConfig)obj;

            // Two null arrays are equal, while one null array, a length mismatch or any differing
            // element makes them unequal, so {1,2} equals {1,2} but not {1,2,0}.
            if (bandValues != null || other.bandValues != null) {

                if (bandValues == null || other.bandValues == null
                        || bandValues.length != other.bandValues.length) {
                    return false;
                }

                for (int i = 0; i < bandValues.length; i++) {
                    if (bandValues[i] != other.bandValues[i]) return false;
                }
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since Arrays.hashCode hashes the contents and gives 0 for null.
        return Arrays.hashCode(bandValues);
    }
}
