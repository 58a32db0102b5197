package com.ls.iris.engines.soundprocessing.filter;

import java.nio.ByteBuffer;

/**
 * Base for in-place buffer filters; enabled starts false, so AutoGainFilter leaves buffers
 * untouched until setEnabled(true) is called.
 */
public abstract class SoundFilter {

    protected boolean enabled;

    public abstract void filter(ByteBuffer data, float element);

    public abstract void skipSamples(int nread);

    public abstract void reset();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
