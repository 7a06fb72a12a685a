package com.elvaren.android.engine.video.record;

/**
 * States of the recorder and of its microphone thread, in the order they pass.
 */
public enum RecordState {
    RECORDING_OFF, SIGNAL_START, INIT_CALLED, INIT_CALLED_HW_READY, INIT_DONE_AND_TIMER_NOT_SET,
    INIT_DONE_AND_TIMER_SET, RECORDING_IN_LOOP, SIGNAL_END;

    public int getLevel() {
        return ordinal();
    }

    public int getValue() {
        return ordinal();
    }
}
