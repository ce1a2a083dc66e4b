/*
 * Stand-in for Agora's music content center (io.agora.musiccontentcenter.IAgoraMusicContentCenter;
 * here a class), the song catalogue server. It answers from the catalogue file
 * io/agora/musiccontentcenter/catalogue.json on the classpath (stubs/resources): the charts, a
 * chart's songs and a keyword search over song names and singers, page by page (pages from 1), and
 * a song's lyric, written into a cache folder and given as a file: URL. Preloading a catalogue song
 * reports its progress and keeps it cached for the player. The answers reach the registered handler
 * on the main looper, as from the network, after answerDelayMs (0 unless a run sets it, for a slow
 * server); until initialized with a token it answers nothing.
 */
package io.agora.musiccontentcenter;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.agora.rtc2.RtcEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAgoraMusicContentCenter {
    private static final int OK = 0;
    private static final int ERROR = 1;
    private static final int LYRIC_LRC = 1;
    private static final List<Music> SONGS = new ArrayList<>();
    private static final Map<Long, String> LYRICS = new HashMap<>();
    private static final List<MusicChartInfo> CHARTS = new ArrayList<>();
    private static final Map<Integer, List<Music>> CHART_SONGS = new HashMap<>();

    static {
        try (InputStream in = IAgoraMusicContentCenter.class.getResourceAsStream("catalogue.json")) {
            JSONObject catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray songs = catalogue.getJSONArray("songs");
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                Music music = new Music();
                music.songCode = song.getLong("songCode");
                music.name = song.getString("name");
                music.singer = song.getString("singer");
                music.poster = song.optString("poster");
                music.releaseTime = song.optString("releaseTime");
                music.type = song.optInt("type");
                music.pitchType = song.optInt("pitchType");
                music.durationS = song.getInt("durationS");
                String lyric = song.optString("lyric");
                music.lyricTypes = lyric.isEmpty() ? new int[0] : new int[] {LYRIC_LRC};
                SONGS.add(music);
                LYRICS.put(music.songCode, lyric);
            }
            JSONArray charts = catalogue.getJSONArray("charts");
            for (int i = 0; i < charts.length(); i++) {
                JSONObject chart = charts.getJSONObject(i);
                MusicChartInfo info = new MusicChartInfo();
                info.type = chart.getInt("type");
                info.name = chart.getString("name");
                CHARTS.add(info);
                List<Music> list = new ArrayList<>();
                JSONArray codes = chart.getJSONArray("songs");
                for (int j = 0; j < codes.length(); j++) {
                    list.add(find(codes.getLong(j)));
                }
                CHART_SONGS.put(info.type, list);
            }
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("cannot read the song catalogue", e);
        }
    }

    private interface Answer {
        void to(IMusicContentCenterEventHandler handler, String requestId);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Long> mCached = ConcurrentHashMap.newKeySet();
    private volatile IMusicContentCenterEventHandler mEventHandler;
    private volatile String mToken = "";
    private int mRequests;
    /** How long the server takes to answer a request made from now on. */
    public static volatile long answerDelayMs;

    /**
     * The engine is ignored here. Every call gives a new, uninitialized instance.
     */
    public static IAgoraMusicContentCenter create(RtcEngine engine) {
        return new IAgoraMusicContentCenter();
    }

    static Music find(long songCode) {
        for (Music music : SONGS) {
            if (music.songCode == songCode) {
                return music;
            }
        }
        return null;
    }

    /**
     * Takes the app id, token and uid as arguments, where the SDK takes a
     * MusicContentCenterConfiguration. Only the token is used here.
     */
    public int initialize(String appId, String token, int uid) {
        return renewToken(token);
    }

    public int renewToken(String token) {
        mToken = token == null ? "" : token;
        return mToken.isEmpty() ? -ERROR : OK;
    }

    /** null stops the answers. */
    public int registerEventHandler(IMusicContentCenterEventHandler handler) {
        mEventHandler = handler;
        return OK;
    }

    public IAgoraMusicPlayer createMusicPlayer() {
        return new IAgoraMusicPlayer(this);
    }

    /** The request's id, or "" when it is not taken. */
    private synchronized String request(Answer answer) {
        if (mToken.isEmpty()) {
            return "";
        }
        String requestId = "mcc-" + ++mRequests;
        mHandler.postDelayed(() -> {
            IMusicContentCenterEventHandler handler = mEventHandler;
            if (handler != null) {
                answer.to(handler, requestId);
            }
        }, answerDelayMs);
        return requestId;
    }

    public String getMusicCharts() {
        return request((handler, id) -> handler.onMusicChartsResult(id, CHARTS.toArray(new MusicChartInfo[0]), OK));
    }

    public String getMusicCollectionByMusicChartId(int musicChartId, int page, int pageSize, String jsonOption) {
        List<Music> songs = CHART_SONGS.get(musicChartId);
        return request((handler, id) -> answerPage(handler, id, songs, page, pageSize));
    }

    public String searchMusic(String keyword, int page, int pageSize, String jsonOption) {
        String word = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<Music> found = new ArrayList<>();
        for (Music music : SONGS) {
            if (music.name.toLowerCase(Locale.ROOT).contains(word) || music.singer.toLowerCase(Locale.ROOT).contains(word)) {
                found.add(music);
            }
        }
        return request((handler, id) -> answerPage(handler, id, found, page, pageSize));
    }

    private static void answerPage(IMusicContentCenterEventHandler handler, String requestId, List<Music> songs,
                                   int page, int pageSize) {
        if (songs == null || page < 1 || pageSize < 1) {
            handler.onMusicCollectionResult(requestId, page, pageSize, 0, new Music[0], ERROR);
            return;
        }
        int from = (int) Math.min(songs.size(), (long) (page - 1) * pageSize);
        List<Music> list = songs.subList(from, Math.min(songs.size(), from + pageSize));
        handler.onMusicCollectionResult(requestId, page, pageSize, songs.size(), list.toArray(new Music[0]), OK);
    }

    /** 0 when the request is taken; the progress and the result come to onPreLoadEvent. */
    public int preload(long songCode, String jsonOption) {
        Music music = find(songCode);
        return request((handler, id) -> {
            if (music == null) {
                handler.onPreLoadEvent(id, songCode, 0, "", 1, ERROR);
                return;
            }
            if (mCached.add(songCode)) {
                handler.onPreLoadEvent(id, songCode, 50, "", 2, OK);
            }
            handler.onPreLoadEvent(id, songCode, 100, "", 0, OK);
        }).isEmpty() ? -ERROR : OK;
    }

    /** 0 when the song is cached. */
    public int isPreloaded(long songCode) {
        return mCached.contains(songCode) ? OK : -ERROR;
    }

    /**
     * The SDK answers with a network URL for the lyric file. This stub writes the catalogue's
     * lyric text to a local file and answers with that file's URL.
     */
    public String getLyric(long songCode, int lyricType) {
        return request((handler, id) -> {
            String lyric = LYRICS.get(songCode);
            if (lyric == null || lyric.isEmpty() || lyricType != LYRIC_LRC) {
                handler.onLyricResult(id, songCode, "", ERROR);
                return;
            }
            try {
                File file = new File(System.getProperty("java.io.tmpdir"), "agora-mcc/" + songCode + ".lrc");
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), lyric.getBytes(StandardCharsets.UTF_8));
                handler.onLyricResult(id, songCode, "file://" + file.getAbsolutePath(), OK);
            } catch (IOException e) {
                handler.onLyricResult(id, songCode, "", ERROR);
            }
        });
    }
}
