package cn.ss911.android;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AmrRecoder {
	private static final String TAG="AmrRecoder";
    private MediaRecorder recorder;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private String filePath;
    // -1000 means no Lua callback registered
    private int luaFun=-1000;
    private static AmrRecoder MyAmrRecoder;
    public String getFilePath() {
		return filePath;
	}
	/**
	 * The callback id is stored even when a recording is already running and the call does nothing
	 * else.
	 */
	public void start(String filepath,final int luaFun) {
    	this.luaFun=luaFun;
    	Log.d(TAG, "file path:"+filepath+" luafun"+luaFun);
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setAudioEncodingBitRate(5150);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Expects at least one "/" in the path; without one lastIndexOf returns -1 and
            // substring throws.
            File f = new File(filepath.substring(0, filepath.lastIndexOf("/")));
            if (!f.exists()) {
            	f.mkdirs();
			}
            recorder.setOutputFile(filepath);
            // Set before prepare(), so a failed prepare still leaves this path for s_recordCancel
            // to delete.
            filePath=filepath;
            try {
               recorder.prepare();
            } catch (IOException e) {
               Log.e(TAG, "prepare() failed");
               recorder.release();
               recorder = null;
               return;
            }
            Log.v(TAG, "start record:"+filepath);
            recorder.start();
            
            // Drops any timer left from an earlier run so only one level callback fires.
            if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
			
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Under the recorder's lock, and only while this is still its task, so a stop()
					// waits for a running report and none follows it.
					synchronized (AmrRecoder.this) {
						if (mTimerTask != this) {
							return;
						}
						// scale the amplitude (0..32767) to a 0..9 level
						int vuSize = 10 * recorder.getMaxAmplitude() / 32768;
						Log.d(TAG, "vuSize="+vuSize);
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFun, ""+vuSize);
					}
				}
			};
			mTimer = new Timer();
			// The first level report comes after 100 ms, then one every 300 ms on the timer's own
			// thread.
			mTimer.schedule(mTimerTask, 100, 300);
        }
    }
    public boolean isRunning() {
		return recorder != null;
	}
    public synchronized void stop() {
    	Log.v(TAG, "stop record");
    	// The timer is stopped before release, and a report already running is waited for, so the
    	// task never reads a released recorder.
    	if (mTimer != null) {
			mTimer.cancel();
			mTimerTask.cancel();
			mTimer = null;
			mTimerTask = null;
		}
    	if (recorder != null) {
            recorder.release();
            recorder = null;
            if (luaFun!=-1000) {
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFun);
			}
            filePath=null;
        }
    }
    
}
