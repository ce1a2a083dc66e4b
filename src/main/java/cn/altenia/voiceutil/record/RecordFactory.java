package cn.altenia.voiceutil.record;

/**
 * Makes the recorders and releases them.
 */
public class RecordFactory {
    /**
     * Each call gives a new, independent recorder.
     */
    public static RecordManagerI getMp3RecordInstance() {
        return new Mp3RecordManager();
    }

    /**
     * Only stops the recording; the recorder can start again afterwards.
     */
    public static void release(RecordManagerI record) {
        record.stopRecord();
    }
}
