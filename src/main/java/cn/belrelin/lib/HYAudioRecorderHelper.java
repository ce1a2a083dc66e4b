/*
 * Keeps a static table of MP3 recorders keyed by integer handles for the native side, and moves
 * its calls onto the UI thread. createRecorder returns a handle at once, but the recorder is built
 * and stored by a later UI-thread task. Every read, insert and removal of the table happens inside
 * such tasks. Recording first checks the microphone permission. When the permission is missing,
 * the request goes out and the stored handle and path are replayed once onRequestPermissionsResult
 * sees code 3000 granted. Finish and volume callbacks are posted to the GL thread and handed to
 * the native methods together with the handle.
 */
package cn.belrelin.lib;

import android.Manifest;
import android.app.Activity;
import android.util.SparseArray;

import org.cocos2dx.lib.Cocos2dxHelper;

public class HYAudioRecorderHelper {
    /**
     * Handle-to-recorder table with no locking; the code here touches it only inside UI-thread
     * tasks.
     */
    private static SparseArray<HYAudioRecorder> mRecoderArray = new SparseArray<>();
    /**
     * Next handle to hand out; it only grows, so a removed handle is never given out again.
     */
    private static int mObjectTag = 0;
    /**
     * Last record request, kept with recordPath for replay after the permission result; a second
     * record call before that result overwrites both.
     */
    private static int recordIndex;
    private static String recordPath;

    public static int createRecorder() {
        // Captured now so the UI task and both callbacks use the handle returned below, even
        // though mObjectTag moves on before the task runs.
        final int index = mObjectTag;
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorderMp3 mp = new HYAudioRecorderMp3(new HYAudioRecorder.RecorderCallback() {
                    @Override
                    public void onFinish(String filePath) {
                        // Both callbacks are posted to the GL thread before reaching native code,
                        // and each carries the captured handle.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                __onFinish(index, filePath);
                            }
                        });
                    }

                    @Override
                    public void onVolumeNum(float volume) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                __onVolumeNum(index, volume);
                            }
                        });
                    }
                });
                // Until this task runs, record, stop and removeRecorder on this handle find no
                // entry and do nothing.
                mRecoderArray.put(index, mp);
            }
        });
        ++mObjectTag;
        return index;
    }

    public static void removeRecorder(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorder recorder = mRecoderArray.get(index);
                if (recorder != null) {
                    recorder.onDestroy();
                    mRecoderArray.remove(index);
                }
            }
        });
    }

    private static final int REQUEST_RECORD_AUDIO = 3000;

    public static void record(final int index, String filePath) {
        recordIndex = index;
        recordPath = filePath;

        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        Activity activity = Cocos2dxHelper.getActivity();
        // With the permission already held, recording starts now; otherwise it waits for
        // onRequestPermissionsResult.
        if (HYHelper.checkPermission(activity, permissions)) {
            doRecord(index, filePath);
        } else {
            HYHelper.requestPermissions(activity, permissions, REQUEST_RECORD_AUDIO);
        }
    }

    public static void stop(final int index) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorder recorder = mRecoderArray.get(index);
                if (recorder != null) {
                    recorder.stop();
                }
            }
        });
    }

    private static void doRecord(final int index, final String filePath) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HYAudioRecorder recorder = mRecoderArray.get(index);
                if (recorder != null) {
                    recorder.record(filePath);
                }
            }
        });
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // Replays only the most recent record call, and does nothing when the request is
            // denied or cancelled.
            if (HYHelper.isPermissionsGranted(permissions, grantResults)) {
                doRecord(recordIndex, recordPath);
            }
        }
    }

    public static void __onVolumeNum(int index, float volume) {
        onVolumeNum(index, volume);
    }

    public static void __onFinish(int index, String filePath) {
        onFinish(index, filePath);
    }

    private static native void onVolumeNum(int index, float volume);

    private static native void onFinish(int index, String filePath);
}
