/*
 * Chooses which sound processing service class the app targets; here the lite one, used by
 * SoundProcessingService.baseIntent.
 */
package com.ls.iris.apps.recorder;

import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.audio.SoundProcessingServiceLite;

public final class RecorderConfig {
    public static final Class<? extends SoundProcessingService> soundServiceClass = SoundProcessingServiceLite.class;
}
