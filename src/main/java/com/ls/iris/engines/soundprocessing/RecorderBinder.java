/*
 * Gives a bound client direct access to a running AbstractSoundProcessingService by reading and
 * assigning its fields. Each listener setter clears the old WeakReference and installs a new one,
 * so the caller must keep its own strong reference or the listener can be collected; passing null
 * leaves no listener. setRecordingListener first replays the current recording state and elapsed
 * time to the new listener, then registers it. Configuration changes go through the service's
 * applySoundConfig rather than a field write.
 */
package com.ls.iris.engines.soundprocessing;

import android.os.Binder;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.engines.soundprocessing.waveform.WaveformListener;

import java.lang.ref.WeakReference;

public class RecorderBinder extends Binder {

    final AbstractSoundProcessingService recorder;

    public RecorderBinder(final AbstractSoundProcessingService service) {
        recorder = service;
    }

    /**
     * Prefers the processing thread's config while that thread exists; otherwise falls back to the
     * service's stored config, which must not be null.
     */
    public final SoundConfig getSoundConfig() {
        SoundConfig cfg;
        if (recorder.processingThread != null)
            cfg = recorder.processingThread.soundConfig;
        else {
            cfg = recorder.soundConfig;
            if (cfg == null)
                throw new RuntimeException("mSoundConfig should never be null");
        }
        return cfg;
    }

    public final void setSoundConfig(SoundConfig cfg) {
        recorder.applySoundConfig(cfg);
    }

    public final void setWaveformListener(WaveformListener listener) {
        if (recorder.engineListenerRef != null)
            recorder.engineListenerRef.clear();
        recorder.engineListenerRef = new WeakReference<>(listener);
    }

    public final void setRecordingListener(EngineCallback listener) {
        if (listener != null) {
            RecordingFile format;
            long rec_time;
            // Format and remaining time come from the active recorder; with none, the listener
            // gets a null format and zero time.
            if (recorder.recorder != null) {
                format = recorder.recorder.outputFile;
                rec_time = recorder.getRemainingTime(format);
            } else {
                format = null;
                rec_time = 0;
            }

            listener.onRecordingState(recorder.getRecordingState(),
                    recorder.getStateChangeCause(),
                    format,
                    recorder.recordingExtras,
                    rec_time);

            // Elapsed seconds are reported only when a recorder exists, cast to int.
            if (recorder.recorder != null)
                listener.onRecordingTime((int) recorder.recorder.lastReportedSeconds, rec_time);
        }

        // Only the swap of the reference happens under the service's headsetLock; the state replay
        // above runs outside it.
        synchronized (recorder.headsetLock) {

            if (recorder.recordingListenerRef != null)
                recorder.recordingListenerRef.clear();
            recorder.recordingListenerRef = new WeakReference<>(listener);

        }

    }

    public final void setDataListener(TagListener listener) {
        if (recorder.tagListenerRef != null)
            recorder.tagListenerRef.clear();
        recorder.tagListenerRef = new WeakReference<>(listener);
    }

    public final void setMode(final ProcessingMode policy) {
        recorder.recordingPolicy = policy;
    }

    public final void setMonitoring(final boolean flag) {
        recorder.micFlag = flag;
    }

    public final RecordingFile getRecordingFormat() {
        if (recorder.recorder != null)
            return recorder.recorder.outputFile;
        else return null;
    }

    /**
     * Throws IllegalStateException when there is no active recorder, so callers must check the
     * recording state first.
     */
    public final TagsCollection2 getTags() {
        if (recorder.recorder == null)
            throw new IllegalStateException("Can be called during recording");
        return recorder.recorder.tags;
    }

    public final Tag getCurrentTag() {
        return recorder.addTag(true, null);
    }
}
