/*
 * Records the microphone to an AMR-WB file at the given path plus ".amr", creating the parent
 * directory if needed. While recording, a background thread reports the normalized peak amplitude
 * about every 100 ms through onVolumeNum. stop ends the recording, reports the file path through
 * onFinish and releases the MediaRecorder. The isRunning flag is shared between the caller's
 * thread and the volume thread.
 */
package cn.belrelin.lib;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class HYAudioRecorder {
    protected static String TAG = "HYAudioRecorder";
    private MediaRecorder recorder = null;
    protected RecorderCallback recorderCallback;
    private String filePath;
    /**
     * Set when recording starts and cleared by stop or a failed start; it ends the volume loop and
     * decides whether stop calls onFinish.
     */
    private volatile boolean isRunning = false;
    private Thread volumeThread = null;

    HYAudioRecorder(RecorderCallback callback) {
        recorderCallback = callback;
    }

    public void record(String path) {
        try {
            // Stops any earlier recording first; that one's onFinish fires, with its own path,
            // before this one starts.
            stop();
            // For example, "/x/rec" records to "/x/rec.amr".
            filePath = path + ".amr";
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Mono at a 16 kHz sampling rate with a bit rate of 18250, set before the output
            // format and encoder.
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(18250);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            recorder.setAudioChannels(1);

            // The directory is the part before the last "/"; a path without "/" makes substring
            // throw, which the catch below handles.
            File dirFile = new File(filePath.substring(0, filePath.lastIndexOf("/")));
            if (!dirFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dirFile.mkdirs();
            }

            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();

            isRunning = true;
            volumeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (isRunning && !Thread.currentThread().isInterrupted()) {
                            // The peak since the last call, divided by 32768, gives about 0 to 1,
                            // e.g. 16384 gives 0.5.
                            double amp = recorder.getMaxAmplitude() / 32768d;
                            Log.d(TAG, "volume val:" + amp);
                            recorderCallback.onVolumeNum((float)amp);

                            // SystemClock.sleep keeps an interrupt from stop for the loop's check,
                            // so this thread ends even if a new recording sets isRunning again.
                            SystemClock.sleep(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            volumeThread.start();
        } catch (Exception e) {
            // A failed start clears the flag and releases the recorder, so a later stop does not
            // call onFinish.
            e.printStackTrace();
            isRunning = false;
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Interrupts the volume thread first; onFinish fires only when the recording had started, and
     * if recorder.stop throws, it is skipped but the recorder is still released.
     */
    public void stop(){
        if (volumeThread != null) {
            volumeThread.interrupt();
            volumeThread = null;
        }

        if(recorder != null) {
            try {
                if (isRunning) {
                    recorder.stop();
                    recorderCallback.onFinish(filePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isRunning = false;
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Stops and releases any recording still running.
     */
    public void onDestroy() {
        stop();
    }

    /**
     * onVolumeNum is called on the volume thread, and onFinish on whichever thread calls stop or
     * record.
     */
    interface RecorderCallback {
        abstract public void onFinish(String filePath);
        abstract public void onVolumeNum(float volume);
    }
}
