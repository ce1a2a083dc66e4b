/*
 * Records, cancels and plays AMR voice clips through AMRClient's static s_ methods, checking the
 * MediaRecorder settings and the script callbacks keyed by a callback number. Recording reports a
 * level with callLuaFunctionWithString(n, level), and stopping or cancelling releases the callback
 * with releaseLuaFunction(n). Playback reports "play finish." once the shadowed media has played
 * to its end.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.cocos2dx.lib.ScriptSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AMRClientTest {
    private static ShadowMediaRecorder recorder() {
        // Reads the private "recoder" field of the client from initClient, then its "recorder"
        // MediaRecorder, by reflection; the field names are used as they stand.
        Object recoder = ReflectionHelpers.getField(AMRClient.initClient(), "recoder");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(recoder, "recorder"));
    }

    @Test
    public void recordsAmrWithLevelsStopsCancelsAndPlays() throws Exception {
        ScriptSide.clear();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice/a.amr");
        AMRClient.s_recordStart(file.getPath(), 3);
        ShadowMediaRecorder rec = recorder();
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, rec.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, rec.getAudioEncoder());
        assertEquals(file.getPath(), rec.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        // no sound under Robolectric: level 0
        assertNotNull(ScriptSide.await("callLuaFunctionWithString(3, \"0\")", 2000));
        // Robolectric's recorder writes no file, so the test creates one to check that stop keeps
        // it and cancel deletes it.
        assertTrue(file.createNewFile());
        AMRClient.s_recordStop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertNotNull(ScriptSide.await("releaseLuaFunction(3)", 0));
        assertTrue(file.exists());

        AMRClient.s_recordStart(file.getPath(), 4);
        AMRClient.s_recordCancel();
        assertFalse(file.exists());
        assertNotNull(ScriptSide.await("releaseLuaFunction(4)", 0));

        ScriptSide.clear();
        assertTrue(file.createNewFile());
        // Every source plays as media 600 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        AMRClient.s_playStart(file.getPath(), 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // At 500 ms the clip is still playing, so no callback yet; 200 ms more passes its 600 ms
        // end.
        assertNull(ScriptSide.await("callLuaFunctionWithString(5", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("callLuaFunctionWithString(5, \"play finish.\")", ScriptSide.await("callLuaFunctionWithString(5", 0));
    }
}
