package com.ls.iris.apps.recorder.audio;

/**
 * LITE VERSION of {@link SoundProcessingService}
 */
public final class SoundProcessingServiceLite extends SoundProcessingService {
}
