/*
 * Plays one audio file at a time with MediaPlayer and reports completion to a Lua function through
 * the Cocos2d-x bridge. A non-null player marks playback in progress, so start() does nothing
 * while one is active. Completion or stop() releases the player and the Lua handle.
 */
package cn.ss911.android;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AmrPlayer {
	private static final String TAG="AmrPlayer";
	
    /**
     * Null when idle; set by start() and cleared on completion, by stop() or by a failed prepare.
     */
    private MediaPlayer player;
    // -1000 means no Lua callback registered
    private int luaFun=-1000;
    private static AmrPlayer MyAmrPlayer;
    public void start(String filepath,final int luaFun) {
    	if (player == null) {
    		Log.v("AmrPlayer", "i start play:"+filepath);
            player = new MediaPlayer();
            this.luaFun=luaFun;
            // The listener captures the luaFun parameter rather than the field, so it calls back
            // the handle this playback was started with.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
		            player.release();
		            player = null;
		            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFun, "play finish.");
		            if (luaFun!=-1000) {
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFun);
					}
		            Log.v("AmrPlayer", "play over");
				}
			});
            FileInputStream fis = null;
            // The file's descriptor is passed to setDataSource, and the stream is closed in
            // finally after prepare and start have run. On an IOException the player is released
            // and nulled, so a later start() can try again.
            try {
            	File file=new File(filepath);
				fis = new FileInputStream(file);
				player.setDataSource(fis.getFD());
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
				
				 Log.e(TAG, "prepare() failed");
		         player.release();
		         player = null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
    	}
    }
    public void stop() {
    	Log.v("AmrPlayer", "stop play");
    	if (player != null) {
            player.release();
            player = null;
            // Releases the Lua callback when playback is stopped early; completion releases it
            // itself.
            if (luaFun!=-1000) {
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFun);
			}
        }
    }
    /**
     * True from a successful start() until completion or stop().
     */
    public boolean isRunning() {
		return player != null;
	}
}
