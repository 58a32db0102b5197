/*
 * Stand-in for the native sound processing engine library (libSoundProcessingEngine with its
 * FFmpeg 2.x libraries avutil-52, avcodec-55, avformat-55), which is not in the tree. It holds
 * exactly the native methods the Java code declares and hands the work on to the system's FFmpeg:
 * - recorder.AacMediaRecorder openNative/appendNative/closeNative: 16-bit PCM in, AAC out, in an
 *   .m4a (MP4) container. One recording at a time, as the service records.
 * - util.WaveformHelper.loadWaveformAacNative: decodes an .m4a and fills the buffer with one
 *   16-bit sample (native byte order) per column: the loudest of its stretch of the file.
 * Built by the Maven build with gcc (pom.xml); the FFmpeg library names the code loads are links
 * to the system's libraries.
 */
#include <jni.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/log.h>

static AVFormatContext *out;
static AVCodecContext *enc;
static AVStream *stream;
static AVFrame *frame;
static AVPacket *packet;
static int64_t pts;

static void throwIo(JNIEnv *env, const char *message) {
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

/* Sends a frame (NULL flushes) and writes the packets the encoder has ready. */
static int encode(AVFrame *f) {
    int ret = avcodec_send_frame(enc, f);
    while (ret >= 0) {
        ret = avcodec_receive_packet(enc, packet);
        if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) return 0;
        if (ret < 0) break;
        av_packet_rescale_ts(packet, enc->time_base, stream->time_base);
        packet->stream_index = stream->index;
        ret = av_interleaved_write_frame(out, packet);
    }
    return ret;
}

static void release(void) {
    if (out != NULL) {
        if (out->pb != NULL) avio_closep(&out->pb);
        avformat_free_context(out);
        out = NULL;
    }
    avcodec_free_context(&enc);
    av_frame_free(&frame);
    av_packet_free(&packet);
}

JNIEXPORT void JNICALL Java_com_ls_iris_engines_soundprocessing_recorder_AacMediaRecorder_openNative(
        JNIEnv *env, jobject self, jstring filePath, jint bitrate, jint samplingRate, jint channels) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    int ok = 0;
    av_log_set_level(AV_LOG_ERROR);
    release();
    /* The file is written under a temporary name, so the container is named, not guessed. */
    if (codec != NULL && avformat_alloc_output_context2(&out, NULL, "ipod", path) >= 0
            && (stream = avformat_new_stream(out, NULL)) != NULL
            && (enc = avcodec_alloc_context3(codec)) != NULL) {
        enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
        enc->sample_rate = samplingRate;
        enc->bit_rate = bitrate;
        enc->time_base = (AVRational) {1, samplingRate};
        av_channel_layout_default(&enc->ch_layout, channels);
        if (out->oformat->flags & AVFMT_GLOBALHEADER) enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
        stream->time_base = enc->time_base;
        frame = av_frame_alloc();
        packet = av_packet_alloc();
        if (frame != NULL && packet != NULL && avcodec_open2(enc, codec, NULL) >= 0
                && avcodec_parameters_from_context(stream->codecpar, enc) >= 0
                && avio_open(&out->pb, path, AVIO_FLAG_WRITE) >= 0
                && avformat_write_header(out, NULL) >= 0) {
            frame->format = enc->sample_fmt;
            frame->nb_samples = enc->frame_size;
            frame->sample_rate = samplingRate;
            av_channel_layout_copy(&frame->ch_layout, &enc->ch_layout);
            ok = av_frame_get_buffer(frame, 0) >= 0;
            frame->nb_samples = 0;
            pts = 0;
        }
    }
    if (!ok) {
        release();
        throwIo(env, path);
    }
    (*env)->ReleaseStringUTFChars(env, filePath, path);
}

JNIEXPORT void JNICALL Java_com_ls_iris_engines_soundprocessing_recorder_AacMediaRecorder_appendNative(
        JNIEnv *env, jobject self, jbyteArray src) {
    if (enc == NULL) return;
    jsize length = (*env)->GetArrayLength(env, src);
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    const int16_t *samples = (const int16_t *) bytes;
    int channels = enc->ch_layout.nb_channels;
    int count = length / 2 / channels;
    for (int i = 0; i < count; i++) {
        if (frame->nb_samples == 0) {
            /* The encoder may still hold the last frame's samples: write into a free buffer. */
            frame->nb_samples = enc->frame_size;
            if (av_frame_make_writable(frame) < 0) {
                throwIo(env, "AAC encoding failed");
                break;
            }
            frame->nb_samples = 0;
        }
        for (int c = 0; c < channels; c++) {
            ((float *) frame->data[c])[frame->nb_samples] = samples[i * channels + c] / 32768.0f;
        }
        if (++frame->nb_samples == enc->frame_size) {
            frame->pts = pts;
            pts += frame->nb_samples;
            if (encode(frame) < 0) {
                throwIo(env, "AAC encoding failed");
                break;
            }
            frame->nb_samples = 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_ls_iris_engines_soundprocessing_recorder_AacMediaRecorder_closeNative(
        JNIEnv *env, jobject self) {
    if (enc == NULL) return;
    /* The last, partly filled frame is encoded as it is, then the encoder is drained. */
    if (frame->nb_samples > 0) {
        frame->pts = pts;
        encode(frame);
    }
    encode(NULL);
    av_write_trailer(out);
    release();
}

JNIEXPORT jboolean JNICALL Java_com_ls_iris_engines_soundprocessing_util_WaveformHelper_loadWaveformAacNative(
        JNIEnv *env, jclass type, jstring filePath, jint bytesToExtract, jbyteArray buffer) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    AVFormatContext *in = NULL;
    AVCodecContext *dec = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *decoded = av_frame_alloc();
    const AVCodec *codec = NULL;
    int columns = bytesToExtract / 2, index = -1, found = 0;
    int16_t *peaks = (int16_t *) (*env)->GetByteArrayElements(env, buffer, NULL);
    if (avformat_open_input(&in, path, NULL, NULL) >= 0 && avformat_find_stream_info(in, NULL) >= 0
            && (index = av_find_best_stream(in, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) >= 0
            && (dec = avcodec_alloc_context3(codec)) != NULL
            && avcodec_parameters_to_context(dec, in->streams[index]->codecpar) >= 0
            && avcodec_open2(dec, codec, NULL) >= 0) {
        AVStream *st = in->streams[index];
        int64_t total = st->duration > 0
                ? av_rescale_q(st->duration, st->time_base, (AVRational) {1, dec->sample_rate})
                : av_rescale(in->duration, dec->sample_rate, AV_TIME_BASE);
        int64_t position = 0;
        found = total > 0 && columns > 0;
        while (found && av_read_frame(in, pkt) >= 0) {
            if (pkt->stream_index == index && avcodec_send_packet(dec, pkt) >= 0) {
                while (avcodec_receive_frame(dec, decoded) >= 0) {
                    int planar = av_sample_fmt_is_planar(decoded->format);
                    int channels = decoded->ch_layout.nb_channels;
                    for (int i = 0; i < decoded->nb_samples; i++, position++) {
                        int column = (int) (position * columns / total);
                        if (column >= columns) break;
                        for (int c = 0; c < channels && c < 2; c++) {
                            float v;
                            switch (decoded->format) {
                                case AV_SAMPLE_FMT_FLTP: case AV_SAMPLE_FMT_FLT:
                                    v = planar ? ((float *) decoded->data[c])[i]
                                               : ((float *) decoded->data[0])[i * channels + c];
                                    v = v > 1 ? 1 : v < -1 ? -1 : v;
                                    break;
                                case AV_SAMPLE_FMT_S16P: case AV_SAMPLE_FMT_S16:
                                    v = (planar ? ((int16_t *) decoded->data[c])[i]
                                                : ((int16_t *) decoded->data[0])[i * channels + c]) / 32768.0f;
                                    break;
                                default:
                                    v = 0;
                            }
                            int16_t s = (int16_t) (v * 32767);
                            if (abs(s) > abs(peaks[column])) peaks[column] = s;
                        }
                    }
                }
            }
            av_packet_unref(pkt);
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffer, (jbyte *) peaks, 0);
    avcodec_free_context(&dec);
    avformat_close_input(&in);
    av_packet_free(&pkt);
    av_frame_free(&decoded);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    return found ? JNI_TRUE : JNI_FALSE;
}
