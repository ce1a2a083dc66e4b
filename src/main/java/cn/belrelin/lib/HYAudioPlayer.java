/*
 * Plays one file per instance as a TrackItem on a single HYAudioTrackPlayer shared by all
 * instances; instance methods control only this object's item, while the static methods act on the
 * shared player as a whole.
 */
package cn.belrelin.lib;

import android.util.Log;

public class HYAudioPlayer {
    private static String TAG = "HYAudioPlayer";
    private PlayerCallback playerCallback;
    private HYAudioTrackPlayer.TrackItem item = null;
    /**
     * Created on the first play; until then stopAll, pauseAll and resumeAll do nothing.
     */
    private static HYAudioTrackPlayer sTrackPlayer;

    public HYAudioPlayer(PlayerCallback cb) {
        Log.d(TAG, "HYAudioPlayer()");
        playerCallback = cb;
    }

    public void play(String filePath){
        if (sTrackPlayer == null) {
            sTrackPlayer = new HYAudioTrackPlayer();
        }

        // Stops the previous item first, so each instance holds at most one item.
        stop();

        // TrackItem is an inner class of the shared player; its finish is passed on to this
        // instance's callback.
        item = sTrackPlayer.new TrackItem(filePath, new HYAudioTrackPlayer.ItemOnFinish() {
            @Override
            public void onFinish() {
                playerCallback.onFinish();
            }
        });

        sTrackPlayer.addItem(item);
    }

    public void stop(){
        if (item != null) {
            item.stop();
            item = null;
        }
    }

    public void pause(){
        if (item != null) {
            item.pause();
        }
    }

    public void resume(){
        if (item != null) {
            item.resume();
        }
    }

    public static void stopAll() {
        if (sTrackPlayer != null) {
            sTrackPlayer.stop();
        }
    }

    public static void pauseAll() {
        if (sTrackPlayer != null) {
            sTrackPlayer.pause();
        }
    }

    public static void resumeAll() {
        if (sTrackPlayer != null) {
            sTrackPlayer.resume();
        }
    }

    interface PlayerCallback {
        public void onFinish();
    }
}
