/*
 * Wraps one KTV API instance and one KaraokeView scorer, and turns player, role, token, position,
 * audio-metadata, pitch, progress, lyric and score events into calls of a single callback with an
 * event name and JSON text. initKTVApi builds the API, registers the event handler and the lyric
 * view, and creates the scorer; release removes them again. The song state (generation, lyric
 * window, readiness, score session) is guarded by one lock. Each KaraokeView task posted to the
 * main looper carries the generation captured when it was queued, so work queued for an earlier
 * song or a released instance does nothing. A lyric file is accepted only while a lyric window is
 * open; once it is installed, pitch and progress drive the scorer and finished lines are reported.
 */
package cn.belrelin.lib.rtc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.agora.karaoke_view_ex.KaraokeEvent
import io.agora.karaoke_view_ex.KaraokeView
import io.agora.karaoke_view_ex.internal.model.LyricsLineModel
import io.agora.ktvapi.IKTVApiEventHandler
import io.agora.ktvapi.ILrcView
import io.agora.ktvapi.KTVApi
import io.agora.ktvapi.KTVApiConfig
import io.agora.ktvapi.KTVMusicType
import io.agora.ktvapi.KTVSingRole
import io.agora.ktvapi.KTVType
import io.agora.ktvapi.LrcTimeOuterClass
import io.agora.ktvapi.createKTVApi
import io.agora.mediaplayer.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine

import java.io.File

import org.json.JSONObject

private const val TAG = "AgoraKTVHelper"

/**
 * KTVApi 实例封装类
 * 每个实例持有独立的 KTVApi + KaraokeView
 */
class KTVApiHolder(
    private val index: Int,
) {
    /**
     * Main-looper handler for the KaraokeView work done during a song; reset, lyric install, score
     * config and pitch or progress updates are all posted here.
     */
    private val karaokeHandler = Handler(Looper.getMainLooper())

    /**
     * Guards the song-state fields below, so that checks combining generation, window and
     * readiness see one consistent state.
     */
    private val karaokeStateLock = Any()

    /**
     * Null before initKTVApi and after release, so callers must use safe calls.
     */
    var ktvApi: KTVApi? = null

    private var karaokeView: KaraokeView? = null

    @Volatile
    var isActive: Boolean = false
        private set

    @Volatile
    var isMccMode: Boolean = false
        private set

    @Volatile
    var currentSongIdentifier: String = ""

    @Volatile
    private var syncSessionId: String = ""

    @Volatile
    private var karaokeScoreSessionId: String = ""

    @Volatile
    private var songGeneration: Long = 0

    @Volatile
    private var karaokeLyricExpected: Boolean = false

    @Volatile
    private var karaokeLyricReady: Boolean = false

    @Volatile
    private var usingInternalScoring: Boolean = true

    @Volatile
    private var scoringLevel: Int = 15

    @Volatile
    private var karaokeProgressMs: Long = 0

    private var eventHandler: IKTVApiEventHandler? = null

    /**
     * Starts a new generation, clears readiness and the score session, and opens the lyric window
     * only when expectLyric is true.
     */
    fun beginKaraokeSong(songIdentifier: String, expectLyric: Boolean) {
        val generation: Long
        synchronized(karaokeStateLock) {
            currentSongIdentifier = songIdentifier
            generation = ++songGeneration
            karaokeLyricExpected = expectLyric
            karaokeLyricReady = false
            karaokeScoreSessionId = ""
            karaokeProgressMs = 0
        }
        // The reset runs only if no other begin, end or release has happened before the handler
        // reaches it.
        karaokeHandler.post {
            if (isCurrentKaraokeGeneration(generation)) {
                karaokeView?.reset()
            }
        }
    }

    /**
     * 这个入口只把歌词窗口提前打开，不提前启用评分或清空旧歌词。
     */
    fun expectKaraokeLyric(songIdentifier: String): Long = synchronized(karaokeStateLock) {
        // Returns -1 when the instance is inactive or the id is not the current song; otherwise it
        // opens the window without bumping the generation and returns the generation to pass to
        // installKaraokeLyric.
        if (!isActive || currentSongIdentifier != songIdentifier) {
            return@synchronized -1L
        }
        karaokeLyricExpected = true
        songGeneration
    }

    /**
     * Keeps currentSongIdentifier but closes the window and empties the score session, so scores
     * for lines still finishing are not reported.
     */
    fun endKaraokeSong() {
        val generation: Long
        synchronized(karaokeStateLock) {
            generation = ++songGeneration
            karaokeLyricExpected = false
            karaokeLyricReady = false
            karaokeScoreSessionId = ""
            karaokeProgressMs = 0
        }
        karaokeHandler.post {
            if (isCurrentKaraokeGeneration(generation)) {
                karaokeView?.reset()
            }
        }
    }

    private fun currentKaraokeGeneration(): Long = synchronized(karaokeStateLock) {
        songGeneration
    }

    /**
     * Becomes false after release because isActive is cleared, even if the number matches.
     */
    fun isCurrentKaraokeGeneration(generation: Long): Boolean = synchronized(karaokeStateLock) {
        isActive && generation == songGeneration
    }

    private fun isKaraokeLyricExpected(generation: Long): Boolean = synchronized(karaokeStateLock) {
        isActive && generation == songGeneration && karaokeLyricExpected
    }

    /**
     * All four conditions must hold; pitch, progress and a reload after a scoring-mode switch are
     * gated on this.
     */
    private fun isKaraokeScoringReady(generation: Long): Boolean = synchronized(karaokeStateLock) {
        isActive &&
            generation == songGeneration &&
            karaokeLyricExpected &&
            karaokeLyricReady
    }

    private fun markKaraokeLyricReady(generation: Long): Boolean = synchronized(karaokeStateLock) {
        // Returns false without any change when the generation has moved on or the window is
        // closed, for example when the song ended during parsing.
        if (!isActive || generation != songGeneration || !karaokeLyricExpected) {
            return@synchronized false
        }
        karaokeLyricReady = true
        // Later non-empty session ids are not picked up until the next lyric becomes ready.
        karaokeScoreSessionId = syncSessionId
        true
    }

    fun setSyncSession(songSessionId: String) {
        synchronized(karaokeStateLock) {
            syncSessionId = songSessionId
            // An empty id stops score reporting at once; a non-empty id is only stored until the
            // next lyric becomes ready.
            if (songSessionId.isEmpty()) {
                karaokeScoreSessionId = ""
            }
        }
        ktvApi?.setSyncSession(songSessionId)
    }

    private fun currentScoreSessionId(): String = synchronized(karaokeStateLock) {
        karaokeScoreSessionId
    }

    fun installKaraokeLyric(path: String, generation: Long) {
        // Parsing runs on the main handler thread; the window is checked before reading the file
        // and again after parsing, because other threads may end the song in between.
        karaokeHandler.post {
            if (!isKaraokeLyricExpected(generation)) return@post
            val file = if (path.startsWith("file://")) {
                // A file URI with no path gives an empty File, which fails the isFile check and
                // ends in the parse-failure log.
                File(Uri.parse(path).path ?: "")
            } else {
                File(path)
            }
            val lyricData = if (file.isFile) {
                KaraokeView.parseLyricData(file, null, true)
            } else {
                null
            }
            if (lyricData != null) {
                if (!isKaraokeLyricExpected(generation)) return@post
                val view = karaokeView ?: return@post
                // The old lyric is cleared before the level and scoring mode are applied, so the
                // new data starts from a clean view.
                view.reset()
                view.scoringLevel = scoringLevel
                view.setLyricData(lyricData, usingInternalScoring)
                markKaraokeLyricReady(generation)
            } else {
                Log.e(TAG, "KaraokeView parse lyric failed: $path")
            }
        }
    }

    fun setScoreConfig(usingInternalScoring: Boolean, scoreLevel: Int): Int {
        // Example: 0 becomes 1 and 150 becomes 100; the method returns 0 in every case.
        val clampedLevel = scoreLevel.coerceIn(1, 100)
        // The fields are updated before the post, so a lyric installed later already uses the new
        // mode and level.
        val shouldReloadLyric = this.usingInternalScoring != usingInternalScoring
        this.usingInternalScoring = usingInternalScoring
        scoringLevel = clampedLevel
        // The generation is captured on the caller thread, so the reload is skipped if the song
        // changes before the post runs.
        val generation = currentKaraokeGeneration()
        karaokeHandler.post {
            val view = karaokeView ?: return@post
            view.scoringLevel = clampedLevel
            // The reload reuses the data already held by the view and happens only when the mode
            // flipped and a lyric is ready.
            if (shouldReloadLyric && isKaraokeScoringReady(generation)) {
                view.getLyricData()?.let {
                    view.reset()
                    view.setLyricData(it, usingInternalScoring)
                }
            }
        }
        return 0
    }

    /**
     * 初始化 KTVApi 实例
     * @return 0
     */
    fun initKTVApi(
        engine: RtcEngine,
        appId: String,
        rtmToken: String,
        channelName: String,
        localUid: Int,
        chorusChannelName: String,
        chorusChannelToken: String,
        maxCacheSize: Int,
        callback: (event: String, data: String) -> Unit,
    ): Int {
        // Calling init again first tears down the previous API, handler and view.
        if (ktvApi != null) {
            release()
        }

        synchronized(karaokeStateLock) {
            isActive = true
            // A non-empty RTM token selects song-code playback and MCC mode; an empty token
            // selects URL playback.
            isMccMode = rtmToken.isNotEmpty()
            // Bumping the generation here invalidates handler tasks queued before
            // re-initialisation; the window stays closed until a song opens it.
            songGeneration++
            karaokeLyricExpected = false
            karaokeLyricReady = false
            karaokeProgressMs = 0
        }

        val musicType: KTVMusicType = if (rtmToken.isEmpty()) {
            KTVMusicType.SONG_URL
        } else {
            KTVMusicType.SONG_CODE
        }

        val config = KTVApiConfig(
            appId,
            rtmToken,
            engine,
            channelName,
            localUid,
            chorusChannelName,
            chorusChannelToken,
            maxCacheSize,
            KTVType.Normal,
            musicType
        )

        ktvApi = createKTVApi(config)

        // Every event is turned into one callback with an event name and JSON text, on whatever
        // thread delivers the event.
        eventHandler = object : IKTVApiEventHandler() {
            override fun onMusicPlayerStateChanged(
                state: Constants.MediaPlayerState,
                reason: Constants.MediaPlayerReason,
                isLocal: Boolean,
            ) {
                callback(
                    "onMusicPlayerStateChanged",
                    JSONObject().apply {
                        put("state", Constants.MediaPlayerState.getValue(state))
                        put("error", Constants.MediaPlayerReason.getValue(reason))
                        put("isLocal", isLocal)
                        // The identifier is read when the event arrives, so it reflects the song
                        // that is current at that moment.
                        put("songIdentifier", currentSongIdentifier)
                    }.toString(),
                )
            }

            override fun onSingerRoleChanged(oldRole: KTVSingRole, newRole: KTVSingRole) {
                callback(
                    "onSingerRoleChanged",
                    JSONObject().apply {
                        put("oldRole", oldRole.value)
                        put("newRole", newRole.value)
                    }.toString(),
                )
            }

            override fun onTokenPrivilegeWillExpire() {
                callback("onTokenPrivilegeWillExpire", "{}")
            }

            override fun onMusicPlayerPositionChanged(positionMs: Long, timestampMs: Long) {
                callback(
                    "onMusicPlayerPositionChanged",
                    JSONObject().apply {
                        put("position_ms", positionMs)
                        put("timestamp_ms", timestampMs)
                        put("songIdentifier", currentSongIdentifier)
                    }.toString(),
                )
            }

            override fun onAudioMetadataReceived(uid: Int, data: ByteArray?) {
                super.onAudioMetadataReceived(uid, data)
                if (data == null) return
                try {
                    // Metadata is decoded as an LrcTime message; other message types are ignored,
                    // and decode errors are logged as warnings and swallowed.
                    val lrcTime = LrcTimeOuterClass.LrcTime.parseFrom(data)
                    if (lrcTime.type == LrcTimeOuterClass.MsgType.LRC_TIME) {
                        val rawPosMs = lrcTime.ts.toLong()
                        // 时间戳超过 200ms 时减去 200ms 作为歌词位置
                        val lrcPosMs = if (rawPosMs > 200L) rawPosMs - 200L else rawPosMs
                        callback(
                            "onAudioMetadataReceived",
                            JSONObject().apply {
                                put("uid", uid)
                                put("posMs", rawPosMs)
                                put("lrcPosMs", lrcPosMs)
                                put("songId", lrcTime.songId ?: "")
                            }.toString(),
                        )
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "onAudioMetadataReceived parse error: ${e.message}")
                }
            }

            override fun onChorusChannelAudioVolumeIndication(
                speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?,
                totalVolume: Int,
            ) {}
        }
        ktvApi?.addEventHandler(eventHandler!!)

        // 创建 KaraokeView（评分模块）
        val kView = KaraokeView()
        kView.scoringLevel = kView.scoringLevel
        kView.setKaraokeEvent(object : KaraokeEvent {
            override fun onLineFinished(
                view: KaraokeView,
                line: LyricsLineModel,
                score: Int,
                cumulativeScore: Int,
                lineIndex: Int,
                lineCount: Int,
            ) {
                // 仅在歌词就绪时记录下的评分会话 ID 非空时才上报分数
                val scoreSessionId = currentScoreSessionId()
                if (scoreSessionId.isEmpty()) return
                callback(
                    "onScore",
                    JSONObject().apply {
                        put("score", score)
                        put("cumulativeScore", cumulativeScore)
                        put("lineIndex", lineIndex)
                        put("lineCount", lineCount)
                        put("songIdentifier", currentSongIdentifier)
                        put("songSessionId", scoreSessionId)
                    }.toString(),
                )
            }

            override fun onDragTo(view: KaraokeView, progress: Long) {}
        })
        karaokeView = kView

        // 设置 LrcView：播放进度/pitch/歌词更新 → 推送给回调 + 驱动 KaraokeView
        ktvApi?.setLrcView(object : ILrcView {
            override fun onUpdatePitch(pitch: Float?) {
                val pitchVal = pitch ?: 0f
                // The stored progress is clamped into the Int range for setPitch, so a negative
                // value becomes 0.
                val posMs = karaokeProgressMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
                val generation = currentKaraokeGeneration()
                // The view is updated only when scoring is ready, but the onPitch callback below
                // fires in every case.
                karaokeHandler.post {
                    if (!isKaraokeScoringReady(generation)) return@post
                    val view = karaokeView ?: return@post
                    if (view.getLyricData() == null) return@post
                    view.setPitch(pitchVal, 0f, posMs)
                }
                callback(
                    "onPitch",
                    JSONObject().apply {
                        put("pitch", pitchVal)
                    }.toString(),
                )
            }

            override fun onUpdateProgress(progress: Long?) {
                val progressVal = progress ?: 0L
                // Stored before the post, so the next onUpdatePitch pairs its pitch with this
                // position.
                karaokeProgressMs = progressVal
                val generation = currentKaraokeGeneration()
                karaokeHandler.post {
                    if (!isKaraokeScoringReady(generation)) return@post
                    val view = karaokeView ?: return@post
                    // 歌词尚未到位时，不把进度推入评分窗口
                    if (view.getLyricData() == null) return@post
                    view.setProgress(progressVal)
                }
                callback(
                    "onLrcProgress",
                    JSONObject().apply {
                        put("progress", progressVal)
                    }.toString(),
                )
            }

            override fun onHighPartTime(highStartTime: Long, highEndTime: Long) {}

            override fun onDownloadLrcData(url: String?) {
                // A null URL becomes an empty string, which is not a file and only produces the
                // parse-failure log.
                val lyricUrl = url ?: ""
                // The install is accepted only if the window was opened for this generation by
                // beginKaraokeSong or expectKaraokeLyric.
                val generation = currentKaraokeGeneration()
                installKaraokeLyric(lyricUrl, generation)
                callback(
                    "onLyricData",
                    JSONObject().apply {
                        put("lyricUrl", lyricUrl)
                    }.toString(),
                )
            }
        })

        return 0
    }

    /**
     * 释放此 KTVApi 实例等价资源
     */
    fun release() {
        // Bumping the generation and clearing isActive makes every queued handler task skip its
        // work.
        synchronized(karaokeStateLock) {
            isActive = false
            isMccMode = false
            currentSongIdentifier = ""
            songGeneration++
            karaokeLyricExpected = false
            karaokeLyricReady = false
            karaokeProgressMs = 0
        }

        eventHandler?.let {
            ktvApi?.removeEventHandler(it)
        }

        // The view is captured before the field is nulled, so the posted reset still reaches it
        // while other paths find null.
        val view = karaokeView
        karaokeHandler.post {
            view?.reset()
        }
        karaokeView = null

        // The event handler is removed before the API is released, so no further callbacks arrive
        // through it.
        ktvApi?.release()
        ktvApi = null

        eventHandler = null
    }
}
