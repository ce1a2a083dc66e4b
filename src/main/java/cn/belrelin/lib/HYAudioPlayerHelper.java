/*
 * Keeps HYAudioPlayer instances under integer handles for native code. Each control call is posted
 * to the UI thread, and the map is read and changed only there. When a player finishes, the event
 * moves to the GL thread and then to the native onFinish with the handle. getDuration is separate
 * and reads a file's length in milliseconds from its metadata.
 */
package cn.belrelin.lib;

import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.util.SparseArray;

import org.cocos2dx.lib.Cocos2dxHelper;

public class HYAudioPlayerHelper {
    /**
     * Read and written only inside UI-thread runnables, so no lock is used.
     */
    private static SparseArray<HYAudioPlayer> mPlayerArray = new SparseArray<>();
    /**
     * The next handle, counting from 0; handles are not reused after removal.
     */
    private static int mObjectTag = 0;

    public static int createPlayer() {
        // The handle is returned before the player is stored; calls posted later from the same
        // thread run after the insert, so they find it.
        final int index = mObjectTag;
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = new HYAudioPlayer(new HYAudioPlayer.PlayerCallback() {
                    @Override
                    public void onFinish() {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                __onFinish(index);
                            }
                        });
                    }
                });
                mPlayerArray.put(index, player);
            }
        });
        mObjectTag++;
        return index;
    }

    /**
     * Stops playback before dropping the player; an unknown handle is ignored, as in the calls
     * below.
     */
    public static void removePlayer(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.stop();
                    mPlayerArray.remove(index);
                }
            }
        });
    }

    public static void play(final int index, final String path) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.play(path);
                }
            }
        });
    }

    public static void stop(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.stop();
                }
            }
        });
    }

    public static void pause(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.pause();
                }
            }
        });
    }

    public static void resume(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioPlayer player = mPlayerArray.get(index);
                if (player != null) {
                    player.resume();
                }
            }
        });
    }
    private static native void onFinish(final int index);

    /**
     * Runs on the GL thread, where the finish callback posts it.
     */
    public static void __onFinish(final int index){
        onFinish(index);
    }

    /**
     * Returns the duration metadata in milliseconds cast to int, or -1 when it is missing or the
     * file cannot be read; the retriever is released in every case.
     */
    public static int getDuration(String filePath) {
        int duration = -1;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            String duration_ = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration_ != null) {
                duration = (int) Long.parseLong(duration_);
            }
        } catch (Exception ex) {
            Log.e("HYAudioPlayerHelper", "getDuration error: " + filePath, ex);
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
                Log.e("HYAudioPlayerHelper", "release error", ex);
            }
        }
        return duration;
    }
}
