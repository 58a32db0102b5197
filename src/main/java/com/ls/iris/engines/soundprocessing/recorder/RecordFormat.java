/*
 * Lists recording formats with the MIME type and file extension used for each.
 */
package com.ls.iris.engines.soundprocessing.recorder;

public enum RecordFormat {

    PCM ("audio/x-wav", ".wav"),
    AAC ("audio/mpeg", ".m4a"),
    MP3 ("audio/mpeg", ".mp3");

    public final String mimeType;
    public final String fileExtension;

    RecordFormat(String mime, String extension) {
        this.mimeType = mime;
        this.fileExtension = extension;
    }

    public static RecordFormat fromName(String name) {

        // Only the exact lowercase names match: "PCM" or any other string throws
        // IllegalArgumentException, and a null name throws NullPointerException from the switch.
        switch (name) {
            case "pcm":
                return PCM;
            case "aac":
                return AAC;
            case "mp3":
                return MP3;

            default:
                throw new IllegalArgumentException("Unknown format " + name);
        }
    }
}
