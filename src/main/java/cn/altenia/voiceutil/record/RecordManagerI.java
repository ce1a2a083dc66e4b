package cn.altenia.voiceutil.record;

import java.io.File;
import java.io.IOException;

/**
 * A recorder of the microphone into a file.
 */
public interface RecordManagerI {
    /**
     * True while a recording is being written. It turns false by itself once maxSeconds is
     * reached.
     */
    boolean isRecordIng();

    /**
     * Creates the file at path and records into it on the recorder's own thread until stopRecord
     * or until maxSeconds seconds of audio are recorded.
     */
    void startRecordCreateFile(int maxSeconds, String path) throws IOException;

    /** Ends the recording and returns once its file is complete. */
    void stopRecord();

    /**
     * The file of the last recording, or null before the first one and once a stopRecord found no
     * recording to end.
     */
    File getFile();
}
