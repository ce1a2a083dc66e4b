/*
 * Stand-in for the music content center's player: the stand-in media player, which also opens a
 * catalogue song by its code once its content center has preloaded it; the song's length is the
 * catalogue's.
 */
package io.agora.musiccontentcenter;

import io.agora.mediaplayer.Constants.MediaPlayerReason;
import io.agora.mediaplayer.IMediaPlayer;

public class IAgoraMusicPlayer extends IMediaPlayer {
    private final IAgoraMusicContentCenter mCenter;

    IAgoraMusicPlayer(IAgoraMusicContentCenter center) {
        mCenter = center;
    }

    public int open(long songCode, long startPos) {
        Music music = mCenter.isPreloaded(songCode) == 0 ? IAgoraMusicContentCenter.find(songCode) : null;
        if (music == null || startPos < 0) {
            return openFailed(music == null ? MediaPlayerReason.PLAYER_REASON_URL_NOT_FOUND
                    : MediaPlayerReason.PLAYER_REASON_INVALID_ARGUMENTS);
        }
        return opened(music.durationS * 1000L, startPos);
    }
}
