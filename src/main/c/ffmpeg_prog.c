/*
 * libffmpeg_prog: the native muxer behind com.elvaren.android.engine.video.FFmpeg.
 * Producers fill semi-frames of the video pool (getVideoSemiFrame, setVideoPoolPts,
 * signalVideoProduced) and the audio pool (recordSample, or resample + updateSampleProdIdx);
 * MuxThread calls doMux until it returns 0, each call encodes one video frame (H.264, else
 * MPEG-4 part 2) and the audio (AAC) up to its time into the MP4 that startMux opened.
 * A pts of -1 ends the video: doMux then encodes the rest of the pooled audio and returns 0.
 * A single -1 sample marks the end of the audio and is not pooled.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include "ffmpeg_prog.h"

#define SLOTS 4
#define AUDIO_FRAME 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static SemiFrame frames[SLOTS];
static SemiFrame *cur;
static int queue[SLOTS], qHead, qCount;
static int alive, ended, videoEof;
static int16_t *audio;
static int64_t audioCap, audioProd, audioCons;

static AVFormatContext *oc;
static AVCodecContext *venc, *aenc;
static AVStream *vst, *ast;
static int64_t lastVPts, nextAPts;
static int fps;

static void put(AVCodecContext *c, AVStream *st, AVFrame *fr) {
    AVPacket *pkt = av_packet_alloc();
    if (avcodec_send_frame(c, fr) >= 0) {
        while (avcodec_receive_packet(c, pkt) >= 0) {
            if (c == venc) pkt->duration = 1; // else the last frame falls out of the MP4's edit list
            av_packet_rescale_ts(pkt, c->time_base, st->time_base);
            pkt->stream_index = st->index;
            av_interleaved_write_frame(oc, pkt);
        }
    }
    av_packet_free(&pkt);
}

/* encodes whole frames of pooled audio up to sample time `until`; flush pads the last partial one */
static void encodeAudio(int64_t until, int flush) {
    for (;;) {
        pthread_mutex_lock(&lock);
        int64_t n = audioProd - audioCons;
        pthread_mutex_unlock(&lock);
        if (n <= 0 || nextAPts >= until || (n < AUDIO_FRAME && !flush)) return;
        if (n > AUDIO_FRAME) n = AUDIO_FRAME;
        AVFrame *fr = av_frame_alloc();
        fr->format = aenc->sample_fmt;
        fr->nb_samples = AUDIO_FRAME;
        av_channel_layout_copy(&fr->ch_layout, &aenc->ch_layout);
        av_frame_get_buffer(fr, 0);
        float *dst = (float *) fr->data[0];
        for (int i = 0; i < AUDIO_FRAME; i++)
            dst[i] = i < n ? audio[(audioCons + i) % audioCap] / 32768.f : 0;
        fr->pts = nextAPts;
        nextAPts += AUDIO_FRAME;
        put(aenc, ast, fr);
        av_frame_free(&fr);
        pthread_mutex_lock(&lock);
        audioCons += n;
        pthread_mutex_unlock(&lock);
    }
}

static AVCodecContext *openEncoder(const AVCodec *codec, int bitRate, void (*setup)(AVCodecContext *, void *), void *arg) {
    AVCodecContext *c = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!c) return NULL;
    c->bit_rate = bitRate;
    setup(c, arg);
    if (oc->oformat->flags & AVFMT_GLOBALHEADER) c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(c, codec, NULL) < 0) avcodec_free_context(&c);
    return c;
}

static void setupVideo(AVCodecContext *c, void *size) {
    c->width = ((int *) size)[0];
    c->height = ((int *) size)[1];
    c->time_base = (AVRational) {1, fps};
    c->framerate = (AVRational) {fps, 1};
    c->gop_size = fps;
    c->pix_fmt = AV_PIX_FMT_YUV420P;
    av_opt_set(c->priv_data, "preset", "ultrafast", 0);
}

static void setupAudio(AVCodecContext *c, void *unused) {
    c->sample_fmt = AV_SAMPLE_FMT_FLTP;
    c->sample_rate = AUDIO_RATE;
    c->time_base = (AVRational) {1, AUDIO_RATE};
    av_channel_layout_default(&c->ch_layout, 1);
}

static AVStream *addStream(AVCodecContext *c) {
    AVStream *st = avformat_new_stream(oc, NULL);
    avcodec_parameters_from_context(st->codecpar, c);
    st->time_base = c->time_base;
    return st;
}

static void release(void) {
    avcodec_free_context(&venc);
    avcodec_free_context(&aenc);
    if (oc) avio_closep(&oc->pb);
    avformat_free_context(oc);
    oc = NULL;
    vst = ast = NULL;
    for (int i = 0; i < SLOTS; i++) {
        free(frames[i].buf);
        frames[i].buf = NULL;
    }
    pthread_mutex_lock(&lock); // the audio thread may still be recording
    int16_t *a = audio;
    audio = NULL;
    pthread_mutex_unlock(&lock);
    free(a);
}

/* (path, periodMs, fps, w, h, video bit rate, audio bit rate, MuxMode): 0 ok, 1 file not opened, 2 encoder failure */
JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_startMux(JNIEnv *env, jclass cls, jstring jpath,
        jlong periodMs, jint frameRate, jint w, jint h, jint videoBitRate, jint audioBitRate, jint mode) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int size[2] = {w, h}, status = 2;
    fps = frameRate;
    avformat_alloc_output_context2(&oc, NULL, "mp4", path);
    if (oc && mode != 2) {
        const AVCodec *h264 = avcodec_find_encoder(AV_CODEC_ID_H264);
        venc = openEncoder(h264 ? h264 : avcodec_find_encoder(AV_CODEC_ID_MPEG4), videoBitRate, setupVideo, size);
    }
    if (oc && mode > 0) aenc = openEncoder(avcodec_find_encoder(AV_CODEC_ID_AAC), audioBitRate, setupAudio, NULL);
    if (oc && (venc || mode == 2) && (aenc || mode == 0)) {
        if (venc) vst = addStream(venc);
        if (aenc) ast = addStream(aenc);
        status = avio_open(&oc->pb, path, AVIO_FLAG_WRITE) < 0 ? 1 : avformat_write_header(oc, NULL) < 0 ? 2 : 0;
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (status != 0) {
        release();
        return status;
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) {
        frames[i] = (SemiFrame) {calloc(1, w * h * 3 / 2), w, h, 0, 0, 0};
    }
    audioCap = ((periodMs > 0 ? periodMs : 60000) + 1000) * AUDIO_RATE / 1000;
    audio = calloc(audioCap, sizeof(int16_t));
    audioProd = audioCons = nextAPts = qHead = qCount = videoEof = ended = 0;
    lastVPts = -1;
    cur = NULL;
    alive = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* one mux step: waits for a produced frame and encodes it with the audio up to its end; 0 once the video ended */
JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_doMux(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (alive && !ended && qCount == 0 && !videoEof) pthread_cond_wait(&cond, &lock);
    if (!alive || ended) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    if (qCount == 0) {
        pthread_mutex_unlock(&lock);
        if (aenc) encodeAudio(INT64_MAX, 1);
        pthread_mutex_lock(&lock);
        ended = 1;
        pthread_cond_broadcast(&cond);
        pthread_mutex_unlock(&lock);
        return 0;
    }
    SemiFrame *f = &frames[queue[qHead]];
    pthread_mutex_unlock(&lock);
    // a frame whose index does not move past the last one is dropped
    if (f->pts > lastVPts) {
        lastVPts = f->pts;
        if (aenc) encodeAudio((lastVPts + 1) * AUDIO_RATE / fps, 0);
        if (venc) {
            AVFrame *fr = av_frame_alloc();
            fr->format = AV_PIX_FMT_YUV420P;
            fr->width = f->w;
            fr->height = f->h;
            av_image_fill_arrays(fr->data, fr->linesize, f->buf, AV_PIX_FMT_YUV420P, f->w, f->h, 1);
            fr->pts = lastVPts;
            put(venc, vst, fr);
            av_frame_free(&fr);
        }
    }
    pthread_mutex_lock(&lock);
    f->state = 0;
    qHead = (qHead + 1) % SLOTS;
    qCount--;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    return 1;
}

/* flushes the encoders, finishes the file and frees the pools; a second call does nothing */
JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_endMux(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int wasAlive = alive;
    alive = 0;
    ended = 1;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    if (!wasAlive) return;
    if (venc) put(venc, vst, NULL);
    if (aenc) put(aenc, ast, NULL);
    av_write_trailer(oc);
    release();
}

JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_waitMuxEnd(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    while (alive && !ended) pthread_cond_wait(&cond, &lock);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_isMuxAlive(JNIEnv *env, jclass cls) {
    return alive;
}

/* a free slot, waiting while all are in use; 0 when the muxer is not running */
JNIEXPORT jlong JNICALL Java_com_elvaren_android_engine_video_FFmpeg_getVideoSemiFrame(JNIEnv *env, jclass cls) {
    SemiFrame *f = NULL;
    pthread_mutex_lock(&lock);
    while (alive && !ended && !f) {
        for (int i = 0; i < SLOTS && !f; i++) if (frames[i].state == 0) f = &frames[i];
        if (!f) pthread_cond_wait(&cond, &lock);
    }
    if (f) f->state = 1;
    cur = f;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) f;
}

JNIEXPORT jlong JNICALL Java_com_elvaren_android_engine_video_FFmpeg_VideoPoolGetBuffAddr(JNIEnv *env, jclass cls, jlong semiFrame) {
    return (jlong) (intptr_t) ((SemiFrame *) (intptr_t) semiFrame)->buf;
}

/* the current frame's index; -1 ends the video */
JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_setVideoPoolPts(JNIEnv *env, jclass cls, jlong pts) {
    pthread_mutex_lock(&lock);
    if (pts < 0) {
        videoEof = 1;
        if (cur) cur->state = 0;
        cur = NULL;
        pthread_cond_broadcast(&cond);
    } else if (cur) {
        cur->pts = (int) pts;
    }
    pthread_mutex_unlock(&lock);
}

/* hands the current frame to the muxer (or wakes it for the end of the video) */
JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_signalVideoProduced(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (cur) {
        cur->state = 2;
        queue[(qHead + qCount++) % SLOTS] = (int) (cur - frames);
        cur = NULL;
    }
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_com_elvaren_android_engine_video_FFmpeg_getAudioPoolAddr(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) audio;
}

/* in bytes */
JNIEXPORT jint JNICALL Java_com_elvaren_android_engine_video_FFmpeg_getAudioPoolSize(JNIEnv *env, jclass cls) {
    return (jint) (audioCap * sizeof(int16_t));
}

/* the pool holds n samples written straight into it from its start */
JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_updateSampleProdIdxByWrittenShort(JNIEnv *env, jclass cls, jint n) {
    pthread_mutex_lock(&lock);
    audioProd = n < audioCap ? n : audioCap;
    pthread_mutex_unlock(&lock);
}

/* appends the buffer's samples (all of its capacity) to the audio pool; a buffer of the single sample -1 ends the audio */
JNIEXPORT void JNICALL Java_com_elvaren_android_engine_video_FFmpeg_recordSample(JNIEnv *env, jclass cls, jobject buffer) {
    jshort *s = (*env)->GetDirectBufferAddress(env, buffer), *elements = NULL;
    jshortArray array = NULL;
    jint n;
    if (s) {
        n = (jint) (*env)->GetDirectBufferCapacity(env, buffer);
    } else {
        jclass bc = (*env)->GetObjectClass(env, buffer);
        array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bc, "array", "()[S"));
        n = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bc, "capacity", "()I"));
        elements = (*env)->GetShortArrayElements(env, array, NULL);
        s = elements + (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
    }
    pthread_mutex_lock(&lock);
    if (audio && !(n == 1 && s[0] == -1)) {
        for (jint i = 0; i < n && audioProd - audioCons < audioCap; i++) audio[audioProd++ % audioCap] = s[i];
    }
    pthread_mutex_unlock(&lock);
    if (array) (*env)->ReleaseShortArrayElements(env, array, elements, JNI_ABORT);
}
