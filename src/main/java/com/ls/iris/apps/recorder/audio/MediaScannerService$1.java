package com.ls.iris.apps.recorder.audio;

/*synthetic*/ class MediaScannerService$1 {
}
