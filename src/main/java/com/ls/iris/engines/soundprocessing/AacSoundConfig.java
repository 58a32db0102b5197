/*
 * A SoundConfig whose bitrate is an explicit value kept in the extras bundle under an AAC key,
 * rather than computed from sample rate, channels and encoding. Because the value lives in extras,
 * the copy constructor and parcel round trip inherited from SoundConfig carry it along with the
 * other fields.
 */
package com.ls.iris.engines.soundprocessing;

import android.os.Parcel;
import android.os.Parcelable;

public final class AacSoundConfig extends SoundConfig implements Parcelable {

    /**
     * Creator class, for parcelable implementation
     */
    public final static Parcelable.Creator<AacSoundConfig> CREATOR = new
            Parcelable.Creator<AacSoundConfig>() {
                @Override
                public AacSoundConfig createFromParcel(final Parcel source) {
                    // Reads the parent's fields in the order SoundConfig.writeToParcel writes
                    // them.
                    return new AacSoundConfig(source);
                }

                @Override
                public AacSoundConfig[] newArray(final int size) {
                    return new AacSoundConfig[size];
                }
            };

    @SuppressWarnings("unused")
    public AacSoundConfig() {
    }

    protected AacSoundConfig(final Parcel in) {
        super(in);
    }

    @SuppressWarnings("unused")
    public AacSoundConfig(final SoundConfig other) {
        super(other);
    }

    @Override
    public int getBitrate() {
        // Bundle.getInt gives 0 when the key is absent, so a config whose bitrate was never set
        // reports 0.
        return getExtras().getInt("aac.param.bitrate");
    }

    @SuppressWarnings("unused")
    public void setBitrate(final int bitrate) {
        getExtras().putInt("aac.param.bitrate", bitrate);
    }
}
