/*
 * Normalizes 16-bit PCM in place. An optional one-pole smoother runs first, then the buffer is cut
 * into spans that end at every fourth sign change, and each span is scaled so its peak approaches
 * Short.MAX_VALUE, capped at ten times the channel gain. Nothing carries over between calls except
 * the smoothing flag: the sign state is reset at the start of each call and the crossing counter
 * at the last sample.
 */
package com.ls.iris.engines.soundprocessing.filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AutoGainFilter extends SoundFilter implements FilterMarker {

    private boolean smoothing = true;

    @Override
    public void filter(ByteBuffer byteBuffer, float channelGain) {
        // expected PCM_16
        float maxGain = channelGain * 10;

        if (!enabled) {
            return;
        }

        // Switches the caller's buffer to native order and needs at least one sample; a
        // single-sample buffer is left unchanged.
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer data = byteBuffer.asShortBuffer();

        int bufferSize = data.capacity();

        short minRec = data.get(0);
        signPositive = minRec > 0;
        prevSignPositive = minRec > 0;
        short maxRec = minRec;
        short prev = minRec;
        int start = 0;

        for (int i = 1; i < bufferSize; i++) {
            short sample = data.get(i);
            if (smoothing) {
                // Uses the previous smoothed value: prev 1000 and sample 0 give 650.
                sample = (short) (prev * 0.65f + sample * 0.35f);
                data.put(i, sample);
            }

            signPositive = sample > 0;

            if (prevSignPositive != signPositive) {
                zeroCrossings++;
                prevSignPositive = signPositive;
            }

            boolean lastSample = i == bufferSize - 1;

            // scale each span of four zero crossings towards full range, capped at maxGain
            if (lastSample || zeroCrossings == 4) {
                if (lastSample) {
                    maxRec = (short) Math.max(maxRec, sample);
                    minRec = (short) Math.min(minRec, sample);
                }
                short maxAbs = (short) Math.max(Math.abs(minRec), maxRec);
                // Integer division: a peak of 5000 gives 32767 / 5000 = 6, which a channelGain of
                // 0.5 then caps at 5.
                float gain = maxAbs != 0 ? Short.MAX_VALUE / maxAbs : maxGain;
                gain = Math.min(gain, maxGain);
                // The sample that made the fourth crossing starts the next span, except on the
                // last sample, which closes the current one.
                scaleRange(data, start, lastSample ? i : i - 1, gain);
                start = i;
                minRec = sample;
                maxRec = sample;
                zeroCrossings = 0;
            }

            if (signPositive) {
                maxRec = (short) Math.max(maxRec, sample);
            } else {
                minRec = (short) Math.min(minRec, sample);
            }
            prev = sample;
        }
    }

    @Override
    public void skipSamples(int nread) {

    }

    @Override
    public void reset() {
    }

    protected void scaleRange(ShortBuffer data, int start, int finish, float gain) {
        if (gain != 0) {
            for (int i = start; i <= finish; i++) {
                data.put(i, (short) (data.get(i) * gain));
            }
        }
    }

    private int zeroCrossings = 0;
    private boolean signPositive;
    private boolean prevSignPositive;

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }


}
