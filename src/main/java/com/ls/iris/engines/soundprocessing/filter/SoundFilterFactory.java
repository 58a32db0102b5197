/*
 * Always returns a new AutoGainFilter, which starts disabled.
 */
package com.ls.iris.engines.soundprocessing.filter;

public final class SoundFilterFactory {
    public static SoundFilter createFilter() {
        return new AutoGainFilter();
    }
}
