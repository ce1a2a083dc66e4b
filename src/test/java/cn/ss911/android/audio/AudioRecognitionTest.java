/*
 * Drives AudioRecognition through AgoraRTCHelper and Cocos2dxMicrophone, with a Robolectric
 * AudioRecord that plays back one fixed sample. A speech session fed 32000 bytes reports progress
 * and then a final alinui result to the script. A raw microphone session sends its frames as hex
 * pcmData calls. setUp starts a Cocos2dxActivity, lets HYAndroidUtils send to the script and
 * creates the recognizer before each test.
 */
package cn.ss911.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.belrelin.lib.HYAndroidUtils;
import cn.belrelin.lib.rtc.AgoraRTCHelper;

import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxMicrophone;
import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecognitionTest {
    @Before
    public void setUp() {
        Cocos2dxActivity activity = Robolectric.setupActivity(Cocos2dxActivity.class);
        HYAndroidUtils.isCanSendToJs = true;
        ScriptSide.clear();
        // as MainActivity.onCreate does
        AudioRecognition.newIns(activity);
    }

    /** The microphone hears bytes of one repeated 16-bit sample, then nothing, at about a device's pace. */
    private static void microphoneHears(int bytes, short sample) {
        // Bytes left to hand out, shared across the reads made by the recording thread.
        AtomicInteger left = new AtomicInteger(bytes);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // The pause paces reads like a device; an interrupt ends the read with no
                    // data.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Takes what is left, up to size, rounded down to an even count so no sample is
                // split; with 1 byte left, 0 comes back.
                int n = Math.min(size, left.get()) & ~1;
                left.addAndGet(-n);
                for (int i = offset; i < offset + n; i += 2) {
                    // Little-endian: the low byte goes first, so 0x0201 is written as 01 then 02.
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                return n;
            }
        });
    }

    private static String awaitCall(String part) throws InterruptedException {
        // Polls every 50 ms up to 100 times, about 5 s, and returns null if no recorded call
        // contains part.
        for (int i = 0; i < 100; i++) {
            for (String call : ScriptSide.calls()) {
                if (call.contains(part)) {
                    return call;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void speechIsRecognizedFromTheEnginesFramesAndIdleFramesGoToTheScript() throws Exception {
        int id = AgoraRTCHelper.createInstance();
        AgoraRTCHelper.initialize(id, "test-app");
        // An empty token is refused with -2, while a non-empty one starts the session.
        assertEquals(-2, AgoraRTCHelper.startSpeech(id, "app-key", "", 0));
        assertEquals(0, AgoraRTCHelper.startSpeech(id, "app-key", "token", 0));
        // 32000 bytes are 16000 samples, which the test expects to be reported as 1000 ms heard.
        microphoneHears(32000, (short) 8000);
        assertEquals(0, AgoraRTCHelper.regPcmData(id, 3200));
        assertNotNull(awaitCall("heard 1000 ms"));
        assertEquals(0, AgoraRTCHelper.stopSpeech(id));
        // The final result arrives after stopSpeech, as an alinui command that still carries the
        // heard text.
        String result = awaitCall("1`9`0`");
        assertTrue(result, result.contains("\"cmd\":\"alinui\"") && result.contains("heard 1000 ms"));
        AgoraRTCHelper.destroyInstance(id);

        // 8 bytes of 0x0201 make four samples, so the frame's msg is 01 02 written four times in
        // hex.
        microphoneHears(8, (short) 0x0201);
        Cocos2dxMicrophone.start();
        try {
            String frame = awaitCall("\"cmd\":\"pcmData\"");
            assertTrue(frame, frame.contains("\"msg\":\"0102010201020102\""));
        } finally {
            // Stopping in finally keeps the microphone from running on if the assertion fails.
            Cocos2dxMicrophone.stop();
        }
    }
}
