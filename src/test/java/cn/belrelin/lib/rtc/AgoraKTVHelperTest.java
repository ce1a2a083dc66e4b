/*
 * Robolectric tests of AgoraKTVHelper running on an AgoraRTCHelper engine, with instances
 * addressed by integer index. Every result reaches the script side as
 * AgoraKTVHelper.nativeOnCallback(index, "event", json), and the tests filter these calls by index
 * and event name. Results pass through the main looper and then the GL thread, so settle advances
 * the looper's virtual clock and drains the GL thread before callbacks are checked. setUp creates
 * and initializes the engine before the KTV instance because initKTVApi needs the current engine,
 * and tearDown destroys them in reverse order. The tests cover setup and release, loading songs
 * and lyrics, singing with role switches, pitch scoring, and catalogue queries with their retries.
 */
package cn.belrelin.lib.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.agora.musiccontentcenter.IAgoraMusicContentCenter;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.ScriptSide;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AgoraKTVHelperTest {
    /**
     * Catalogue song codes; each test expects its own load, lyric and scoring outcomes for them.
     */
    private static final String MORNING = "6625526600000001";
    private static final String RIVER = "6625526600000002";
    private static final String EVENING = "6625526600000004";
    private int rtc;
    private int ktv;

    @Before
    public void setUp() {
        Robolectric.setupActivity(Cocos2dxActivity.class);
        ScriptSide.clear();
        // the microphone hears a steady tone, 8 periods in each 1024-sample frame, at about a device's pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // The 10 ms pause per read keeps the capture thread from spinning; an
                    // interrupt ends the read with 0 bytes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2) {
                    // i / 2 % 128 is the sample's place in a 128-sample period, so a 1024-sample
                    // frame holds 8 periods peaking at 8000.
                    short sample = (short) (8000 * Math.sin(Math.PI * (i / 2 % 128) / 64));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // Rounds the byte count down to even, since only whole 16-bit samples were filled.
                return size & ~1;
            }
        });
        rtc = AgoraRTCHelper.createInstance();
        AgoraRTCHelper.initialize(rtc, "test-app");
        ktv = AgoraKTVHelper.createInstance();
    }

    @After
    public void tearDown() {
        AgoraKTVHelper.destroyInstance(ktv);
        AgoraRTCHelper.destroyInstance(rtc);
    }

    private int init(int index, String rtmToken) {
        // The uid is 100 plus the instance index, so each instance has its own; the metadata check
        // in the singing test relies on it.
        return AgoraKTVHelper.initKTVApi(index, rtc, "test-app", rtmToken, "room", 100 + index, "chorus", "", 10);
    }

    /** Lets the main looper's clock run on (the catalogue's answers, the player, the karaoke view), then the GL thread. */
    private static void settle(long ms) throws InterruptedException {
        // idleFor advances the looper's virtual clock by ms and runs everything that falls due,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Two rounds, so a GL task queued by one that ran in the first round has also run before
        // settle returns.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Cocos2dxHelper.runOnGLThread(done::countDown);
            // Fails if the GL thread does not reach the marker within 2 s.
            assertTrue(done.await(2, TimeUnit.SECONDS));
        }
    }

    private static List<String> events(int index, String event) {
        // The index followed by ", \"" keeps index 1 from matching 10; an empty event matches
        // every callback of the instance.
        String prefix = "AgoraKTVHelper.nativeOnCallback(" + index + ", \"" + event;
        return ScriptSide.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    private String last(String event) {
        List<String> all = events(ktv, event);
        // An empty string lets contains-assertions fail with a message instead of an index
        // exception.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    @Test
    public void setUpNeedsTheCurrentEngineAndNothingArrivesAfterRelease() throws Exception {
        AgoraRTCHelper.destroyInstance(rtc);
        // With the engine destroyed, init fails with -1.
        assertEquals(-1, init(ktv, "rtm"));
        rtc = AgoraRTCHelper.createInstance();
        AgoraRTCHelper.initialize(rtc, "test-app");
        assertEquals(0, init(ktv, "rtm"));
        assertEquals(0, AgoraKTVHelper.renewToken(ktv, "rtm-2", "chorus-token"));
        assertEquals(0, AgoraKTVHelper.renewInnerDataStreamId(ktv));

        AgoraKTVHelper.loadMusicBySongCode(ktv, MORNING, 1, 2);
        // Released before the load's answers are processed.
        AgoraKTVHelper.releaseKTVApi(ktv);
        settle(0);
        // Nothing from the pending load may reach the script after release.
        assertEquals(List.of(), events(ktv, ""));
        assertEquals(-1, AgoraKTVHelper.renewInnerDataStreamId(ktv));
        AgoraKTVHelper.destroyInstance(ktv);
        // Once destroyed, the index no longer accepts an init.
        assertEquals(-1, init(ktv, "rtm"));
    }

    @Test
    public void songsLoadByCodeInEachModeAndByUrl() throws Exception {
        assertEquals(0, init(ktv, "rtm"));
        // A code that is not a number and an unknown code yield one progress and one fail callback
        // between them.
        AgoraKTVHelper.loadMusicBySongCode(ktv, "not-a-code", 1, 2);
        AgoraKTVHelper.loadMusicBySongCode(ktv, "42", 1, 0);
        settle(0);
        assertEquals(List.of("onMusicLoadProgress", "onMusicLoadFail"),
                events(ktv, "").stream().map(c -> c.split("\"")[1]).collect(Collectors.toList()));
        assertTrue(last("onMusicLoadFail").contains("{\"songCode\":\"42\",\"reason\":1}"));

        AgoraKTVHelper.loadMusicBySongCode(ktv, MORNING, 1, 0);
        settle(0);
        assertTrue(last("onMusicLoadProgress").contains("\"percent\":100,\"status\":0"));
        assertTrue(last("onMusicLoadSuccess").contains("{\"songCode\":\"" + MORNING + "\",\"lyricUrl\":\"\"}"));
        AgoraKTVHelper.loadMusicBySongCode(ktv, EVENING, 1, 1);
        settle(0);
        // Loading EVENING in mode 1 fails with reason 0.
        assertTrue(last("onMusicLoadFail").contains("{\"songCode\":\"" + EVENING + "\",\"reason\":0}"));
        AgoraKTVHelper.loadMusicBySongCode(ktv, RIVER, 1, 2);
        settle(0);
        // Mode 2 loads the lyric too: its .lrc URL comes back, followed by one onLyricData.
        assertTrue(last("onMusicLoadSuccess").contains(".lrc\"}"));
        assertEquals(1, events(ktv, "onLyricData").size());
        // Preloading accepts a known song code and rejects an invalid one with -1.
        assertEquals(0, AgoraKTVHelper.preloadMusic(ktv, EVENING));
        assertEquals(-1, AgoraKTVHelper.preloadMusic(ktv, "x"));

        int byUrl = AgoraKTVHelper.createInstance();
        // This instance gets an empty RTM token and loads by URL only; preloading by code gives
        // -1.
        assertEquals(0, init(byUrl, ""));
        assertEquals(-1, AgoraKTVHelper.preloadMusic(byUrl, MORNING));
        File song = File.createTempFile("song", ".mp3");
        AgoraKTVHelper.loadMusicByUrl(byUrl, song.getPath(), "", 1, 1);
        AgoraKTVHelper.loadMusicByUrl(byUrl, "/no/such.mp3", "s-1", 1, 0);
        AgoraKTVHelper.loadMusicByUrl(byUrl, "file://" + song.getPath(), "", 1, 2);
        settle(0);
        List<String> states = events(byUrl, "onMusicPlayerStateChanged");
        assertEquals(4, states.size());
        assertTrue(states.get(1), states.get(1).contains("{\"state\":100,\"error\":-10,\"isLocal\":true,\"songIdentifier\":\"s-1\"}"));
        // The fourth state event reports state 2.
        assertTrue(states.get(3), states.get(3).contains("\"state\":2,"));
        AgoraKTVHelper.destroyInstance(byUrl);
    }

    @Test
    public void lyricsArriveForTheCurrentSongOnly() throws Exception {
        init(ktv, "rtm");
        AgoraKTVHelper.loadMusicBySongCode(ktv, RIVER, 1, 0);
        settle(0);
        // MORNING is not the loaded song, so its lyric request is refused with -1.
        assertEquals(-1, AgoraKTVHelper.loadLyricBySongCode(ktv, MORNING));
        assertEquals(0, AgoraKTVHelper.loadLyricBySongCode(ktv, RIVER));
        settle(0);
        assertTrue(last("onLyricDownloadSuccess").contains("\"songCode\":\"" + RIVER + "\""));

        AgoraKTVHelper.loadMusicBySongCode(ktv, EVENING, 1, 0);
        // Asked before settling, while EVENING is the current song.
        assertEquals(0, AgoraKTVHelper.loadLyricBySongCode(ktv, EVENING));
        settle(0);
        assertTrue(last("onLyricDownloadFail").contains("\"reason\":\"download_or_extract_failed\""));
        // A second request for the same song is accepted again, then the song changes before its
        // answer is processed.
        assertEquals(0, AgoraKTVHelper.loadLyricBySongCode(ktv, EVENING));
        AgoraKTVHelper.loadMusicBySongCode(ktv, MORNING, 1, 0);
        settle(0);
        // Only the RIVER success and the first EVENING failure are delivered; the later EVENING
        // answer, for a song no longer current, is not.
        assertEquals(2, events(ktv, "onLyricDownload").size());
    }

    @Test
    public void singingPlaysTheSongSwitchesRolesAndTellsTheRoomTheLyricTime() throws Exception {
        init(ktv, "rtm");
        int audience = AgoraKTVHelper.createInstance();
        init(audience, "rtm");
        // Both instances join sync session s1, so the audience receives the singer's metadata.
        AgoraKTVHelper.setSyncSession(ktv, "s1");
        AgoraKTVHelper.setSyncSession(audience, "s1");
        AgoraKTVHelper.loadMusicBySongCode(ktv, MORNING, 1, 0);
        // 7 is not a role and is refused with -1.
        assertEquals(-1, AgoraKTVHelper.switchSingerRole(ktv, 7));
        assertEquals(0, AgoraKTVHelper.switchSingerRole(ktv, 0));
        // A second switch issued before the first settles fails with reason 1; only the first
        // succeeds.
        assertEquals(0, AgoraKTVHelper.switchSingerRole(ktv, 1));
        settle(0);
        assertTrue(last("onSwitchRoleSuccess").contains("{\"newRole\":0,\"songIdentifier\":\"" + MORNING + "\"}"));
        assertTrue(last("onSingerRoleChanged").contains("{\"oldRole\":3,\"newRole\":0}"));
        assertTrue(last("onSwitchRoleFail").contains("\"reason\":1,"));

        assertEquals(0, AgoraKTVHelper.startSing(ktv, MORNING, 0));
        // One second of virtual time takes the player to 1000 ms.
        settle(1000);
        assertTrue(last("onMusicPlayerPositionChanged").contains("\"position_ms\":1000,"));
        List<String> heard = events(audience, "onAudioMetadataReceived");
        // The audience's first metadata message carries the singer's uid, 100 plus its index, at
        // 100 ms.
        assertTrue(heard.get(0), heard.get(0).contains("{\"uid\":" + (100 + ktv) + ",\"posMs\":100,\"lrcPosMs\":100,"));
        // The tenth message, at 1000 ms, shows a lyric time of 800 and names the song.
        assertTrue(heard.get(9), heard.get(9).contains("\"posMs\":1000,\"lrcPosMs\":800,\"songId\":\"" + MORNING));

        assertEquals(0, AgoraKTVHelper.pauseSing(ktv));
        settle(500);
        // After the pause the player reports state 4.
        assertTrue(last("onMusicPlayerStateChanged").contains("\"state\":4,"));
        assertEquals(0, AgoraKTVHelper.resumeSing(ktv));
        assertEquals(0, AgoraKTVHelper.seekSing(ktv, 5000));
        settle(100);
        // A seek to 5000 plus 100 ms of play gives 5100.
        assertTrue(last("onMusicPlayerPositionChanged").contains("\"position_ms\":5100,"));
        assertEquals(0, AgoraKTVHelper.stopSing(ktv));
        settle(0);
        assertTrue(last("onMusicPlayerStateChanged").contains("\"state\":7,"));
        // Stopping returns the role from 0 to 3 without another onSwitchRoleSuccess.
        assertTrue(last("onSingerRoleChanged").contains("{\"oldRole\":0,\"newRole\":3}"));
        assertEquals(1, events(ktv, "onSwitchRoleSuccess").size());
        AgoraKTVHelper.destroyInstance(audience);
    }

    @Test
    public void sungLinesAreScoredWhileASyncSessionIsSet() throws Exception {
        init(ktv, "rtm");
        AgoraKTVHelper.setSyncSession(ktv, "s1");
        // Mode 2, so the lyric lines are loaded for scoring.
        AgoraKTVHelper.loadMusicBySongCode(ktv, MORNING, 1, 2);
        settle(0);
        AgoraKTVHelper.switchSingerRole(ktv, 0);
        AgoraKTVHelper.startSing(ktv, MORNING, 0);
        // Waits in real time, up to 5 s, for the first pitch callback from the microphone tone.
        assertNotNull(ScriptSide.await("AgoraKTVHelper.nativeOnCallback(" + ktv + ", \"onPitch", 5000));
        settle(2100);
        // The steady tone scores 100 on the first of the song's 4 lines.
        assertTrue(last("onScore"), last("onScore").contains("{\"score\":100,\"cumulativeScore\":100,\"lineIndex\":0,"
                + "\"lineCount\":4,\"songIdentifier\":\"" + MORNING + "\",\"songSessionId\":\"s1\"}"));

        // external scoring from here: the helper gives no pitch scores, and the lyric starts again
        assertEquals(0, AgoraKTVHelper.setScoreConfig(ktv, false, 500));
        settle(2000);
        assertTrue(last("onScore"), last("onScore").contains("{\"score\":0,\"cumulativeScore\":0,\"lineIndex\":1,"));
        AgoraKTVHelper.setSyncSession(ktv, "");
        settle(2000);
        // With the sync session cleared no further score arrives, so the count stays at 2.
        assertEquals(2, events(ktv, "onScore").size());
        AgoraKTVHelper.setMicStatus(ktv, false);
        // With the mic off, pitch is reported as 0.
        assertNotNull(ScriptSide.await("AgoraKTVHelper.nativeOnCallback(" + ktv + ", \"onPitch\", \"{\"pitch\":0}", 5000));
    }

    @Test
    public void catalogueAnswersChartsCollectionsAndSearches() throws Exception {
        init(ktv, "rtm");
        // fetchMusicCharts returns "" here, and the charts arrive later as a callback.
        assertEquals("", AgoraKTVHelper.fetchMusicCharts(ktv));
        AgoraKTVHelper.fetchMusicCollections(ktv, 2, 1, 10, "{}");
        // Page 2 with page size 1: of the 2 matches, the second is returned.
        AgoraKTVHelper.searchMusic(ktv, "LIN QING", 2, 1, "{}");
        settle(1000);
        assertEquals(1, events(ktv, "onMusicChartsResult").size());
        assertTrue(last("onMusicChartsResult").contains("\"status\":0,\"result\":[{\"musicChartId\":1,\"musicChartName\":\"热歌榜\"},"));
        String chart = last("onMusicCollectionResult");
        // The collection reports a total of 2, with "Evening Tea" and a lyricCount of 0.
        assertTrue(chart, chart.contains("\"total\":2,") && chart.contains("\"name\":\"Evening Tea\"") && chart.contains("\"lyricCount\":0"));
        String found = last("onSearchMusicResult");
        assertTrue(found, found.contains("\"page\":2,\"pageSize\":1,\"total\":2,\"songs\":[{\"songCode\":\"6625526600000003\""));
    }

    @Test
    public void aChartReplyLaterThanTheRetryGivesOneResult() throws Exception {
        init(ktv, "rtm");
        // Only this first request is answered late; the retry after it is answered at once.
        IAgoraMusicContentCenter.answerDelayMs = 1000;
        AgoraKTVHelper.fetchMusicCharts(ktv);
        IAgoraMusicContentCenter.answerDelayMs = 0;
        // 600 ms reaches the retry, and 1000 more lets the delayed first answer arrive as well.
        settle(600);
        settle(1000);
        // The late answer does not produce a second result.
        assertEquals(1, events(ktv, "onMusicChartsResult").size());
    }

    @Test
    public void chartsEndWithMinusOneWhenTheCatalogueNeverAnswers() throws Exception {
        // Initialized with an empty RTM token, under which the test expects no catalogue answer.
        init(ktv, "");
        AgoraKTVHelper.fetchMusicCharts(ktv);
        // 26 rounds of 600 ms: nothing has arrived after 25 rounds (15000 ms), and the -1 result
        // comes only after the 26th (15600 ms).
        for (int attempt = 0; attempt <= 25; attempt++) {
            assertEquals(List.of(), events(ktv, "onMusicChartsResult"));
            settle(600);
        }
        assertEquals(List.of("AgoraKTVHelper.nativeOnCallback(" + ktv
                + ", \"onMusicChartsResult\", \"{\"requestId\":\"\",\"status\":-1,\"result\":[]}\")"),
                events(ktv, "onMusicChartsResult"));
    }
}
