/*
 * Robolectric tests of HYAudioPlayerHelper and HYAudioPlayer that play MP3s encoded on the fly and
 * a hand-built AMR file. Each PCM buffer written to an AudioTrack is captured with its track's
 * sample rate and its writing thread. The PcmTrack shadow blocks every write until the test
 * releases a permit, so a test can hold playback at a chosen write, pause, stop or start other
 * players, and then let it run on. Finished playback appears on the script side as
 * HYAudioPlayerHelper.onFinish(index), which the tests await, and tearDown releases permits so no
 * writer thread stays blocked.
 */
package cn.belrelin.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.sound.sampled.AudioFormat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ScriptSide;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HYAudioPlayerHelperTest.PcmTrack.class)
public class HYAudioPlayerHelperTest {
    /** Robolectric's AudioTrack drops short[] writes: this one keeps each, and its track's rate. */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * The three lists grow in step, so one index gives a write's samples, its track rate and
         * the thread that made it.
         */
        static final List<short[]> writes = new ArrayList<>();
        static final List<Integer> rates = new ArrayList<>();
        static final List<Thread> threads = new ArrayList<>();
        /** One permit lets one write return. */
        static final Semaphore permits = new Semaphore(0);
        /**
         * The shadowed track, read for the sample rate it was built with.
         */
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Player threads write concurrently, so the three lists are appended under one lock to
            // keep their indexes aligned.
            synchronized (writes) {
                // Only the written slice is kept, as a copy, so it stays as written if the
                // caller's array changes later.
                writes.add(Arrays.copyOfRange(data, offset, offset + size));
                rates.add(track.getSampleRate());
                threads.add(Thread.currentThread());
            }
            // Blocks until the test releases a permit; returning size reports the whole slice as
            // written.
            permits.acquireUninterruptibly();
            return size;
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        Robolectric.setupActivity(Cocos2dxActivity.class);
        ScriptSide.clear();
        PcmTrack.writes.clear();
        PcmTrack.rates.clear();
        PcmTrack.threads.clear();
        // Permits left over from an earlier test would let writes through unchecked, so they are
        // drained.
        PcmTrack.permits.drainPermits();
    }

    @After
    public void tearDown() {
        // Releases enough permits for any writer still blocked in a write to return.
        PcmTrack.permits.release(1000);
    }

    /** A mono MP3 of a tone with the given peak (0: silence). */
    private String mp3(int rate, int samples, int peak) throws Exception {
        return mp3(rate, samples, peak, 1);
    }

    /** The same with ch channels, the tone in each. */
    private String mp3(int rate, int samples, int peak, int ch) throws Exception {
        // Encodes 16-bit signed little-endian PCM at 64 kbit/s at the lowest quality setting, in
        // mono or stereo mode according to ch.
        LameEncoder lame = new LameEncoder(new AudioFormat(rate, 16, ch, true, false), 64,
                ch == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_STEREO, LameEncoder.QUALITY_LOWEST, false);
        // samples becomes the count of interleaved 16-bit values; for example, 1600 stereo frames
        // give 3200 values and 6400 bytes.
        samples *= ch;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // i / ch is an integer frame index, so both channels of a frame get the same value;
            // the phase steps 0.2 radians per frame, about 31 frames a period.
            short v = (short) (peak * Math.sin(i / ch * 0.2));
            // Low byte first, then high byte, to match the little-endian format.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        // The output buffer is 8192 bytes larger than the PCM, so both the encoded data and the
        // final flush fit.
        byte[] buf = new byte[pcm.length + 8192];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(buf, 0, lame.encodeBuffer(pcm, 0, pcm.length, buf));
        mp3.write(buf, 0, lame.encodeFinish(buf));
        // The name carries the parameters, with samples already multiplied by ch, so files made
        // with different settings in one test get different names.
        File file = dir.newFile(rate + "-" + samples + "-" + peak + "-" + ch + ".mp3");
        Files.write(file.toPath(), mp3.toByteArray());
        return file.getPath();
    }

    /** Waits for the count of writes to reach count. */
    private static int writes(int count) throws InterruptedException {
        // Polls every 10 ms for at most about 5 s and returns the count reached without failing,
        // leaving the check to the caller.
        for (int i = 0; i < 500 && PcmTrack.writes.size() < count; i++) {
            Thread.sleep(10);
        }
        return PcmTrack.writes.size();
    }

    /**
     * The largest absolute sample in one captured write, used to tell the tone from silence or
     * from a mix.
     */
    private static int peak(int write) {
        int peak = 0;
        for (short s : PcmTrack.writes.get(write)) {
            peak = Math.max(peak, Math.abs(s));
        }
        return peak;
    }

    private static String finished(int index, long timeoutMs) throws InterruptedException {
        // Gives null when no finish call for this index arrives within the timeout.
        return ScriptSide.await("HYAudioPlayerHelper.onFinish(" + index + ")", timeoutMs);
    }

    @Test
    public void filesPlayAtTheirRatesAndReportTheirEnd() throws Exception {
        // Every write goes through at once, since this test checks rates and lengths, not timing.
        PcmTrack.permits.release(1000);
        int index = HYAudioPlayerHelper.createPlayer();
        String mp3 = mp3(44100, 4410, 10000);
        HYAudioPlayerHelper.play(index, mp3);
        assertNotNull(finished(index, 5000));
        // the first frame is read for the rate; then the encoder's delay, the tone, its padding
        assertEquals(Arrays.asList(44100, 44100, 44100, 44100, 44100), PcmTrack.rates);
        // The fifth write is one whole MPEG-1 frame of 1152 mono samples.
        assertEquals(1152, PcmTrack.writes.get(4).length);
        // The third write carries the tone close to its 10000 peak.
        assertTrue(peak(2) > 9000);

        // "#!AMR\n", then frames of a header byte (type 7: 31 bytes) and their payload
        byte[] amr = Arrays.copyOf("#!AMR\n".getBytes(), 6 + 3 * 32);
        // Offsets 6, 38 and 70 start the three 32-byte frames; 7 << 3 puts the frame type in the
        // header byte's type bits, and the payload stays zero.
        amr[6] = amr[38] = amr[70] = 7 << 3;
        String path = dir.newFile("v.amr").getPath();
        Files.write(new File(path).toPath(), amr);
        // Clearing makes the await below match only this second playback's finish.
        ScriptSide.clear();
        HYAudioPlayerHelper.play(index, path);
        assertNotNull(finished(index, 5000));
        // 160 samples at 8000 Hz fill 320 on the 16000 Hz track
        assertEquals(Arrays.asList(16000, 16000, 16000), PcmTrack.rates.subList(5, 8));
        // Index 7 is the third and last AMR write.
        assertEquals(320, PcmTrack.writes.get(7).length);
        HYAudioPlayerHelper.removePlayer(index);

        // the lengths read from the files: the MP3's six frames, the three AMR frames
        assertEquals(157, HYAudioPlayerHelper.getDuration(mp3));
        assertEquals(60, HYAudioPlayerHelper.getDuration(path));
        assertEquals(-1, HYAudioPlayerHelper.getDuration("/sdcard/none.mp3"));
    }

    @Test
    public void stereoAndOtherRatesAreConvertedToTheirTrack() throws Exception {
        PcmTrack.permits.release(1000);
        int index = HYAudioPlayerHelper.createPlayer();
        HYAudioPlayerHelper.play(index, mp3(16000, 1600, 10000, 2));
        assertNotNull(finished(index, 5000));
        ScriptSide.clear();
        HYAudioPlayerHelper.play(index, mp3(8000, 800, 10000));
        assertNotNull(finished(index, 5000));
        // The last write belongs to the 8000 Hz file.
        int last = PcmTrack.writes.size() - 1;
        // a frame: 576 stereo pairs at 16000 Hz, 576 samples at 8000 Hz, on mono 16000 Hz tracks
        assertEquals(Arrays.asList(16000, 576, 16000, 1152), Arrays.asList(PcmTrack.rates.get(0),
                PcmTrack.writes.get(0).length, PcmTrack.rates.get(last), PcmTrack.writes.get(last).length));
    }

    @Test
    public void pauseAllAndQuickResumeKeepOneWriter() throws Exception {
        // No permits are given yet, so the first write blocks and the pause and resume land while
        // a writer is stuck inside it.
        int index = HYAudioPlayerHelper.createPlayer();
        HYAudioPlayerHelper.play(index, mp3(16000, 8000, 10000));
        writes(1);
        HYAudioPlayer.pauseAll();
        HYAudioPlayer.resumeAll();
        // A second write can appear while the first is still held; the test waits for it before
        // letting every write through.
        writes(2);
        PcmTrack.permits.release(1000);
        assertNotNull(finished(index, 5000));
        // From the third write on, every write must come from one thread, so the quick resume did
        // not leave two writers on the track.
        assertEquals(1, new HashSet<>(PcmTrack.threads.subList(2, PcmTrack.threads.size())).size());
    }

    @Test
    public void filesPlayingAtOnceAreMixed() throws Exception {
        int tone = HYAudioPlayerHelper.createPlayer();
        int quiet = HYAudioPlayerHelper.createPlayer();
        HYAudioPlayerHelper.play(tone, mp3(16000, 4800, 10000));
        // The silent file starts only after the tone's first write, so their later writes overlap.
        writes(1);
        HYAudioPlayerHelper.play(quiet, mp3(16000, 1600, 0));
        PcmTrack.permits.release(1000);
        assertNotNull(finished(tone, 5000));
        assertNotNull(finished(quiet, 5000));
        // averaged with the silence while both play, then the tone alone
        assertTrue(peak(3) > 4500 && peak(3) < 5000);
        // Write 8 comes after the 1600-sample silent file has ended, so it is the tone at full
        // level.
        assertTrue(peak(8) > 9000);
    }

    @Test
    public void stopAllStopsTheQueuedFiles() throws Exception {
        int first = HYAudioPlayerHelper.createPlayer();
        int second = HYAudioPlayerHelper.createPlayer();
        int third = HYAudioPlayerHelper.createPlayer();
        HYAudioPlayerHelper.play(first, mp3(16000, 3200, 10000));
        HYAudioPlayerHelper.play(second, mp3(16000, 3300, 10000));
        writes(1);
        // stopAll comes while the first file's first write is held and the second file has been
        // started.
        HYAudioPlayer.stopAll();
        PcmTrack.permits.release(1000);
        // The sleep lets the stopped players finish whatever they still write, so stopped marks
        // where the third file's writes begin.
        Thread.sleep(100);
        int stopped = PcmTrack.writes.size();
        // The third tone peaks at 1000, far below the stopped files' 10000.
        HYAudioPlayerHelper.play(third, mp3(16000, 8000, 1000));
        assertNotNull(finished(third, 5000));
        // only the quiet third is heard and finishes
        assertEquals(1, ScriptSide.calls().size());
        for (int i = stopped; i < PcmTrack.writes.size(); i++) {
            // A write above 1500 would mean a stopped file was still being mixed in.
            assertTrue(peak(i) < 1500);
        }
    }

    @Test
    public void pausedFileWaitsAndStoppedFileDoesNotFinish() throws Exception {
        int index = HYAudioPlayerHelper.createPlayer();
        HYAudioPlayerHelper.play(index, mp3(44100, 4410, 10000));
        writes(1);
        HYAudioPlayerHelper.pause(index);
        // One permit lets only the held first write return, and no second write may start during
        // the 300 ms pause.
        PcmTrack.permits.release();
        Thread.sleep(300);
        assertEquals(1, PcmTrack.writes.size());
        HYAudioPlayerHelper.resume(index);
        // Resuming brings the second write, which blocks again because no permits are left.
        assertEquals(2, writes(2));
        // Stopped while that write is held; once it is released, no finish call and no further
        // write may follow.
        HYAudioPlayerHelper.stop(index);
        PcmTrack.permits.release(1000);
        assertNull(finished(index, 300));
        assertEquals(2, PcmTrack.writes.size());
    }
}
