/*
 * Records MP3 files through the voice library's record manager, and reports the finished file's
 * absolute path to the callback when stopped.
 */
package cn.belrelin.lib;

import android.util.Log;

import cn.altenia.voiceutil.record.RecordFactory;
import cn.altenia.voiceutil.record.RecordManagerI;

import java.io.File;
import java.io.IOException;

public class HYAudioRecorderMp3 extends HYAudioRecorder {
    private RecordManagerI record = null;

    HYAudioRecorderMp3(RecorderCallback callback) {
        super(callback);
        record = RecordFactory.getMp3RecordInstance();
    }

    @Override
    public void record(String filePath) {
        try {
            // A recording already in progress is stopped first, so each call starts a new file.
            if (record.isRecordIng()) {
                record.stopRecord();
            }
            String recordPath = filePath;
            // Checks for ".mp3" anywhere in the path, so "a.mp3.tmp" stays as given while "voice"
            // becomes "voice.mp3".
            if (recordPath.indexOf(".mp3") == -1) {
                recordPath += ".mp3";
            }
            record.startRecordCreateFile(99999, recordPath);
        } catch (IOException e) {
            // The recording fails without a file, so a later stop reports nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        record.stopRecord();
        File file = record.getFile();
        // When the manager has no file, no finish is reported.
        if (file != null) {
            String audioPath = file.getAbsolutePath();
            Log.d(TAG, "audioPath:" + audioPath);
            recorderCallback.onFinish(audioPath);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RecordFactory.release(record);
    }
}
