/* Stand-in for the Agora media player's constants (io.agora.mediaplayer.Constants): its states and reasons. */
package io.agora.mediaplayer;

/**
 * Holds only part of the SDK's player states and reasons; the SDK has more of both.
 */
public class Constants {
    public enum MediaPlayerState {
        PLAYER_STATE_IDLE(0), PLAYER_STATE_OPENING(1), PLAYER_STATE_OPEN_COMPLETED(2), PLAYER_STATE_PLAYING(3),
        PLAYER_STATE_PAUSED(4), PLAYER_STATE_PLAYBACK_COMPLETED(5), PLAYER_STATE_STOPPED(7),
        PLAYER_STATE_FAILED(100);

        private final int value;

        MediaPlayerState(int value) {
            this.value = value;
        }

        public static int getValue(MediaPlayerState state) {
            return state.value;
        }
    }

    public enum MediaPlayerReason {
        PLAYER_REASON_NONE(0), PLAYER_REASON_INVALID_ARGUMENTS(-1), PLAYER_REASON_INVALID_STATE(-9),
        PLAYER_REASON_URL_NOT_FOUND(-10);

        private final int value;

        MediaPlayerReason(int value) {
            this.value = value;
        }

        public static int getValue(MediaPlayerReason reason) {
            return reason.value;
        }
    }
}
