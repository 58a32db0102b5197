/*
 * Runnable that calls stopSelf on the sound processing service given at construction when it runs.
 */
package com.ls.iris.engines.soundprocessing;

class IdleCheckRunnable implements Runnable {

    final AbstractSoundProcessingService service;

    public void run() {
        service.stopSelf();
    }

    IdleCheckRunnable(AbstractSoundProcessingService abstractSoundProcessingService) {
        service = abstractSoundProcessingService;
    }
}
