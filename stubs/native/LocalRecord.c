/*
 * Stand-in for the LocalRecord JNI library that com.tutk.mp4v2.MP4V2 loads (outside native code
 * that can't be had here). It writes H.264 (Annex B) video and AAC audio to an MP4 file through
 * Debian's libavformat. Each write is stamped with the milliseconds since Open (never before
 * the track's last sample); audio is taken as ADTS frames of 1024 samples (raw AAC counts as
 * frameCount frames).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>

#define MAX_FILES 16

typedef struct {
    AVFormatContext *fmt;
    AVStream *video, *audio;
    int started;
    int64_t t0, vts, ats, aend;
} Record;

static Record *records[MAX_FILES];

/* Handles are 1 to MAX_FILES, so 0 is no file. */
static Record *get(jint h)
{
    return h > 0 && h <= MAX_FILES ? records[h - 1] : NULL;
}

JNIEXPORT jint JNICALL Java_com_tutk_mp4v2_MP4V2_nativeOpen(JNIEnv *env, jobject obj, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    for (int h = 0; h < MAX_FILES; h++) {
        if (records[h]) continue;
        Record *r = calloc(1, sizeof(Record));
        if (avformat_alloc_output_context2(&r->fmt, NULL, "mp4", name) < 0 || avio_open(&r->fmt->pb, name, AVIO_FLAG_WRITE) < 0) {
            avformat_free_context(r->fmt);
            free(r);
            break;
        }
        (*env)->ReleaseStringUTFChars(env, path, name);
        r->t0 = av_gettime() / 1000;
        records[h] = r;
        return h + 1;
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_tutk_mp4v2_MP4V2_nativeSetVideoTrack(JNIEnv *env, jobject obj, jint h, jint width, jint height)
{
    Record *r = get(h);
    if (!r || r->started || !(r->video = avformat_new_stream(r->fmt, NULL))) return JNI_FALSE;
    r->video->time_base = (AVRational) {1, 1000};
    r->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    r->video->codecpar->codec_id = AV_CODEC_ID_H264;
    r->video->codecpar->width = width;
    r->video->codecpar->height = height;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_tutk_mp4v2_MP4V2_nativeSetAudioTrack(JNIEnv *env, jobject obj, jint h, jint rate, jint channels)
{
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    Record *r = get(h);
    int idx = 0;
    while (idx < 13 && rates[idx] != rate) idx++;
    if (!r || r->started || idx == 13 || !(r->audio = avformat_new_stream(r->fmt, NULL))) return JNI_FALSE;
    AVCodecParameters *p = r->audio->codecpar;
    r->audio->time_base = (AVRational) {1, rate};
    p->codec_type = AVMEDIA_TYPE_AUDIO;
    p->codec_id = AV_CODEC_ID_AAC;
    p->sample_rate = rate;
    p->frame_size = 1024;
    av_channel_layout_default(&p->ch_layout, channels);
    /* AudioSpecificConfig: AAC-LC, sample rate index, channels */
    p->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
    p->extradata[0] = (2 << 3) | (idx >> 1);
    p->extradata[1] = ((idx & 1) << 7) | (channels << 3);
    p->extradata_size = 2;
    return JNI_TRUE;
}

static void put(Record *r, AVStream *st, const uint8_t *data, int size, int64_t pts, int64_t duration, int key)
{
    if (!r->started) {
        r->started = avformat_write_header(r->fmt, NULL) >= 0 ? 1 : -1;
    }
    if (r->started < 0) return;
    AVPacket *pkt = av_packet_alloc();
    av_new_packet(pkt, size);
    memcpy(pkt->data, data, size);
    pkt->stream_index = st->index;
    pkt->pts = pkt->dts = av_rescale_q(pts, (AVRational) {1, st == r->video ? 1000 : st->codecpar->sample_rate}, st->time_base);
    pkt->duration = duration;
    if (key) pkt->flags |= AV_PKT_FLAG_KEY;
    av_interleaved_write_frame(r->fmt, pkt);
    av_packet_free(&pkt);
}

JNIEXPORT void JNICALL Java_com_tutk_mp4v2_MP4V2_nativeWriteH264Video(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint size, jint frameType)
{
    Record *r = get(h);
    if (!r || !r->video) return;
    int64_t t = av_gettime() / 1000 - r->t0;
    r->vts = t > r->vts ? t : r->vts + 1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    put(r, r->video, (uint8_t *) bytes, size, r->vts, 1, frameType == 1);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_tutk_mp4v2_MP4V2_nativeWriteH264Audio(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint size, jint frameCount)
{
    Record *r = get(h);
    if (!r || !r->audio) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    uint8_t *b = (uint8_t *) bytes;
    int64_t t = (av_gettime() / 1000 - r->t0) * r->audio->codecpar->sample_rate / 1000;
    if (t > r->aend) r->aend = t;
    if (size >= 7 && b[0] == 0xFF && (b[1] & 0xF0) == 0xF0) {
        for (int at = 0; at + 7 <= size && b[at] == 0xFF;) {
            int len = ((b[at + 3] & 3) << 11) | (b[at + 4] << 3) | (b[at + 5] >> 5), head = b[at + 1] & 1 ? 7 : 9;
            if (len <= head || at + len > size) break;
            put(r, r->audio, b + at + head, len - head, r->ats = r->aend, 1024, 1);
            r->aend += 1024;
            at += len;
        }
    } else if (size > 0) {
        int frames = frameCount > 0 ? frameCount : 1;
        put(r, r->audio, b, size, r->ats = r->aend, 1024 * frames, 1);
        r->aend += 1024 * frames;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_com_tutk_mp4v2_MP4V2_nativeGetVideoTimeStamp(JNIEnv *env, jobject obj, jint h)
{
    Record *r = get(h);
    return r ? r->vts : 0;
}

JNIEXPORT jlong JNICALL Java_com_tutk_mp4v2_MP4V2_nativeGetAudioTimeStamp(JNIEnv *env, jobject obj, jint h)
{
    Record *r = get(h);
    return r && r->audio ? r->ats * 1000 / r->audio->codecpar->sample_rate : 0;
}

JNIEXPORT void JNICALL Java_com_tutk_mp4v2_MP4V2_nativeClose(JNIEnv *env, jobject obj, jint h)
{
    Record *r = get(h);
    if (!r) return;
    if (r->started > 0) av_write_trailer(r->fmt);
    avio_closep(&r->fmt->pb);
    avformat_free_context(r->fmt);
    free(r);
    records[h - 1] = NULL;
}
