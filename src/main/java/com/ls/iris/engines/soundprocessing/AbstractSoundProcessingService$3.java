package com.ls.iris.engines.soundprocessing;

class AbstractSoundProcessingService$3 implements Runnable {

    final AbstractSoundProcessingService service;

    /**
     * Calls only stopRecording; it does not stop the service itself.
     */
    public void run() {
        service.stopRecording();
    }

    AbstractSoundProcessingService$3(AbstractSoundProcessingService abstractSoundProcessingService) {
        service = abstractSoundProcessingService;
    }
}
