/*
 * Holds audio recording parameters and a Bundle of extra options, and moves them between processes
 * as a Parcelable. Fields are filled by createDefault, copied by the copy constructor, or read
 * from a Parcel in the exact order writeToParcel writes them. Of the fields, only the sample rate
 * has a public setter, which checks it against a fixed list. Channel count, bits per sample and
 * bitrate are derived from the stored fields on each call. Equality compares every field and the
 * extras bundle entry by entry.
 */
package com.ls.iris.engines.soundprocessing;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

/**
 * Mostly {@link android.media.AudioRecord} parameters
 */
@SuppressWarnings("unused")
public class SoundConfig implements Parcelable {

    /**
     * Creator class, for parcelable implementation
     */
    public final static Creator<SoundConfig> CREATOR = new Creator<SoundConfig>() {
        @Override
        public SoundConfig createFromParcel(final Parcel source) {
            return new SoundConfig(source);
        }

        @Override
        public SoundConfig[] newArray(final int size) {
            return new SoundConfig[size];
        }
    };

    private int audioSource;
    private int sampleRate;
    private int bitDepth;
    private int channelMask;
    private int encoding;
    private Bundle extras;

    /**
     * Creates a {@code SoundConfig} with empty extras and all other values zero
     */
    public SoundConfig() {
        // The no-arg constructor leaves encoding 0, which getBitsForEncoding rejects, so
        // getBitrate throws until the fields are filled by createDefault, a copy or a Parcel.
        extras = new Bundle();
    }

    /**
     * @param in Parcel
     */
    protected SoundConfig(final Parcel in) {
        // Read order must match writeToParcel: source, rate, depth, mask, encoding, then extras.
        audioSource = in.readInt();
        sampleRate = in.readInt();
        bitDepth = in.readInt();
        channelMask = in.readInt();
        encoding = in.readInt();
        extras = in.readBundle();
    }

    /**
     * @param other Config to copy
     */
    public SoundConfig(final SoundConfig other) {
        audioSource = other.audioSource;
        encoding = other.encoding;
        sampleRate = other.sampleRate;
        bitDepth = other.bitDepth;
        channelMask = other.channelMask;
        // Bundle.clone is shallow, so the copy gets its own key map but shares any mutable values
        // stored in it.
        extras = (Bundle) other.extras.clone();
    }

    /**
     * @return New {@code SoundConfig} instance with default recording parameters
     */
    @SuppressWarnings("all")
    public static SoundConfig createDefault() {
        SoundConfig soundConfig = new SoundConfig();
        soundConfig.audioSource = MediaRecorder.AudioSource.CAMCORDER;
        soundConfig.sampleRate = 44100;
        soundConfig.bitDepth = 16;
        // Mask 4 is the case getChannelCount treats as mono, so the default reports one channel.
        soundConfig.channelMask = 4;
        soundConfig.encoding = AudioFormat.ENCODING_PCM_16BIT;
        return soundConfig;
    }

    /**
     * @return The source of input audio
     */
    public final int getAudioSource() {
        return audioSource;
    }

    /**
     * @return The audio encoding in Android format ({@link AudioFormat#ENCODING_PCM_8BIT} or {@link
     * AudioFormat#ENCODING_PCM_16BIT})
     */
    public final int getEncoding() {
        return encoding;
    }

    /**
     * @return Recording sampling rate, in Hz
     */
    public final int getSampleRate() {
        return sampleRate;
    }

    /**
     * @return Recording sampling size in bits per sample
     */
    public final int getBitDepth() {
        return bitDepth;
    }

    /**
     * @return Actual number of audio channels
     */
    @SuppressWarnings("all")
    public final int getChannelCount() {
        // Any mask other than 4 or CHANNEL_IN_STEREO yields 0 channels, which makes getBitrate
        // return 0.
        int result = 0;
        switch (channelMask) {
            case 4:
                result = 1;
                break;

            case AudioFormat.CHANNEL_IN_STEREO:
                result = 2;
                break;
        }
        return result;
    }

    /**
     * @return The channel mask in Android format (4 for mono or {@link
     * AudioFormat#CHANNEL_IN_STEREO})
     */
    public final int getChannelMask() {
        return channelMask;
    }

    /**
     * @return Additional sound configuration options
     */
    public final Bundle getExtras() {
        return extras;
    }

    /**
     * @return Audio bitrate in bits per second
     */
    @SuppressWarnings("all")
    public int getBitrate() {
        // With the defaults: 44100 Hz × 1 channel × 16 bits = 705600 bits per second. Subclasses
        // may override this, as the AAC config does with a stored value.
        return sampleRate * getChannelCount() * getBitsForEncoding();
    }

    /**
     * @return Bits per sample for selected encoding
     */
    public final int getBitsForEncoding() {
        int result;

        switch (encoding) {

            case AudioFormat.ENCODING_PCM_8BIT:
                result = 8;
                break;

            case AudioFormat.ENCODING_PCM_16BIT:
                result = 16;
                break;

            default:
                // An encoding outside the two PCM values, including 0 from the no-arg constructor,
                // ends here.
                throw new IllegalStateException("Unsupported audio format");
        }
        return result;
    }

    /**
     * @param sampleRate Recording sampling rate, 48000 or lower
     */
    @SuppressWarnings("unused")
    public final SoundConfig setSampleRate(final int sampleRate) {

        // Only these six rates are accepted; any other value throws before the field changes, so a
        // failed call leaves the old rate in place. The method returns this so setters can be
        // chained.
        switch (sampleRate) {
            case 48000:
            case 44100:
            case 22050:
            case 16000:
            case 11025:
            case 8000:
                break;

            default:
                throw new IllegalArgumentException("Unsupported sampling rate: " + sampleRate);
        }

        this.sampleRate = sampleRate;
        return this;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Exact class comparison keeps a SoundConfig from equalling a subclass instance with the
        // same fields.
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final SoundConfig other = (SoundConfig) o;
        if (encoding != other.encoding) {
            return false;
        }
        if (audioSource != other.audioSource) {
            return false;
        }
        if (bitDepth != other.bitDepth) {
            return false;
        }
        if (channelMask != other.channelMask) {
            return false;
        }
        if (extras == null) {
            if (other.extras != null) {
                return false;
            }
        } else if (other.extras == null || !bundlesEqual(extras, other.extras)) {
            return false;
        }
        if (sampleRate != other.sampleRate) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + encoding;
        result = prime * result + audioSource;
        result = prime * result + bitDepth;
        result = prime * result + channelMask;
        // Only the key set of extras is hashed, because bundle values are compared by equals and
        // two equal configs always have equal key sets.
        result = prime * result + ((extras == null) ? 0 : extras.keySet().hashCode());
        result = prime * result + sampleRate;
        return result;
    }

    private static boolean bundlesEqual(final Bundle a, final Bundle b) {
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            // Guava's Objects.equal treats two nulls as equal and otherwise uses equals, so array
            // values match only when they are the same instance.
            if (!Objects.equal(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Write order must match the Parcel constructor, which reads the values back in this
        // sequence.
        dest.writeInt(audioSource);
        dest.writeInt(sampleRate);
        dest.writeInt(bitDepth);
        dest.writeInt(channelMask);
        dest.writeInt(encoding);
        dest.writeBundle(extras);
    }
}
