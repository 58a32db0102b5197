package com.ls.iris.apps.recorder.audio;

/*synthetic*/ class SoundProcessingService$1 {
}
