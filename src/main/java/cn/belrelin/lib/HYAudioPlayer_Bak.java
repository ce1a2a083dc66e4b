/*
 * Plays one file per instance directly with a MediaPlayer, offering the same play, stop, pause,
 * resume and finish callback as HYAudioPlayer. Each play releases the previous MediaPlayer and
 * makes a new one.
 */
package cn.belrelin.lib;

import android.media.MediaPlayer;
import android.util.Log;

public class HYAudioPlayer_Bak {
    private static String TAG = "HYAudioPlayer";
    private PlayerCallback playerCallback;
    private MediaPlayer player = null;

    public HYAudioPlayer_Bak(PlayerCallback cb) {
        Log.d(TAG, "HYAudioPlayer()");
        playerCallback = cb;
    }

    /**
     * Errors at any step are only printed; the callback fires only on normal completion.
     */
    public void play(String filePath){
        try {
            stop();
            player = new MediaPlayer();
            player.setDataSource(filePath);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d(TAG, "play finish");
                    playerCallback.onFinish();
                }
            });
            // prepare blocks the calling thread until the file is ready to play.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only while playing, but always releases and drops the player.
     */
    public void stop(){
        if(player != null){
            if(player.isPlaying()){
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    /**
     * Does nothing when there is no player or it is not playing.
     */
    public void pause(){
        if(player != null){
            if(player.isPlaying()){
                player.pause();
            }
        }
    }

    public void resume(){
        if(player != null){
            player.start();
        }
    }

    interface PlayerCallback {
        public void onFinish();
    }
}
