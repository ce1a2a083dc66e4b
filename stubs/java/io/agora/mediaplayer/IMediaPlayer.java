/*
 * Stand-in for the Agora media player (io.agora.mediaplayer.IMediaPlayer; here a class holding the
 * working player). No sound is played. open takes a local file that exists (a path or a file: URL)
 * or an http(s) stream; while playing, the position follows the clock, is reported every 100 ms on
 * the main looper, and a source of known length completes at its end. Every state change goes to
 * the observers with its reason; a call the state does not allow answers PLAYER_REASON_INVALID_STATE.
 */
package io.agora.mediaplayer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.mediaplayer.Constants.MediaPlayerReason;
import io.agora.mediaplayer.Constants.MediaPlayerState;

public class IMediaPlayer {
    private static final long TICK_MS = 100;

    /**
     * Position reports run on the main looper here. The SDK's observer callbacks come from an SDK
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<IMediaPlayerObserver> mObservers = new CopyOnWriteArrayList<>();
    private final Runnable mTick = this::tick;
    private MediaPlayerState mState = MediaPlayerState.PLAYER_STATE_IDLE;
    /** ms; 0 while unknown (a stream, or a file whose length cannot be read) */
    private long mDuration;
    private long mPosition;
    /** When the position last started counting; -1 while not playing. */
    private long mSince = -1;
    private int mPlayoutTrack;
    private int mPublishTrack;

    public int registerPlayerObserver(IMediaPlayerObserver observer) {
        mObservers.addIfAbsent(observer);
        return 0;
    }

    /**
     * Opening finishes inside this call here. The OPENING and then OPEN_COMPLETED or FAILED
     * reports reach the observers on the caller's thread before open returns, and a failure is
     * returned as a negative reason. The SDK opens asynchronously: it returns at once and reports
     * the result later through onPlayerStateChanged.
     */
    public int open(String url, long startPos) {
        if (url == null || url.isEmpty() || startPos < 0) {
            return openFailed(MediaPlayerReason.PLAYER_REASON_INVALID_ARGUMENTS);
        }
        Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return opened(0, startPos);
        }
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : url;
        return path != null && new File(path).isFile() ? opened(lengthOf(path), startPos)
                : openFailed(MediaPlayerReason.PLAYER_REASON_URL_NOT_FOUND);
    }

    private static long lengthOf(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    protected synchronized int opened(long duration, long startPos) {
        halt(MediaPlayerState.PLAYER_STATE_OPENING, MediaPlayerReason.PLAYER_REASON_NONE);
        mDuration = duration;
        mPosition = startPos;
        change(MediaPlayerState.PLAYER_STATE_OPEN_COMPLETED, MediaPlayerReason.PLAYER_REASON_NONE);
        return 0;
    }

    protected synchronized int openFailed(MediaPlayerReason reason) {
        halt(MediaPlayerState.PLAYER_STATE_OPENING, MediaPlayerReason.PLAYER_REASON_NONE);
        change(MediaPlayerState.PLAYER_STATE_FAILED, reason);
        return MediaPlayerReason.getValue(reason);
    }

    public synchronized int play() {
        if (mState == MediaPlayerState.PLAYER_STATE_PLAYBACK_COMPLETED) {
            mPosition = 0;
        } else if (mState != MediaPlayerState.PLAYER_STATE_OPEN_COMPLETED && mState != MediaPlayerState.PLAYER_STATE_PAUSED) {
            return invalidState();
        }
        mSince = SystemClock.elapsedRealtime();
        change(MediaPlayerState.PLAYER_STATE_PLAYING, MediaPlayerReason.PLAYER_REASON_NONE);
        mHandler.postDelayed(mTick, TICK_MS);
        return 0;
    }

    public synchronized int pause() {
        if (mState != MediaPlayerState.PLAYER_STATE_PLAYING) {
            return invalidState();
        }
        halt(MediaPlayerState.PLAYER_STATE_PAUSED, MediaPlayerReason.PLAYER_REASON_NONE);
        return 0;
    }

    public synchronized int resume() {
        return mState == MediaPlayerState.PLAYER_STATE_PAUSED ? play() : invalidState();
    }

    public synchronized int stop() {
        if (mState == MediaPlayerState.PLAYER_STATE_IDLE || mState == MediaPlayerState.PLAYER_STATE_STOPPED) {
            return invalidState();
        }
        halt(MediaPlayerState.PLAYER_STATE_STOPPED, MediaPlayerReason.PLAYER_REASON_NONE);
        mPosition = 0;
        return 0;
    }

    public synchronized int seek(long newPos) {
        boolean open = mState == MediaPlayerState.PLAYER_STATE_OPEN_COMPLETED
                || mState == MediaPlayerState.PLAYER_STATE_PLAYING || mState == MediaPlayerState.PLAYER_STATE_PAUSED;
        if (!open) {
            return invalidState();
        }
        if (newPos < 0 || (mDuration > 0 && newPos > mDuration)) {
            return MediaPlayerReason.getValue(MediaPlayerReason.PLAYER_REASON_INVALID_ARGUMENTS);
        }
        mPosition = newPos;
        mSince = mSince < 0 ? -1 : SystemClock.elapsedRealtime();
        return 0;
    }

    public synchronized long getPlayPosition() {
        long position = mPosition + (mSince < 0 ? 0 : SystemClock.elapsedRealtime() - mSince);
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    public synchronized long getDuration() {
        return mDuration;
    }

    public synchronized MediaPlayerState getState() {
        return mState;
    }

    /** Track 0 is the original singing, track 1 the accompaniment. */
    public synchronized int selectMultiAudioTrack(int playoutTrackIndex, int publishTrackIndex) {
        if (playoutTrackIndex < 0 || playoutTrackIndex > 1 || publishTrackIndex < 0 || publishTrackIndex > 1) {
            return MediaPlayerReason.getValue(MediaPlayerReason.PLAYER_REASON_INVALID_ARGUMENTS);
        }
        mPlayoutTrack = playoutTrackIndex;
        mPublishTrack = publishTrackIndex;
        return 0;
    }

    public synchronized int destroy() {
        mHandler.removeCallbacks(mTick);
        mObservers.clear();
        mState = MediaPlayerState.PLAYER_STATE_IDLE;
        return 0;
    }

    private synchronized void tick() {
        if (mState != MediaPlayerState.PLAYER_STATE_PLAYING) {
            return;
        }
        long position = getPlayPosition();
        if (mDuration > 0 && position >= mDuration) {
            halt(MediaPlayerState.PLAYER_STATE_PLAYBACK_COMPLETED, MediaPlayerReason.PLAYER_REASON_NONE);
            return;
        }
        for (IMediaPlayerObserver observer : mObservers) {
            observer.onPositionChanged(position, System.currentTimeMillis());
        }
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /** Stops counting the position (kept) and the reports, and moves to the state. */
    private void halt(MediaPlayerState state, MediaPlayerReason reason) {
        mPosition = getPlayPosition();
        mSince = -1;
        mHandler.removeCallbacks(mTick);
        change(state, reason);
    }

    private int invalidState() {
        return MediaPlayerReason.getValue(MediaPlayerReason.PLAYER_REASON_INVALID_STATE);
    }

    private void change(MediaPlayerState state, MediaPlayerReason reason) {
        mState = state;
        for (IMediaPlayerObserver observer : mObservers) {
            observer.onPlayerStateChanged(state, reason);
        }
    }
}
