/*
 * Drives the RTC helper through its static API, keyed by instance id, under Robolectric. It checks
 * the return codes and what reaches the script side, reading script calls back with
 * ScriptSide.await on a prefix of the expected call text. Each test creates an instance,
 * initializes it with an app id, uses it and destroys it. The tests cover the engine lifecycle,
 * volume indication fed from a shadowed microphone, audio and video controls, and the keep-alive
 * service that runs while a channel is joined.
 */
package cn.belrelin.lib.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ScriptSide;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AgoraRTCHelperTest {
    @Before
    public void setUp() {
        // Each test starts with a fresh activity and an empty record of script calls, so an await
        // cannot match a call left over from an earlier test.
        Robolectric.setupActivity(Cocos2dxActivity.class);
        ScriptSide.clear();
    }

    /**
     * Uses a non-empty app id, the case in which initialize leaves an engine behind; with an empty
     * id getEngine stays null.
     */
    private static int newEngine() {
        int id = AgoraRTCHelper.createInstance();
        AgoraRTCHelper.initialize(id, "test-app");
        return id;
    }

    @Test
    public void channelEventsReachTheScriptUnderTheInstanceId() throws Exception {
        int id = AgoraRTCHelper.createInstance();
        // An empty app id leaves no engine, and controls then answer -1; initializing the same
        // instance again with a real id still works and makes its engine the current one.
        AgoraRTCHelper.initialize(id, "");
        assertNull(AgoraRTCHelper.getEngine(id));
        assertEquals(-1, AgoraRTCHelper.enableLocalAudio(id, true));
        AgoraRTCHelper.initialize(id, "test-app");
        assertSame(AgoraRTCHelper.getEngine(id), AgoraRTCHelper.getCurrentEngine());

        AgoraRTCHelper.joinChannel(id, "token", "room-1", "", 1234);
        // The awaited text is a prefix of the script call, so it matches only this instance id and
        // event name; the payload is then checked for the channel name and uid passed to
        // joinChannel.
        String joined = ScriptSide.await("AgoraRTCHelper.nativeOnCallback(" + id + ", \"onJoinChannelSuccess\"", 2000);
        assertTrue(joined, joined.contains("\"channel\":\"room-1\"") && joined.contains("\"uid\":1234"));
        AgoraRTCHelper.leaveChannel(id);
        assertNotNull(ScriptSide.await("AgoraRTCHelper.nativeOnCallback(" + id + ", \"onLeaveChannel\"", 2000));

        // destroy drops the engine and the current engine, but the id still answers -1; after
        // destroyInstance, joinChannel on the stale id must return quietly and queries still give
        // -1.
        AgoraRTCHelper.destroy(id);
        assertNull(AgoraRTCHelper.getEngine(id));
        assertNull(AgoraRTCHelper.getCurrentEngine());
        assertEquals(-1, AgoraRTCHelper.muteLocalAudioStream(id, true));
        AgoraRTCHelper.destroyInstance(id);
        AgoraRTCHelper.joinChannel(id, "token", "room-1", "", 1234);
        assertEquals(-1, AgoraRTCHelper.isSpeakerphoneEnabled(id));
    }

    /**
     * Written by the test and read by the microphone source, which may run on another thread,
     * hence volatile.
     */
    private static volatile int amplitude;

    /** totalVolume of the next volume indication the script gets. */
    private static int heard(int id) throws Exception {
        // Clearing first means the await can only return an indication recorded after this call,
        // not an older one.
        ScriptSide.clear();
        String call = ScriptSide.await("AgoraRTCHelper.nativeOnCallback(" + id + ", \"onAudioVolumeIndication\"", 2000);
        // The JSON payload is cut from the first '{' to the last '}' of the call text, and only
        // the first speaker's volume is compared with totalVolume.
        JSONObject data = new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
        assertEquals(data.getInt("totalVolume"), data.getJSONArray("speakers").getJSONObject(0).getInt("volume"));
        return data.getInt("totalVolume");
    }

    @Test
    public void volumeIndicationReachesTheScript() throws Exception {
        // the microphone hears a tone of the current amplitude, at about a device's pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // The 5 ms sleep paces reads roughly like a real device; if interrupted, the
                    // read reports 0 bytes.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Writes 16-bit little-endian PCM, low byte first, as a sine with a 64-sample
                // period; e.g. sample 16 gives sin(pi/2) = 1, so 8000 = 0x1F40 is stored as 0x40
                // then 0x1F.
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (amplitude * Math.sin(Math.PI * (i / 2 % 64) / 32));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // Only whole samples are reported: a request of 7 bytes returns 6.
                return size & ~1;
            }
        });
        amplitude = 8000;
        int id = newEngine();
        assertEquals(0, AgoraRTCHelper.enableAudioVolumeIndication(id, 200, 3, true));
        AgoraRTCHelper.joinChannel(id, "token", "room-4", "", 9);
        assertTrue(heard(id) > 0);
        amplitude = 0;
        // One indication may still carry the old amplitude, so it is discarded before expecting 0.
        heard(id); // may have been measured before the silence
        assertEquals(0, heard(id));
        AgoraRTCHelper.destroyInstance(id);
    }

    @Test
    public void audioControlsReachTheEngineAndReturnItsAnswer() {
        int id = newEngine();
        assertEquals(0, AgoraRTCHelper.setDefaultAudioRoutetoSpeakerphone(id, true));
        assertEquals(1, AgoraRTCHelper.isSpeakerphoneEnabled(id));
        assertEquals(0, AgoraRTCHelper.setEnableSpeakerphone(id, false));
        assertEquals(0, AgoraRTCHelper.isSpeakerphoneEnabled(id));
        assertEquals(0, AgoraRTCHelper.muteRemoteAudioStream(id, 5, true));
        assertEquals(0, AgoraRTCHelper.adjustPlaybackSignalVolume(id, 400));
        // Out-of-range values answer -2: a playback volume of 400 passes and 401 fails, as do
        // equalization bands 9 and 10.
        assertEquals(-2, AgoraRTCHelper.adjustPlaybackSignalVolume(id, 401));
        assertEquals(0, AgoraRTCHelper.setLocalVoiceEqualization(id, 9, -15));
        assertEquals(-2, AgoraRTCHelper.setLocalVoiceEqualization(id, 10, 0));

        // The position reads -3 before any mixing starts; startAudioMixing's last argument, 1500,
        // then becomes the reported position.
        assertEquals(-3, AgoraRTCHelper.getAudioMixingCurrentPosition(id));
        assertEquals(0, AgoraRTCHelper.startAudioMixing(id, "/sdcard/bgm.mp3", false, 1, 1500));
        assertEquals(1500, AgoraRTCHelper.getAudioMixingCurrentPosition(id));
        assertEquals(0, AgoraRTCHelper.setAudioMixingPosition(id, 30000));
        assertEquals(30000, AgoraRTCHelper.getAudioMixingCurrentPosition(id));
        assertEquals(0, AgoraRTCHelper.playEffect(id, 1, "/sdcard/clap.mp3", 0, 1.0, 0.0, 100, false, 0));
        assertEquals(0, AgoraRTCHelper.pauseEffect(id, 1));
        // Effect 2 was never played, so stopping it answers -2.
        assertEquals(-2, AgoraRTCHelper.stopEffect(id, 2));
        assertEquals(0, AgoraRTCHelper.setVoiceBeautifierPreset(id, 0x01010100));
        assertEquals(0, AgoraRTCHelper.setAudioScenario(id, 3));

        // startPreview answers -3 until enableVideo has been called on the instance.
        assertEquals(-3, AgoraRTCHelper.startPreview(id, 0));
        AgoraRTCHelper.enableVideo(id);
        assertEquals(0, AgoraRTCHelper.startPreview(id, 0));
        assertEquals(0, AgoraRTCHelper.setLogFilter(id, 0x080f));
        assertEquals(0, AgoraRTCHelper.setParameters(id, "{\"che.audio.enable.ns\":true}"));
        // Text that is not JSON is rejected with -2.
        assertEquals(-2, AgoraRTCHelper.setParameters(id, "ns on"));
        assertEquals(0, AgoraRTCHelper.renewToken(id, "token-2"));
        AgoraRTCHelper.destroyInstance(id);
    }

    private static void assertService(Intent intent) {
        assertEquals(RtcKeepAliveService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void keepAliveRunsWhileInAChannel() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int id = newEngine();
        AgoraRTCHelper.joinChannel(id, "token", "room-2", "", 7);
        // Joining the same channel twice starts the service only once, so the second queued start
        // is null.
        AgoraRTCHelper.joinChannel(id, "token", "room-2", "", 7);
        assertService(app.getNextStartedService());
        assertNull(app.getNextStartedService());

        // The switch stops the running service mid-channel and restarts it when turned back on.
        RtcKeepAliveService.setEnabled(false);
        assertService(app.getNextStoppedService());
        RtcKeepAliveService.setEnabled(true);
        assertService(app.getNextStartedService());
        AgoraRTCHelper.leaveChannel(id);
        assertService(app.getNextStoppedService());

        AgoraRTCHelper.joinChannel(id, "token", "room-3", "", 7);
        assertService(app.getNextStartedService());
        // Destroying the instance while still in a channel also stops the service.
        AgoraRTCHelper.destroyInstance(id);
        assertService(app.getNextStoppedService());
    }
}
