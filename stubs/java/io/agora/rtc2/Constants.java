/* Stand-in for the Agora RTC SDK's constants (io.agora.rtc2.Constants): the ones the project uses. */
package io.agora.rtc2;

public class Constants {
    public static final int ERR_INVALID_ARGUMENT = 2;
    public static final int ERR_NOT_READY = 3;
    public static final int ERR_NOT_INITIALIZED = 7;
    public static final int ERR_JOIN_CHANNEL_REJECTED = 17;
    public static final int ERR_LEAVE_CHANNEL_REJECTED = 18;
    public static final int ERR_INVALID_APP_ID = 101;
    public static final int ERR_NOT_IN_CHANNEL = 113;
    public static final int RAW_AUDIO_FRAME_OP_MODE_READ_ONLY = 0;

    public enum AUDIO_EQUALIZATION_BAND_FREQUENCY {
        AUDIO_EQUALIZATION_BAND_31, AUDIO_EQUALIZATION_BAND_62, AUDIO_EQUALIZATION_BAND_125,
        AUDIO_EQUALIZATION_BAND_250, AUDIO_EQUALIZATION_BAND_500, AUDIO_EQUALIZATION_BAND_1K,
        AUDIO_EQUALIZATION_BAND_2K, AUDIO_EQUALIZATION_BAND_4K, AUDIO_EQUALIZATION_BAND_8K,
        AUDIO_EQUALIZATION_BAND_16K;

        public static AUDIO_EQUALIZATION_BAND_FREQUENCY fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    public enum AUDIO_REVERB_TYPE {
        AUDIO_REVERB_DRY_LEVEL, AUDIO_REVERB_WET_LEVEL, AUDIO_REVERB_ROOM_SIZE, AUDIO_REVERB_WET_DELAY,
        AUDIO_REVERB_STRENGTH;

        public static AUDIO_REVERB_TYPE fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    public enum VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY, VIDEO_SOURCE_CAMERA_SECONDARY, VIDEO_SOURCE_SCREEN_PRIMARY,
        VIDEO_SOURCE_SCREEN_SECONDARY, VIDEO_SOURCE_CUSTOM, VIDEO_SOURCE_MEDIA_PLAYER;

        public static VideoSourceType fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }
}
