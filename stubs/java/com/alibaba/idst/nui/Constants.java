/*
 * Stand-in for Alibaba NUI speech's constants (com.alibaba.idst.nui.Constants): the enums the project
 * names. NuiEvent keeps the SDK's order up to the ASR events, since the script receives ordinals.
 */
package com.alibaba.idst.nui;

public class Constants {
    public enum LogLevel { LOG_LEVEL_VERBOSE }

    public enum VadMode { TYPE_P2T }

    public enum AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    public enum NuiVprEvent { }

    public enum NuiEvent {
        EVENT_VAD_START, EVENT_VAD_TIMEOUT, EVENT_VAD_END, EVENT_WUW, EVENT_WUW_TRUSTED, EVENT_WUW_CONFIRMED,
        EVENT_WUW_REJECTED, EVENT_WUW_END, EVENT_ASR_PARTIAL_RESULT, EVENT_ASR_RESULT, EVENT_ASR_ERROR
    }
}
