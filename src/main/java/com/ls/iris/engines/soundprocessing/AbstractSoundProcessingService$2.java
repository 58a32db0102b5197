package com.ls.iris.engines.soundprocessing;

class AbstractSoundProcessingService$2 implements Runnable {

    final AbstractSoundProcessingService service;

    /**
     * Stops the whole service from whichever thread runs this task.
     */
    public void run() {
        service.stopSelf();
    }

    AbstractSoundProcessingService$2(AbstractSoundProcessingService abstractSoundProcessingService) {
        service = abstractSoundProcessingService;
    }
}
