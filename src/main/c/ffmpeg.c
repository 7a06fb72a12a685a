/*
 * libffmpeg: the rest of com.elvaren.android.engine.video.FFmpeg's natives (demux of input clips
 * into sub-rects of a semi-frame, audio decode and resample into the audio pool, logo overlay,
 * malloc/free) and video.jni.NativeGL.glReadPixels, which reads pixels into a native address.
 */
#include <jni.h>
#include <stdlib.h>
#include <GLES2/gl2.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>
#include "ffmpeg_prog.h"

typedef struct Demuxer {
    AVFormatContext *ic;
    AVCodecContext *dec;
    int stream;
    AVFrame *frame; /* the last decoded video frame */
    AVPacket *pkt;
    struct SwsContext *sws;
    SwrContext *swr;
    uint8_t *buf; /* audio demuxer: mono 16-bit PCM at AUDIO_RATE goes here */
    int size, used;
} Demuxer;

JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_initFFmpeg(JNIEnv *env, jclass cls) {
    av_log_set_level(AV_LOG_ERROR);
}

JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_freeDemuxer(JNIEnv *env, jclass cls, jlong key) {
    Demuxer *d = (Demuxer *) (intptr_t) key;
    if (!d) return;
    avcodec_free_context(&d->dec);
    avformat_close_input(&d->ic);
    av_frame_free(&d->frame);
    av_packet_free(&d->pkt);
    sws_freeContext(d->sws);
    swr_free(&d->swr);
    free(d);
}

/* (path, 0, 0): a video demuxer; (path, buffer, size): an audio demuxer decoding into the buffer. 0 on failure */
JNIEXPORT jlong JNICALL Java_com_elvaren_android_engine_video_FFmpeg_initDemux(JNIEnv *env, jclass cls, jstring jpath,
        jlong buf, jint size) {
    Demuxer *d = calloc(1, sizeof(Demuxer));
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const AVCodec *codec = NULL;
    int ok = avformat_open_input(&d->ic, path, NULL, NULL) >= 0 && avformat_find_stream_info(d->ic, NULL) >= 0
             && (d->stream = av_find_best_stream(d->ic, buf ? AVMEDIA_TYPE_AUDIO : AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) >= 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (ok) {
        d->dec = avcodec_alloc_context3(codec);
        avcodec_parameters_to_context(d->dec, d->ic->streams[d->stream]->codecpar);
        ok = avcodec_open2(d->dec, codec, NULL) >= 0;
    }
    if (ok && buf) {
        AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
        ok = swr_alloc_set_opts2(&d->swr, &mono, AV_SAMPLE_FMT_S16, AUDIO_RATE, &d->dec->ch_layout,
                                 d->dec->sample_fmt, d->dec->sample_rate, 0, NULL) >= 0 && swr_init(d->swr) >= 0;
    }
    d->frame = av_frame_alloc();
    d->pkt = av_packet_alloc();
    d->buf = (uint8_t *) (intptr_t) buf;
    d->size = size;
    if (!ok) {
        Java_com_elvaren_android_engine_video_FFmpeg_freeDemuxer(env, cls, (jlong) (intptr_t) d);
        return 0;
    }
    return (jlong) (intptr_t) d;
}

/* decodes the next frame: 1 when there is one, 0 at the end (for audio: also once the buffer is full) */
JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_demux(JNIEnv *env, jclass cls, jlong key,
        jlong unused1, jint unused2, jint unused3, jint unused4, jint unused5) {
    Demuxer *d = (Demuxer *) (intptr_t) key;
    AVFrame *fr = av_frame_alloc();
    int ret;
    while ((ret = avcodec_receive_frame(d->dec, fr)) == AVERROR(EAGAIN)) {
        if (av_read_frame(d->ic, d->pkt) < 0) {
            avcodec_send_packet(d->dec, NULL);
        } else {
            if (d->pkt->stream_index == d->stream) avcodec_send_packet(d->dec, d->pkt);
            av_packet_unref(d->pkt);
        }
    }
    if (ret >= 0 && d->swr) {
        uint8_t *out = d->buf + d->used;
        int n = swr_convert(d->swr, &out, (d->size - d->used) / 2, (const uint8_t **) fr->extended_data, fr->nb_samples);
        d->used += n > 0 ? n * 2 : 0;
        ret = d->used < d->size ? 0 : -1;
    } else if (ret >= 0) {
        av_frame_unref(d->frame);
        av_frame_move_ref(d->frame, fr);
    }
    av_frame_free(&fr);
    return ret >= 0;
}

/* scales the demuxer's last frame into the rect (left, top, width, height) of the semi-frame */
JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_writeVideoOutput(JNIEnv *env, jclass cls, jlong key,
        jlong semiFrame, jint left, jint top, jint width, jint height) {
    Demuxer *d = (Demuxer *) (intptr_t) key;
    SemiFrame *s = (SemiFrame *) (intptr_t) semiFrame;
    AVFrame *f = d->frame;
    if (!f->data[0]) return -1;
    d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, width, height, AV_PIX_FMT_YUV420P,
                                  SWS_BILINEAR, NULL, NULL, NULL);
    uint8_t *u = s->buf + s->w * s->h, *v = u + s->w * s->h / 4;
    int c = top / 2 * (s->w / 2) + left / 2;
    uint8_t *dst[3] = {s->buf + top * s->w + left, u + c, v + c};
    int lines[3] = {s->w, s->w / 2, s->w / 2};
    sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, dst, lines);
    int64_t start = d->ic->streams[d->stream]->start_time;
    s->srcPts = (int) (f->best_effort_timestamp - (start == AV_NOPTS_VALUE ? 0 : start));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_getPtsFromSemiFrame(JNIEnv *env, jclass cls, jlong semiFrame) {
    return ((SemiFrame *) (intptr_t) semiFrame)->srcPts;
}

/* mono PCM (as the audio demuxer wrote it) to the audio pool, at most durationMs of it; bytes written */
JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_resample(JNIEnv *env, jclass cls, jlong in, jint inSize,
        jlong out, jint outSize, jint durationMs) {
    int16_t *src = (int16_t *) (intptr_t) in, *dst = (int16_t *) (intptr_t) out;
    int n = inSize / 2;
    if (!src || !dst) return -1;
    if (n > (int64_t) durationMs * AUDIO_RATE / 1000) n = (int) ((int64_t) durationMs * AUDIO_RATE / 1000);
    if (n > outSize / 2) n = outSize / 2;
    for (int i = 0; i < n; i++) dst[i] = src[i];
    return n * 2;
}

/* blends the bitmap, by its alpha, onto the I420 frame (frameW x frameH) with its top left at (x, y) */
JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_applyLogo(JNIEnv *env, jclass cls, jlong semiFrame,
        jint frameW, jint frameH, jobject logo, jint x, jint y, jboolean isFront, jintArray rcs) {
    uint8_t *yp = ((SemiFrame *) (intptr_t) semiFrame)->buf, *up = yp + frameW * frameH, *vp = up + frameW * frameH / 4;
    jclass bc = (*env)->GetObjectClass(env, logo);
    int w = (*env)->CallIntMethod(env, logo, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, logo, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, logo, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            int X = x + i, Y = y + j, argb = p[j * w + i];
            int a = (argb >> 24) & 255, r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
            if (X < 0 || Y < 0 || X >= frameW || Y >= frameH || a == 0) continue;
            uint8_t *py = yp + Y * frameW + X;
            *py = (uint8_t) ((*py * (255 - a) + (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8)) * a) / 255);
            if ((X | Y) & 1) continue;
            int c = Y / 2 * (frameW / 2) + X / 2;
            up[c] = (uint8_t) ((up[c] * (255 - a) + (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8)) * a) / 255);
            vp[c] = (uint8_t) ((vp[c] * (255 - a) + (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8)) * a) / 255);
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
}

/* zero-filled, so what a decoder leaves unwritten is silence */
JNIEXPORT jlong JNICALL Java_com_elvaren_android_engine_video_FFmpeg_malloc(JNIEnv *env, jclass cls, jint size) {
    return (jlong) (intptr_t) calloc(1, size);
}

JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_free(JNIEnv *env, jclass cls, jlong p) {
    free((void *) (intptr_t) p);
}

JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_jni_NativeGL_glReadPixels(JNIEnv *env, jclass cls, jint x, jint y,
        jint width, jint height, jint format, jint type, jlong addr) {
    glReadPixels(x, y, width, height, (GLenum) format, (GLenum) type, (void *) (intptr_t) addr);
}
