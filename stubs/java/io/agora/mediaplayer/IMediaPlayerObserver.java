/* Stand-in for the Agora media player's observer: the state and position reports of the stand-in player. */
package io.agora.mediaplayer;

/**
 * Only two of the Agora observer's callbacks are kept.
 */
public interface IMediaPlayerObserver {
    void onPlayerStateChanged(Constants.MediaPlayerState state, Constants.MediaPlayerReason reason);

    void onPositionChanged(long positionMs, long timestampMs);
}
