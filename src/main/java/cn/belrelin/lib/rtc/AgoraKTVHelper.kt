/*
 * Connects a Cocos2d-x game to the Agora KTV API by keeping numbered KTVApiHolder objects in a
 * locked SparseArray, so the game addresses each one by an integer index. Each call from the game
 * looks up its holder, turns plain ints and strings into KTV enums and configurations, and returns
 * at once with 0, -1 or a string. Results arrive later through listeners and are packed into JSON
 * strings. onCallback sends them to the GL thread, and it reaches nativeOnCallback only while the
 * holder is still registered and active. Most calls do nothing or return -1 until createInstance
 * and then initKTVApi have run for that index.
 */
package cn.belrelin.lib.rtc

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray

import io.agora.ktvapi.AudioTrackMode
import io.agora.ktvapi.IMusicLoadStateListener
import io.agora.ktvapi.ISwitchRoleStateListener
import io.agora.ktvapi.KTVApi
import io.agora.ktvapi.KTVApiImpl
import io.agora.ktvapi.KTVLoadMusicConfiguration
import io.agora.ktvapi.KTVLoadMusicFailReason
import io.agora.ktvapi.KTVLoadMusicMode
import io.agora.ktvapi.KTVSingRole
import io.agora.ktvapi.MusicLoadStatus
import io.agora.ktvapi.SwitchRoleFailReason
import io.agora.musiccontentcenter.Music

import java.util.concurrent.atomic.AtomicBoolean

import org.cocos2dx.lib.Cocos2dxHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * KTV helper for Agora KTV API.
 * Supports multiple instances.
 *
 * Callbacks use nativeOnCallback(index, event, data) with JSON strings
 * for complex structured data.
 */
object AgoraKTVHelper {

    /**
     * Next index to hand out; it only grows, so a destroyed index is not issued again.
     */
    private var sNextIndex = 0
    // Changed on the game thread and read by callbacks on the main looper, so each use holds its lock.
    private val sInstances = SparseArray<KTVApiHolder>()
    /**
     * Main-looper handler used only for the chart-fetch retry timers.
     */
    private val sHandler = Handler(Looper.getMainLooper())

    /**
     * Delay in milliseconds between chart-fetch attempts while the chain waits for a result.
     */
    private const val MCC_READY_RETRY_INTERVAL_MS = 600L

    /**
     * Retries allowed after the first chart fetch, so a chain makes at most 26 fetches before it
     * reports failure.
     */
    private const val MCC_READY_RETRY_MAX = 25

    /**
     * Registers a new holder and returns its index, which the game passes to every other call.
     */
    @JvmStatic
    fun createInstance(): Int {
        val index = sNextIndex++
        synchronized(sInstances) { sInstances.put(index, KTVApiHolder(index)) }
        return index
    }

    /**
     * Releases the holder first and then unregisters it, so later replies for this index fail the
     * lookup in onCallback and are dropped.
     */
    @JvmStatic
    fun destroyInstance(index: Int) {
        get(index)?.release()
        synchronized(sInstances) { sInstances.remove(index) }
    }

    private fun get(index: Int): KTVApiHolder? = synchronized(sInstances) { sInstances.get(index) }

    /**
     * rtcInstanceIndex is only logged, because the engine always comes from
     * AgoraRTCHelper.getCurrentEngine(). Returns -1 when there is no engine or no holder, and
     * otherwise returns the holder's result. Events from the holder are routed through onCallback
     * with this index.
     */
    @JvmStatic
    fun initKTVApi(
        index: Int,
        rtcInstanceIndex: Int,
        appId: String,
        rtmToken: String,
        channelName: String,
        localUid: Int,
        chorusChannelName: String,
        chorusChannelToken: String,
        maxCacheSize: Int
    ): Int {
        val engine = AgoraRTCHelper.getCurrentEngine() ?: return -1
        Log.i("AgoraKTVHelper", "initKTVApi: requestedRtcIndex=$rtcInstanceIndex engine@${System.identityHashCode(engine)} channel=$channelName uid=$localUid")
        return get(index)?.initKTVApi(
            engine,
            appId,
            rtmToken,
            channelName,
            localUid,
            chorusChannelName,
            chorusChannelToken,
            maxCacheSize
        ) { event, data -> onCallback(index, event, data) } ?: -1
    }

    /**
     * Unlike destroyInstance, this leaves the holder registered under its index.
     */
    @JvmStatic
    fun releaseKTVApi(index: Int) { get(index)?.release() }

    @JvmStatic
    fun renewToken(index: Int, rtmToken: String, chorusChannelRtcToken: String): Int {
        val ktvApi = get(index)?.ktvApi ?: return -1
        ktvApi.renewToken(rtmToken, chorusChannelRtcToken)
        return 0
    }

    @JvmStatic
    fun renewInnerDataStreamId(index: Int): Int = get(index)?.ktvApi?.renewInnerDataStreamId() ?: -1

    @JvmStatic
    fun setSyncSession(index: Int, songSessionId: String) {
        get(index)?.setSyncSession(songSessionId)
    }

    /**
     * beginKaraokeSong runs before the song code is parsed, so a non-numeric code still starts the
     * song state but loads nothing. Load modes: 0 gives LOAD_MUSIC_ONLY, 1 gives LOAD_LRC_ONLY,
     * and 2 or any other value gives LOAD_MUSIC_AND_LRC. For example, loadMode 5 loads music and
     * lyrics and passes true to beginKaraokeSong.
     */
    @JvmStatic
    fun loadMusicBySongCode(index: Int, songCode: String, mainSingerUid: Int, loadMode: Int) {
        val holder = get(index) ?: return
        holder.beginKaraokeSong(songCode, loadMode != 0)
        val songCodeLong = songCode.toLongOrNull() ?: return
        val ktvMode = when (loadMode) {
            0 -> KTVLoadMusicMode.LOAD_MUSIC_ONLY
            1 -> KTVLoadMusicMode.LOAD_LRC_ONLY
            2 -> KTVLoadMusicMode.LOAD_MUSIC_AND_LRC
            else -> KTVLoadMusicMode.LOAD_MUSIC_AND_LRC
        }
        val config = KTVLoadMusicConfiguration(
            songIdentifier = songCode,
            mainSingerUid = mainSingerUid,
            mode = ktvMode
        )
        holder.ktvApi?.loadMusic(songCodeLong, config, object : IMusicLoadStateListener {
            // Song codes are sent as decimal strings rather than JSON numbers.
            override fun onMusicLoadSuccess(songCode: Long, lyricUrl: String) {
                onCallback(index, "onMusicLoadSuccess", JSONObject().apply {
                    put("songCode", songCode.toString()); put("lyricUrl", lyricUrl)
                }.toString())
            }
            override fun onMusicLoadFail(songCode: Long, reason: KTVLoadMusicFailReason) {
                onCallback(index, "onMusicLoadFail", JSONObject().apply {
                    put("songCode", songCode.toString()); put("reason", reason.value)
                }.toString())
            }
            // A null lyricUrl is sent as an empty string; msg is not forwarded.
            override fun onMusicLoadProgress(songCode: Long, percent: Int, status: MusicLoadStatus, msg: String?, lyricUrl: String?) {
                onCallback(index, "onMusicLoadProgress", JSONObject().apply {
                    put("songCode", songCode.toString()); put("percent", percent)
                    put("status", status.value); put("lyricUrl", lyricUrl ?: "")
                }.toString())
            }
        })
    }

    /**
     * Downloads karaoke lyrics for the song.
     * Result arrives via onLyricDownloadSuccess / onLyricDownloadFail callbacks.
     */
    @JvmStatic
    fun loadLyricBySongCode(index: Int, songCode: String): Int {
        val holder = get(index) ?: return -1
        val songCodeLong = songCode.toLongOrNull() ?: return -1
        val api = holder.ktvApi as? KTVApiImpl ?: return -1
        val expectGen = holder.expectKaraokeLyric(songCode)
        if (expectGen < 0) return -1
        // The reply can arrive after the instance was destroyed, deactivated or moved to another
        // song. The three checks drop it unless the same holder is still registered and active,
        // the song is unchanged and the generation captured at request time is still current.
        api.downloadLyric(songCodeLong) { lyricSongCode, lyricUrl ->
            val current = get(index)
            if (current != holder || !holder.isActive) return@downloadLyric
            if (holder.currentSongIdentifier != songCode) return@downloadLyric
            if (!holder.isCurrentKaraokeGeneration(expectGen)) return@downloadLyric
            // A null or empty URL is reported as a failure with a fixed reason string, and nothing
            // is installed.
            if (lyricUrl.isNullOrEmpty()) {
                onCallback(
                    index,
                    "onLyricDownloadFail",
                    JSONObject()
                        .put("songCode", lyricSongCode.toString())
                        .put("reason", "download_or_extract_failed")
                        .toString(),
                )
            } else {
                holder.installKaraokeLyric(lyricUrl, expectGen)
                onCallback(
                    index,
                    "onLyricDownloadSuccess",
                    JSONObject()
                        .put("songCode", lyricSongCode.toString())
                        .put("lyricUrl", lyricUrl)
                        .toString(),
                )
            }
        }
        return 0
    }

    /**
     * An empty songIdentifier falls back to the URL as the song's key. No load listener is passed
     * here, so this path sends no load events.
     */
    @JvmStatic
    fun loadMusicByUrl(index: Int, url: String, songIdentifier: String, mainSingerUid: Int, loadMode: Int) {
        val holder = get(index) ?: return
        val code = songIdentifier.ifEmpty { url }
        holder.beginKaraokeSong(code, loadMode != 0)
        val ktvMode = when (loadMode) {
            0 -> KTVLoadMusicMode.LOAD_MUSIC_ONLY
            1 -> KTVLoadMusicMode.LOAD_LRC_ONLY
            2 -> KTVLoadMusicMode.LOAD_MUSIC_AND_LRC
            else -> KTVLoadMusicMode.LOAD_MUSIC_AND_LRC
        }
        val config = KTVLoadMusicConfiguration(
            songIdentifier = code,
            mainSingerUid = mainSingerUid,
            mode = ktvMode
        )
        holder.ktvApi?.loadMusic(url, config)
    }

    /**
     * Preloading works only in MCC mode with a numeric song code; otherwise it returns -1. A null
     * listener is passed, so no preload event is sent.
     */
    @JvmStatic
    fun preloadMusic(index: Int, songCode: String): Int {
        val songCodeLong = songCode.toLongOrNull() ?: return -1
        val holder = get(index) ?: return -1
        if (!holder.isMccMode) return -1
        val ktvApi = holder.ktvApi ?: return -1
        ktvApi.musicContentCenter.preload(songCodeLong, null)
        return 0
    }

    /**
     * Role codes: 0 SoloSinger, 1 CoSinger, 2 LeadSinger, 3 Audience. Any other value returns -1
     * without calling the API.
     */
    @JvmStatic
    fun switchSingerRole(index: Int, newRole: Int): Int {
        val holder = get(index) ?: return -1
        val ktvApi = holder.ktvApi ?: return -1
        // The song is captured at request time, so a late reply names the song that was current
        // when the switch was asked for.
        val requestSongIdentifier = holder.currentSongIdentifier
        val role = when (newRole) {
            0 -> KTVSingRole.SoloSinger
            1 -> KTVSingRole.CoSinger
            2 -> KTVSingRole.LeadSinger
            3 -> KTVSingRole.Audience
            else -> return -1
        }
        ktvApi.switchSingerRole(role, object : ISwitchRoleStateListener {
            override fun onSwitchRoleSuccess() {
                onCallback(index, "onSwitchRoleSuccess", JSONObject().apply {
                    put("newRole", newRole); put("songIdentifier", requestSongIdentifier)
                }.toString())
            }
            override fun onSwitchRoleFail(reason: SwitchRoleFailReason) {
                onCallback(index, "onSwitchRoleFail", JSONObject().apply {
                    put("reason", reason.value); put("songIdentifier", requestSongIdentifier)
                }.toString())
            }
        })
        return 0
    }

    @JvmStatic
    fun startSing(index: Int, songCode: String, startPos: Int): Int {
        val ktvApi = get(index)?.ktvApi ?: return -1
        // A numeric code such as "12345" uses the Long overload. Any other identifier, such as one
        // that fell back to a URL in loadMusicByUrl, uses the String overload.
        val songCodeLong = songCode.toLongOrNull()
        if (songCodeLong != null) {
            ktvApi.startSing(songCodeLong, startPos.toLong())
        } else {
            ktvApi.startSing(songCode, startPos.toLong())
        }
        return 0
    }

    @JvmStatic
    fun stopSing(index: Int): Int {
        val holder = get(index) ?: return -1
        val ktvApi = holder.ktvApi ?: return -1
        // The song state ends before playback stops. The switch to Audience passes a null
        // listener, so it sends no onSwitchRoleSuccess or onSwitchRoleFail event.
        holder.endKaraokeSong()
        ktvApi.mediaPlayer.stop()
        ktvApi.switchSingerRole(KTVSingRole.Audience, null)
        return 0
    }

    @JvmStatic
    fun pauseSing(index: Int): Int { get(index)?.ktvApi?.pauseSing() ?: return -1; return 0 }

    @JvmStatic
    fun resumeSing(index: Int): Int { get(index)?.ktvApi?.resumeSing() ?: return -1; return 0 }

    @JvmStatic
    fun seekSing(index: Int, time: Int): Int { get(index)?.ktvApi?.seekSing(time.toLong()) ?: return -1; return 0 }

    /**
     * The flag is inverted because the API takes a mute flag.
     */
    @JvmStatic
    fun setMicStatus(index: Int, isOnMicOpen: Boolean) { get(index)?.ktvApi?.muteMic(!isOnMicOpen) }

    @JvmStatic
    fun setMusicPlayMode(index: Int, mode: Int) {
        // 1 maps to BAN_ZOU and 2 to DAO_CHANG; 0 and every other value map to YUAN_CHANG.
        val trackMode = when (mode) { 1 -> AudioTrackMode.BAN_ZOU; 2 -> AudioTrackMode.DAO_CHANG; else -> AudioTrackMode.YUAN_CHANG }
        get(index)?.ktvApi?.switchAudioTrack(trackMode)
    }

    @JvmStatic
    fun setScoreConfig(index: Int, usingInternalScoring: Boolean, scoreLevel: Int): Int = get(index)?.setScoreConfig(usingInternalScoring, scoreLevel) ?: -1

    @JvmStatic
    private external fun nativeOnCallback(index: Int, event: String, data: String)

    // Forwards to native on the GL thread only while the instance is still active.
    private fun onCallback(index: Int, event: String, data: String) {
        val holder = get(index) ?: return
        if (!holder.isActive) return
        Cocos2dxHelper.runOnGLThread {
            val h = get(index) ?: return@runOnGLThread
            if (!h.isActive) return@runOnGLThread
            nativeOnCallback(index, event, data)
        }
    }

    /**
     * The value is clamped, so 150 becomes 100 and -5 becomes 0. The static KTVApi volume is set
     * whatever the index, but the engine's playback signal volume changes only when this holder
     * has a ktvApi. Always returns 0.
     */
    @JvmStatic
    fun setRemoteVolume(index: Int, volume: Int): Int {
        // volume: integer 0-100
        val v = volume.coerceIn(0, 100)
        KTVApi.setRemoteVolume(v)
        val holder = get(index)
        if (holder?.ktvApi != null) {
            val engine = AgoraRTCHelper.getCurrentEngine()
            engine?.adjustPlaybackSignalVolume(v)
        }
        return 0
    }

    /**
     * Always returns an empty string; the charts arrive later as onMusicChartsResult.
     */
    @JvmStatic
    fun fetchMusicCharts(index: Int): String {
        fetchChartsWithRetry(index, 0)
        return ""
    }

    // One flag for the whole attempt chain, so a reply to an earlier attempt that arrives after
    // the next attempt started still settles the chain.
    private fun fetchChartsWithRetry(index: Int, attempt: Int, settled: AtomicBoolean = AtomicBoolean(false)) {
        // If the holder is gone when an attempt starts, the chain ends without sending any result.
        val holder = get(index) ?: return
        // When ktvApi is still null, no fetch is made but the timer below is still set, so the
        // chain keeps waiting until the API exists or the retries run out.
        holder.ktvApi?.fetchMusicCharts { reqId, status, list ->
            val st = status.toInt()
            // Only the first result of the attempt chain is forwarded; a later reply to any of its
            // attempts, or one after the timeout path has settled the flag, is dropped, so the
            // game sees at most one result per attempt chain.
            if (!settled.compareAndSet(false, true)) return@fetchMusicCharts
            val arr = JSONArray()
            list?.forEach { chart ->
                arr.put(JSONObject().apply {
                    // The chart's type value is sent as its id.
                    put("musicChartId", chart.type)
                    put("musicChartName", chart.name ?: "")
                })
            }
            onCallback(
                index,
                "onMusicChartsResult",
                JSONObject().apply {
                    put("requestId", reqId ?: "")
                    put("status", st)
                    put("result", arr)
                }.toString(),
            )
        }
        // Each attempt checks the shared flag after 600 ms, then checks it again on the GL thread,
        // where the next attempt starts. Attempts 0 to 25 each fetch, and attempt 25's timer sends
        // the failure. That happens about 15.6 s (26 × 600 ms) after the first call if no reply
        // ever comes.
        sHandler.postDelayed({
            if (settled.get()) return@postDelayed
            Cocos2dxHelper.runOnGLThread {
                if (settled.get()) return@runOnGLThread
                if (attempt < MCC_READY_RETRY_MAX) {
                    fetchChartsWithRetry(index, attempt + 1, settled)
                } else if (settled.compareAndSet(false, true)) {
                    onCallback(
                        index,
                        "onMusicChartsResult",
                        JSONObject().apply {
                            // The failure result has an empty request id, status -1 and an empty
                            // list.
                            put("requestId", "")
                            put("status", -1)
                            put("result", JSONArray())
                        }.toString(),
                    )
                }
            }
        }, MCC_READY_RETRY_INTERVAL_MS)
    }

    @JvmStatic
    fun fetchMusicCollections(index: Int, musicChartId: Int, page: Int, pageSize: Int, jsonOption: String): String {
        val holder = get(index) ?: return ""
        val ktvApi = holder.ktvApi ?: return ""
        var rid = ""
        // rid is set inside the callback, so the returned id is filled only if the callback ran
        // before this method returned. Otherwise the method returns an empty string and the id
        // arrives in the event.
        ktvApi.searchMusicByMusicChartId(musicChartId, page, pageSize, jsonOption) { reqId, status, pg, ps, total, list ->
            rid = reqId ?: ""
            onCallback(
                index,
                "onMusicCollectionResult",
                buildSongListJson(rid, status.toInt(), pg.toInt(), ps.toInt(), total.toInt(), list),
            )
        }
        return rid
    }

    @JvmStatic
    fun searchMusic(index: Int, keyword: String, page: Int, pageSize: Int, jsonOption: String): String {
        val holder = get(index) ?: return ""
        val ktvApi = holder.ktvApi ?: return ""
        var rid = ""
        // Same flow as fetchMusicCollections: the returned id is empty unless the reply came back
        // before the return.
        ktvApi.searchMusicByKeyword(keyword, page, pageSize, jsonOption) { reqId, status, pg, ps, total, list ->
            rid = reqId ?: ""
            onCallback(
                index,
                "onSearchMusicResult",
                buildSongListJson(rid, status.toInt(), pg.toInt(), ps.toInt(), total.toInt(), list),
            )
        }
        return rid
    }

    /**
     * Null text fields become empty strings and a null lyricTypes gives a lyricCount of 0, so the
     * game always sees every key. A null list gives an empty songs array.
     */
    private fun buildSongListJson(requestId: String?, status: Int, page: Int, pageSize: Int, total: Int, list: Array<Music>?): String {
        val arr = JSONArray()
        list?.forEach { m ->
            arr.put(JSONObject().apply {
                put("songCode", m.songCode.toString())
                put("name", m.name ?: "")
                put("singer", m.singer ?: "")
                put("poster", m.poster ?: "")
                put("releaseTime", m.releaseTime ?: "")
                put("type", m.type)
                put("pitchType", m.pitchType)
                put("durationS", m.durationS)
                put("lyricCount", m.lyricTypes?.size ?: 0)
            })
        }
        return JSONObject().apply {
            put("requestId", requestId ?: "")
            put("status", status)
            put("page", page)
            put("pageSize", pageSize)
            put("total", total)
            put("songs", arr)
        }.toString()
    }
}
