/*
 * Stand-in for the Cocos engine's recorder: start() records 16 kHz mono 16-bit PCM with
 * android.media.AudioRecord on its own thread and hands each frame to the engine's native side
 * (nativeOnFrame, stubs/jni/cocos_native.c), which writes it into the buffer the recognizer
 * registered and calls its onRecordAudioFrame. stop() ends the recording.
 */
package org.cocos2dx.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Cocos2dxMicrophone {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_BYTES = 6400;
    private static volatile Thread sRecorder;

    public static synchronized void start() {
        if (sRecorder == null) {
            sRecorder = new Thread(Cocos2dxMicrophone::record, "Cocos2dxMicrophone");
            sRecorder.start();
        }
    }

    public static synchronized void stop() throws InterruptedException {
        Thread recorder = sRecorder;
        sRecorder = null;
        if (recorder != null) {
            recorder.join();
        }
    }

    private static void record() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, FRAME_BYTES * 2);
        byte[] frame = new byte[FRAME_BYTES];
        record.startRecording();
        while (sRecorder == Thread.currentThread()) {
            int read = record.read(frame, 0, FRAME_BYTES);
            if (read > 0) {
                nativeOnFrame(frame, read);
            }
        }
        record.stop();
        record.release();
    }

    private static native boolean nativeOnFrame(byte[] pcm, int length);
}
