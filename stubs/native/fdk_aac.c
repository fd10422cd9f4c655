/*
 * Stand-in for the fdk_aac JNI library that com.tutk.fdk.AACEnc loads (outside native code that
 * can't be had here). It encodes 16-bit little-endian PCM at 8000 Hz to AAC-LC frames with ADTS
 * headers through Debian's libavcodec; the first argument of init is the bit rate.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

#define SAMPLE_RATE 8000
#define MAX_ENCODERS 16

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int filled; /* samples per channel already in frame */
} Encoder;

static Encoder *encoders[MAX_ENCODERS];

JNIEXPORT jint JNICALL Java_com_tutk_fdk_AACEnc_nativeInitial(JNIEnv *env, jobject obj, jint bitrate, jint channels)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    for (int h = 0; h < MAX_ENCODERS && codec && channels > 0 && channels <= 2; h++) {
        if (encoders[h]) continue;
        Encoder *e = calloc(1, sizeof(Encoder));
        e->ctx = avcodec_alloc_context3(codec);
        e->ctx->bit_rate = bitrate;
        e->ctx->sample_rate = SAMPLE_RATE;
        e->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
        av_channel_layout_default(&e->ctx->ch_layout, channels);
        if (avcodec_open2(e->ctx, codec, NULL) < 0) {
            avcodec_free_context(&e->ctx);
            free(e);
            return -1;
        }
        e->frame = av_frame_alloc();
        e->frame->nb_samples = e->ctx->frame_size;
        e->frame->format = AV_SAMPLE_FMT_FLTP;
        av_channel_layout_copy(&e->frame->ch_layout, &e->ctx->ch_layout);
        av_frame_get_buffer(e->frame, 0);
        e->pkt = av_packet_alloc();
        encoders[h] = e;
        return h;
    }
    return -1;
}

/* Writes each finished packet behind its 7-byte ADTS header; returns the bytes written. */
static int drain(Encoder *e, jbyte *out, int room)
{
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    int n = 0, idx = 0, ch = e->ctx->ch_layout.nb_channels;
    while (rates[idx] != SAMPLE_RATE) idx++;
    while (avcodec_receive_packet(e->ctx, e->pkt) == 0) {
        int len = e->pkt->size + 7;
        if (n + len <= room) {
            unsigned char h[7] = {0xFF, 0xF1, (1 << 6) | (idx << 2) | (ch >> 2), ((ch & 3) << 6) | (len >> 11),
                                  (len >> 3) & 0xFF, ((len & 7) << 5) | 0x1F, 0xFC};
            memcpy(out + n, h, 7);
            memcpy(out + n + 7, e->pkt->data, e->pkt->size);
            n += len;
        }
        av_packet_unref(e->pkt);
    }
    return n;
}

JNIEXPORT jint JNICALL Java_com_tutk_fdk_AACEnc_nativeEncode(JNIEnv *env, jobject obj, jint handle, jbyteArray input, jint insize, jbyteArray output)
{
    if (handle < 0 || handle >= MAX_ENCODERS || !encoders[handle]) return -1;
    Encoder *e = encoders[handle];
    int ch = e->ctx->ch_layout.nb_channels, room = (*env)->GetArrayLength(env, output), n = 0;
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int samples = insize / 2 / ch;
    for (int s = 0; s < samples; s++) {
        if (e->filled == 0) av_frame_make_writable(e->frame);
        for (int c = 0; c < ch; c++) {
            int16_t v = (int16_t) ((in[(s * ch + c) * 2] & 0xFF) | (in[(s * ch + c) * 2 + 1] << 8));
            ((float *) e->frame->data[c])[e->filled] = v / 32768.0f;
        }
        if (++e->filled == e->frame->nb_samples) {
            e->filled = 0;
            if (avcodec_send_frame(e->ctx, e->frame) == 0) n += drain(e, out + n, room - n);
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_tutk_fdk_AACEnc_nativeDeInitial(JNIEnv *env, jobject obj, jint handle)
{
    if (handle < 0 || handle >= MAX_ENCODERS || !encoders[handle]) return;
    Encoder *e = encoders[handle];
    av_packet_free(&e->pkt);
    av_frame_free(&e->frame);
    avcodec_free_context(&e->ctx);
    free(e);
    encoders[handle] = NULL;
}
