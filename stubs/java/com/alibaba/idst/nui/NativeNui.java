/*
 * Stand-in for Alibaba NUI speech (com.alibaba.idst.nui.NativeNui), a cloud speech recognizer that
 * cannot be reached here. initialize keeps the callback; startDialog runs the dialog on its own
 * thread, which pulls 16-bit PCM through onNuiNeedAudioData and reports a partial result each time
 * it hears voice; stopDialog ends the dialog, which then reports the final result. The result text
 * tells how much voice it heard (samples louder than VOICE_LEVEL, at the sample rate setParams
 * gave), so it follows the audio it was given; silence gives an empty text.
 */
package com.alibaba.idst.nui;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeNui {
    private static final int VOICE_LEVEL = 1000;

    private INativeNuiCallback mCallback;
    private int mSampleRate = 16000;
    private volatile Thread mDialog;

    public int initialize(INativeNuiCallback callback, String parameters, Constants.LogLevel level, boolean saveLog) {
        mCallback = callback;
        return 0;
    }

    public int setParams(String params) {
        try {
            mSampleRate = new JSONObject(params).getJSONObject("nls_config").optInt("sample_rate", mSampleRate);
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    public synchronized int startDialog(Constants.VadMode vadMode, String dialogParams) {
        if (mCallback == null || mDialog != null) {
            return -1;
        }
        mDialog = new Thread(this::dialog, "NativeNui-dialog");
        mDialog.start();
        return 0;
    }

    public synchronized int stopDialog() {
        if (mDialog == null) {
            return -1;
        }
        mDialog = null;
        return 0;
    }

    /** Ends a running dialog and drops the callback; initialize may be called again. */
    public synchronized int release() {
        mDialog = null;
        mCallback = null;
        return 0;
    }

    private void dialog() {
        INativeNuiCallback callback = mCallback;
        int rate = mSampleRate;
        byte[] chunk = new byte[rate / 10 * 2];
        long voiced = 0;
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        while (mDialog == Thread.currentThread()) {
            int read = callback.onNuiNeedAudioData(chunk, chunk.length);
            int heard = 0;
            for (int i = 0; i + 1 < read; i += 2) {
                if (Math.abs((short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8))) >= VOICE_LEVEL) {
                    heard++;
                }
            }
            if (heard > 0) {
                voiced += heard;
                callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, 0, null,
                        result(false, voiced * 1000 / rate));
            } else if (read <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_RESULT, 0, 0, null, result(true, voiced * 1000 / rate));
    }

    private static AsrResult result(boolean finish, long voicedMs) {
        AsrResult result = new AsrResult();
        result.finish = finish;
        try {
            result.asrResult = new JSONObject()
                    .put("header", new JSONObject()
                            .put("name", finish ? "RecognitionCompleted" : "RecognitionResultChanged")
                            .put("status", 20000000))
                    .put("payload", new JSONObject().put("result", voicedMs > 0 ? "heard " + voicedMs + " ms" : ""))
                    .toString();
        } catch (JSONException e) {
            result.asrResult = "";
        }
        return result;
    }
}
