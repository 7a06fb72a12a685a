/*
 * Shared between libffmpeg_prog (the muxer and its pools) and libffmpeg (demux, resample, logo):
 * a semi-frame is one slot of the video pool, holding one I420 frame of the muxer's size
 * (Y plane w*h, then U and V, (w/2)*(h/2) each), as YuvRenderer packs it.
 */
#ifndef FFMPEG_PROG_H
#define FFMPEG_PROG_H

#include <stdint.h>

/* the audio pool: 16-bit mono PCM at this rate (AudioRecorderThread's format) */
#define AUDIO_RATE 44100

typedef struct SemiFrame {
    uint8_t *buf;
    int w, h;
    int pts;    /* output frame index, set by setVideoPoolPts */
    int srcPts; /* pts of the input frame last written by writeVideoOutput, in its stream's time base */
    int state;  /* 0 free, 1 taken by the producer, 2 queued for the muxer */
} SemiFrame;

#endif
