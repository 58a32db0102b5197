/*
 * Describes a sound-processing profile as read from JSON: an id that may be null, a name,
 * equalizer settings, noise and echo reduction switches, an engine type and a read-only flag.
 * Ordering uses only the name, while equals compares all seven fields.
 */
package com.ls.iris.engines.soundprocessing.profiles;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public final class SoundProfile implements Serializable, Comparable {

    private static final long serialVersionUID = 78735855024341407L;
    @SerializedName("id")// can be null
    private java.util.UUID id;
    @SerializedName("name")
    private String name;
    @SerializedName("eqconfig")
    private EqualizerConfig eqConfig;
    @SerializedName("noise_reduction_enabled")
    private boolean noiseReductionEnabled;
    @SerializedName("echo_reduction_enabled")
    private boolean echoReductionEnabled;
    @SerializedName("engine_type")
    private int engineType;
    @SerializedName("read_only")
    private boolean readOnly;

    public int compareByName(SoundProfile another) {

        // When either name is null the result is 0, so such a profile sorts as equal to any other;
        // for the names "Jazz" and "Rock" the result is negative.
        if ((name != null) && (another.name != null)) {
            return name.compareTo(another.name);
        }
        else {
            return 0; // Cannot compare
        }
    }

    public String getName() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    public EqualizerConfig getEqConfig() {
        return eqConfig;
    }

    @Override
    public int compareTo(Object another) {
        // Casts the argument, so passing anything other than a SoundProfile throws
        // ClassCastException.
        return compareByName((SoundProfile) another);
    }

    public boolean isNoiseReductionEnabled() {
        return noiseReductionEnabled;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) return true;
        if (!(obj instanceof SoundProfile)) return false;

        SoundProfile other = (SoundProfile)obj;

        // Objects.equal treats two nulls as equal, so profiles with null ids and names still match
        // when the remaining fields do.
        return (Objects.equal(eqConfig, other.eqConfig) &&
                Objects.equal(id, other.id) &&
                Objects.equal(name, other.name) &&
                (noiseReductionEnabled == other.noiseReductionEnabled) &&
                (echoReductionEnabled == other.echoReductionEnabled) &&
                (engineType == other.engineType) &&
                (readOnly == other.readOnly));
    }

    @Override
    public String toString() {
        return name;
    }
}
