package cn.altenia.voiceutil.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone as 16 kHz mono PCM on its own thread and encodes it with LAME into an
 * MP3 file at 32 kbit/s.
 */
class Mp3RecordManager implements RecordManagerI {
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 32;
    /**
     * volatile because stopRecord clears it from the caller's thread while the encoding thread
     * polls it. encode also clears it when the loop ends by itself.
     */
    private volatile boolean recording = false;
    private Thread thread;
    private File file;

    @Override
    public boolean isRecordIng() {
        return recording;
    }

    @Override
    public void startRecordCreateFile(int maxSeconds, String path) throws IOException {
        // Any earlier recording is ended and joined first, so only one AudioRecord and one output
        // stream are ever open at a time.
        stopRecord();
        File target = new File(path);
        File dir = target.getAbsoluteFile().getParentFile();
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        // Creates or truncates the file; a failure here throws before any recording starts.
        final OutputStream out = new FileOutputStream(target);
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        // 16-bit mono is 2 bytes per sample, e.g. 60 s gives 2 × 16000 × 60 = 1,920,000 bytes of
        // PCM.
        final long maxBytes = 2L * SAMPLE_RATE * maxSeconds;
        // Set before the thread starts, so getFile and isRecordIng reflect the new recording as
        // soon as this returns.
        file = target;
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode(audioRecord, out, bufferSize, maxBytes);
            }
        }, "Mp3Record");
        thread.start();
    }

    private void encode(AudioRecord audioRecord, OutputStream out, int bufferSize, long maxBytes) {
        LameEncoder encoder = new LameEncoder(
                new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = new byte[bufferSize];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        long recorded = 0;
        try {
            while (recording && recorded < maxBytes) {
                // Never reads past maxBytes, so the PCM stops at exactly maxSeconds of audio.
                int read = audioRecord.read(pcm, 0, (int) Math.min(pcm.length, maxBytes - recorded));
                // A negative count is an AudioRecord error code. It ends the loop, but the encoder
                // is still flushed.
                if (read < 0) {
                    break;
                }
                recorded += read;
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
            }
            // Flushes the frames LAME still holds, after both a stop and the time limit.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            encoder.close();
            audioRecord.stop();
            audioRecord.release();
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared last, so isRecordIng turns false only after the file is closed.
            recording = false;
        }
    }

    @Override
    public void stopRecord() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        } else {
            file = null;
        }
    }

    @Override
    public File getFile() {
        return file;
    }
}
