/*
 * Stand-in for Agora's KTV scenario API implementation. Songs by code come from the stand-in music
 * content center (song-code mode, initialized with the RTM token), songs by URL from anywhere the
 * player opens; both play in the content center's player. Loading preloads the song, reporting its
 * progress, hands the lyric to the lrc view and reports success or failure. While a song plays, its
 * position goes to the handlers and the lrc view, and a singer's voice pitch, recorded by the RTC
 * engine (its volume indication), to the lrc view. Role switches follow the API's allowed moves. A
 * solo or lead singer sends the lyric time (LrcTime) as audio metadata to the other KTV APIs of the
 * same channel and sync session in this process, the stand-in's room.
 */
package io.agora.ktvapi

import io.agora.mediaplayer.Constants.MediaPlayerReason
import io.agora.mediaplayer.Constants.MediaPlayerState
import io.agora.mediaplayer.IMediaPlayerObserver
import io.agora.musiccontentcenter.IAgoraMusicContentCenter
import io.agora.musiccontentcenter.IAgoraMusicPlayer
import io.agora.musiccontentcenter.IMusicContentCenterEventHandler
import io.agora.musiccontentcenter.Music
import io.agora.musiccontentcenter.MusicChartInfo
import io.agora.rtc2.IRtcEngineEventHandler

import java.util.concurrent.CopyOnWriteArrayList

class KTVApiImpl(private val config: KTVApiConfig) : KTVApi {
    companion object {
        private const val LYRIC_LRC = 1
        private val room = CopyOnWriteArrayList<KTVApiImpl>()
    }

    private val engine = config.engine
    override val musicContentCenter: IAgoraMusicContentCenter = IAgoraMusicContentCenter.create(engine)
    override val mediaPlayer: IAgoraMusicPlayer = musicContentCenter.createMusicPlayer()
    private val handlers = CopyOnWriteArrayList<IKTVApiEventHandler>()
    private val lock = Any()
    private val charts = HashMap<String, (String?, Int, Array<MusicChartInfo>?) -> Unit>()
    private val songLists = HashMap<String, SongListListener>()
    private val lyrics = HashMap<String, (Long, String?) -> Unit>()
    private val preloads = HashMap<Long, (Int, Int) -> Unit>()

    @Volatile
    private var lrcView: ILrcView? = null

    @Volatile
    private var role = KTVSingRole.Audience

    @Volatile
    private var micMuted = false

    @Volatile
    private var syncSession = ""

    @Volatile
    private var songIdentifier = ""

    @Volatile
    private var mainSingerUid = 0
    private var dataStreamId = 0

    private val contentCenterHandler = object : IMusicContentCenterEventHandler {
        override fun onPreLoadEvent(requestId: String?, songCode: Long, percent: Int, lyricUrl: String?, status: Int, errorCode: Int) {
            val waiter = synchronized(lock) {
                if (status == MusicLoadStatus.INPROGRESS.value) preloads[songCode] else preloads.remove(songCode)
            }
            waiter?.invoke(percent, status)
        }

        override fun onMusicCollectionResult(requestId: String?, page: Int, pageSize: Int, total: Int, list: Array<Music>?, errorCode: Int) {
            synchronized(lock) { songLists.remove(requestId) }
                ?.invoke(requestId, errorCode, page.toLong(), pageSize.toLong(), total.toLong(), list)
        }

        override fun onMusicChartsResult(requestId: String?, list: Array<MusicChartInfo>?, errorCode: Int) {
            synchronized(lock) { charts.remove(requestId) }?.invoke(requestId, errorCode, list)
        }

        override fun onLyricResult(requestId: String?, songCode: Long, lyricUrl: String?, errorCode: Int) {
            synchronized(lock) { lyrics.remove(requestId) }?.invoke(songCode, lyricUrl?.ifEmpty { null })
        }
    }

    private val playerObserver = object : IMediaPlayerObserver {
        override fun onPlayerStateChanged(state: MediaPlayerState, reason: MediaPlayerReason) {
            handlers.forEach { it.onMusicPlayerStateChanged(state, reason, true) }
        }

        override fun onPositionChanged(positionMs: Long, timestampMs: Long) {
            handlers.forEach { it.onMusicPlayerPositionChanged(positionMs, timestampMs) }
            lrcView?.onUpdateProgress(positionMs)
            if (role == KTVSingRole.SoloSinger || role == KTVSingRole.LeadSinger) {
                // The SDK's implementation sends this lyric time through the RTC engine to the
                // remote users of the channel. Here it reaches only the peer instances in this
                // process.
                val lrcTime = LrcTimeOuterClass.LrcTime(LrcTimeOuterClass.MsgType.LRC_TIME, positionMs, songIdentifier)
                val data = lrcTime.toByteArray()
                room.filter { it !== this@KTVApiImpl && it.config.channelName == config.channelName && it.syncSession == syncSession }
                    .forEach { peer -> peer.handlers.forEach { it.onAudioMetadataReceived(config.localUid, data) } }
            }
        }
    }

    private val engineHandler = object : IRtcEngineEventHandler() {
        override fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>?, totalVolume: Int) {
            if (role == KTVSingRole.CoSinger || role == KTVSingRole.LeadSinger) {
                handlers.forEach { it.onChorusChannelAudioVolumeIndication(speakers, totalVolume) }
            }
            val local = speakers?.firstOrNull { it.uid == 0 } ?: return
            if (role == KTVSingRole.Audience || mediaPlayer.state != MediaPlayerState.PLAYER_STATE_PLAYING) return
            lrcView?.onUpdatePitch(if (micMuted) 0f else local.voicePitch.toFloat())
        }
    }

    init {
        if (config.musicType == KTVMusicType.SONG_CODE) {
            musicContentCenter.initialize(config.appId, config.rtmToken, config.localUid)
        }
        musicContentCenter.registerEventHandler(contentCenterHandler)
        mediaPlayer.registerPlayerObserver(playerObserver)
        engine.addHandler(engineHandler)
        engine.enableAudioVolumeIndication(50, 3, true)
        renewInnerDataStreamId()
        room.add(this)
    }

    override fun renewToken(rtmToken: String, chorusChannelRtcToken: String) {
        if (config.musicType == KTVMusicType.SONG_CODE) {
            musicContentCenter.renewToken(rtmToken)
        }
        config.chorusChannelToken = chorusChannelRtcToken
    }

    /** 0, or the engine's error. */
    override fun renewInnerDataStreamId(): Int {
        val streamId = engine.createDataStream(false, false)
        if (streamId < 0) return streamId
        dataStreamId = streamId
        return 0
    }

    override fun setSyncSession(songSessionId: String) {
        syncSession = songSessionId
    }

    override fun addEventHandler(ktvApiEventHandler: IKTVApiEventHandler) {
        handlers.addIfAbsent(ktvApiEventHandler)
    }

    override fun removeEventHandler(ktvApiEventHandler: IKTVApiEventHandler) {
        handlers.remove(ktvApiEventHandler)
    }

    override fun release() {
        room.remove(this)
        handlers.clear()
        lrcView = null
        engine.removeHandler(engineHandler)
        musicContentCenter.registerEventHandler(null)
        mediaPlayer.destroy()
        synchronized(lock) {
            charts.clear()
            songLists.clear()
            lyrics.clear()
            preloads.clear()
        }
    }

    override fun setLrcView(view: ILrcView) {
        lrcView = view
    }

    override fun loadMusic(songCode: Long, config: KTVLoadMusicConfiguration, musicLoadStateListener: IMusicLoadStateListener) {
        songIdentifier = config.songIdentifier
        mainSingerUid = config.mainSingerUid
        val loadLyric = {
            if (config.mode == KTVLoadMusicMode.LOAD_MUSIC_ONLY) {
                musicLoadStateListener.onMusicLoadSuccess(songCode, "")
            } else {
                downloadLyric(songCode) { _, lyricUrl ->
                    if (lyricUrl == null) {
                        musicLoadStateListener.onMusicLoadFail(songCode, KTVLoadMusicFailReason.NO_LYRIC_URL)
                    } else {
                        lrcView?.onDownloadLrcData(lyricUrl)
                        musicLoadStateListener.onMusicLoadSuccess(songCode, lyricUrl)
                    }
                }
            }
        }
        if (config.mode == KTVLoadMusicMode.LOAD_LRC_ONLY) return loadLyric()
        val taken = synchronized(lock) {
            musicContentCenter.preload(songCode, null) == 0 && run {
                preloads[songCode] = { percent, status ->
                    val loadStatus = MusicLoadStatus.values().first { it.value == status }
                    musicLoadStateListener.onMusicLoadProgress(songCode, percent, loadStatus, null, null)
                    if (loadStatus == MusicLoadStatus.FAILED) {
                        musicLoadStateListener.onMusicLoadFail(songCode, KTVLoadMusicFailReason.MUSIC_PRELOAD_FAIL)
                    } else if (loadStatus == MusicLoadStatus.COMPLETED) {
                        mediaPlayer.open(songCode, 0)
                        loadLyric()
                    }
                }
                true
            }
        }
        if (!taken) musicLoadStateListener.onMusicLoadFail(songCode, KTVLoadMusicFailReason.MUSIC_PRELOAD_FAIL)
    }

    override fun loadMusic(url: String, config: KTVLoadMusicConfiguration) {
        songIdentifier = config.songIdentifier
        mainSingerUid = config.mainSingerUid
        if (config.mode != KTVLoadMusicMode.LOAD_LRC_ONLY) mediaPlayer.open(url, 0)
    }

    /** The song's lyric from the content center: its file URL, or null. */
    fun downloadLyric(songCode: Long, onLyricDownloaded: (songCode: Long, lyricUrl: String?) -> Unit) {
        synchronized(lock) {
            val requestId = musicContentCenter.getLyric(songCode, LYRIC_LRC)
            if (requestId.isEmpty()) onLyricDownloaded(songCode, null) else lyrics[requestId] = onLyricDownloaded
        }
    }

    override fun switchSingerRole(newRole: KTVSingRole, switchRoleStateListener: ISwitchRoleStateListener?) {
        val oldRole = role
        val allowed = oldRole != newRole && (oldRole == KTVSingRole.Audience || newRole == KTVSingRole.Audience ||
            setOf(oldRole, newRole) == setOf(KTVSingRole.SoloSinger, KTVSingRole.LeadSinger))
        val chorus = newRole == KTVSingRole.CoSinger || newRole == KTVSingRole.LeadSinger
        if (!allowed) {
            switchRoleStateListener?.onSwitchRoleFail(SwitchRoleFailReason.NO_PERMISSION)
        } else if (chorus && config.chorusChannelName.isEmpty()) {
            switchRoleStateListener?.onSwitchRoleFail(SwitchRoleFailReason.JOIN_CHANNEL_FAIL)
        } else {
            role = newRole
            if (newRole == KTVSingRole.CoSinger) engine.adjustUserPlaybackSignalVolume(mainSingerUid, KTVApi.remoteVolume)
            if (newRole == KTVSingRole.Audience) mediaPlayer.stop()
            handlers.forEach { it.onSingerRoleChanged(oldRole, newRole) }
            switchRoleStateListener?.onSwitchRoleSuccess()
        }
    }

    override fun startSing(songCode: Long, startPos: Long) {
        if (mediaPlayer.open(songCode, startPos) == 0) mediaPlayer.play()
    }

    override fun startSing(url: String, startPos: Long) {
        if (mediaPlayer.open(url, startPos) == 0) mediaPlayer.play()
    }

    override fun pauseSing() {
        mediaPlayer.pause()
    }

    override fun resumeSing() {
        mediaPlayer.resume()
    }

    override fun seekSing(time: Long) {
        mediaPlayer.seek(time)
    }

    override fun muteMic(mute: Boolean) {
        micMuted = mute
        engine.muteLocalAudioStream(mute)
    }

    override fun switchAudioTrack(mode: AudioTrackMode) {
        when (mode) {
            AudioTrackMode.YUAN_CHANG -> mediaPlayer.selectMultiAudioTrack(0, 0)
            AudioTrackMode.BAN_ZOU -> mediaPlayer.selectMultiAudioTrack(1, 1)
            AudioTrackMode.DAO_CHANG -> mediaPlayer.selectMultiAudioTrack(0, 1)
        }
    }

    override fun fetchMusicCharts(onMusicChartResultListener: (requestId: String?, status: Int, list: Array<MusicChartInfo>?) -> Unit) {
        synchronized(lock) {
            val requestId = musicContentCenter.musicCharts
            if (requestId.isNotEmpty()) charts[requestId] = onMusicChartResultListener
        }
    }

    override fun searchMusicByMusicChartId(musicChartId: Int, page: Int, pageSize: Int, jsonOption: String, onMusicCollectionResultListener: SongListListener) {
        synchronized(lock) {
            val requestId = musicContentCenter.getMusicCollectionByMusicChartId(musicChartId, page, pageSize, jsonOption)
            if (requestId.isNotEmpty()) songLists[requestId] = onMusicCollectionResultListener
        }
    }

    override fun searchMusicByKeyword(keyword: String, page: Int, pageSize: Int, jsonOption: String, onMusicCollectionResultListener: SongListListener) {
        synchronized(lock) {
            val requestId = musicContentCenter.searchMusic(keyword, page, pageSize, jsonOption)
            if (requestId.isNotEmpty()) songLists[requestId] = onMusicCollectionResultListener
        }
    }
}
