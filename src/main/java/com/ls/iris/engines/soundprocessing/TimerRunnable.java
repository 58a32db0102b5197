package com.ls.iris.engines.soundprocessing;

/**
 * Runnable that calls stopRecording on the sound processing service given at construction when it
 * runs.
 */
class TimerRunnable implements Runnable {

    final AbstractSoundProcessingService service;

    public void run() {
        service.stopRecording();
    }

    TimerRunnable(AbstractSoundProcessingService abstractSoundProcessingService) {
        service = abstractSoundProcessingService;
    }
}
