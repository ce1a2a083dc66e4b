/*
 * Robolectric tests of HYAudioRecorderHelper, HYAudioRecorder, HYAudioRecorderMp3 and the
 * RecordFactory MP3 recorder, with a shadowed microphone feeding a steady 440 Hz tone. Recordings
 * are checked by decoding the MP3 with JLayer and measuring the tone's frequency from its zero
 * crossings. Finishes are checked as HYAudioRecorderHelper.onFinish(index, path) calls on the
 * script side or through a RecorderCallback. The tests cover the microphone permission request and
 * its answer, stopping by stop or by removing the recorder, two record calls in a row, an
 * unwritable path, and a recording that ends at its own time bound.
 */
package cn.belrelin.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import cn.altenia.voiceutil.record.RecordFactory;
import cn.altenia.voiceutil.record.RecordManagerI;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class HYAudioRecorderHelperTest {
    /**
     * The microphone permission, granted up front or answered through onRequestPermissionsResult
     * in the tests.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    private Cocos2dxActivity activity;
    private File dir;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Cocos2dxActivity.class);
        dir = new File(activity.getFilesDir(), "voice");
        ScriptSide.clear();
        // The microphone: a 440 Hz tone at 16 kHz, as fast as it is read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter carries across reads, so the tone's phase runs on without a jump
            // between buffers.
            long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size / 2; i++, n++) {
                    // 440 Hz sampled at 16000 Hz is about 36.4 samples a period, peaking at 10000.
                    short s = (short) (10000 * Math.sin(2 * Math.PI * 440 * n / 16000));
                    data[offset + 2 * i] = (byte) s;
                    data[offset + 2 * i + 1] = (byte) (s >> 8);
                }
                // Every requested byte is reported as read at once, so the recorder never waits on
                // the source.
                return size;
            }
        });
    }

    /** Decodes an MP3 file; checks it is 16 kHz mono, the 440 Hz tone; gives its sample count. */
    private static int decodeTone(File file) throws Exception {
        int samples = 0, crossings = 0, peak = 0, sign = 0, first = 0, last = 0;
        try (InputStream in = new FileInputStream(file)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            for (Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                assertEquals(16000, out.getSampleFrequency());
                assertEquals(1, out.getChannelCount());
                for (int i = 0; i < out.getBufferLength(); i++, samples++) {
                    short s = out.getBuffer()[i];
                    peak = Math.max(peak, Math.abs(s));
                    // Values within ±1000 count as neither sign, so small ripples near zero left
                    // by encoding are not taken as crossings.
                    int sg = s > 1000 ? 1 : s < -1000 ? -1 : 0;
                    if (sg != 0 && sg != sign) {
                        // The first sign seen is not a crossing; first marks the sample at the
                        // first real one.
                        if (sign != 0 && crossings++ == 0) {
                            first = samples;
                        }
                        last = samples;
                        sign = sg;
                    }
                }
            }
        }
        assertTrue("peak " + peak, peak > 8000);
        // crossings - 1 half periods lie between first and last; for example, 1761 crossings over
        // 32000 samples give 1760 / 2 / 2.0 = 440 Hz.
        double hz = (crossings - 1) / 2.0 / ((last - first) / 16000.0);
        assertTrue(hz + " Hz", Math.abs(hz - 440) < 5);
        return samples;
    }

    private static void awaitSize(File file) throws InterruptedException {
        // Polls every 20 ms for up to about 10 s until 8000 encoded bytes are on disk, so the stop
        // comes after real audio was written.
        for (int i = 0; i < 500 && file.length() < 8000; i++) {
            Thread.sleep(20);
        }
        assertTrue(file.length() >= 8000);
    }

    @Test
    public void recordsMp3AndReportsItWhenStopped() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        int index = HYAudioRecorderHelper.createRecorder();
        // The path has no extension; the recorder is expected to write a.mp3.
        HYAudioRecorderHelper.record(index, dir + "/a");
        File mp3 = new File(dir, "a.mp3");
        awaitSize(mp3);
        HYAudioRecorderHelper.stop(index);
        assertEquals("HYAudioRecorderHelper.onFinish(" + index + ", \"" + mp3.getAbsolutePath() + "\")",
                ScriptSide.await("HYAudioRecorderHelper.onFinish", 5000));
        // 32000 samples is two seconds at 16 kHz.
        assertTrue(decodeTone(mp3) >= 32000);
        // removing the stopped recorder reports nothing more
        HYAudioRecorderHelper.removeRecorder(index);
        Thread.sleep(100);
        // The one recorded call is the finish that stop reported.
        assertEquals(1, ScriptSide.calls().size());
    }

    @Test
    public void recordAsksForTheMicrophoneAndRecordsOnceGranted() throws Exception {
        int index = HYAudioRecorderHelper.createRecorder();
        HYAudioRecorderHelper.record(index, dir + "/b");
        // Without the permission, record asks for it under request code 3000 and does not start.
        assertEquals(3000, shadowOf(activity).getLastRequestedPermission().requestCode);
        File mp3 = new File(dir, "b.mp3");
        // A denial under the right code and a grant under another code both leave the recording
        // unstarted.
        HYAudioRecorderHelper.onRequestPermissionsResult(3000, MIC, new int[] {PackageManager.PERMISSION_DENIED});
        HYAudioRecorderHelper.onRequestPermissionsResult(1, MIC, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(mp3.exists());

        // As the game activity hands the answer on.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        // Only with the permission held and a grant under code 3000 does the pending recording
        // start.
        HYAudioRecorderHelper.onRequestPermissionsResult(3000, MIC, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitSize(mp3);
        // Removing the recorder stops it: the finished file is reported, and later stops find nothing.
        HYAudioRecorderHelper.removeRecorder(index);
        assertEquals("HYAudioRecorderHelper.onFinish(" + index + ", \"" + mp3.getAbsolutePath() + "\")",
                ScriptSide.await("HYAudioRecorderHelper.onFinish", 5000));
        decodeTone(mp3);
        // A stop after removal finds no recorder, so the call count stays at one.
        HYAudioRecorderHelper.stop(index);
        Thread.sleep(100);
        assertEquals(1, ScriptSide.calls().size());
    }

    @Test
    public void recordersReportTheirOwnFilesAndSurviveAnUnwritablePath() throws Exception {
        final List<String> done = new ArrayList<>();
        HYAudioRecorder.RecorderCallback cb = new HYAudioRecorder.RecorderCallback() {
            @Override
            public void onFinish(String filePath) {
                done.add(filePath);
            }

            @Override
            public void onVolumeNum(float volume) {
            }
        };
        HYAudioRecorder amr = new HYAudioRecorder(cb);
        amr.record(dir + "/a");
        // HYAudioRecorder writes .amr files; after stop the callback must have seen a.amr and then
        // b.amr, so starting b did not lose a's report.
        amr.record(dir + "/b");
        amr.stop();
        assertEquals(Arrays.asList(dir + "/a.amr", dir + "/b.amr"), done);

        // a folder where a file is
        File file = new File(activity.getFilesDir(), "f");
        file.createNewFile();
        HYAudioRecorderMp3 mp3 = new HYAudioRecorderMp3(cb);
        mp3.record(file + "/c");
        mp3.stop();
        // The MP3 recording into a path under a plain file reports nothing, and neither record nor
        // stop throws.
        assertEquals(2, done.size());
    }

    @Test
    public void recordingEndsByItselfAtItsBound() throws Exception {
        RecordManagerI record = RecordFactory.getMp3RecordInstance();
        assertNull(record.getFile());
        File mp3 = new File(dir, "c.mp3");
        // Records into the given file with a bound of 2 seconds, after which the recorder stops by
        // itself.
        record.startRecordCreateFile(2, mp3.getPath());
        // Polls up to about 10 s for the recorder to stop on its own.
        for (int i = 0; i < 500 && record.isRecordIng(); i++) {
            Thread.sleep(20);
        }
        assertFalse(record.isRecordIng());
        assertEquals(mp3, record.getFile());
        // Two seconds, plus the encoder's delay and last frame's padding.
        int samples = decodeTone(mp3);
        // The upper bound is 32000 plus three 576-sample frames, that is 33728.
        assertTrue(samples + " samples", samples >= 32000 && samples < 32000 + 3 * 576);
        RecordFactory.release(record);
    }
}
