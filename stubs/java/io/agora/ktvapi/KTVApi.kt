/*
 * Stand-in for Agora's KTV scenario API (io.agora.ktvapi): the interface with its configuration,
 * enums, listeners and createKTVApi. The working part is KTVApiImpl.
 */
package io.agora.ktvapi

import io.agora.mediaplayer.Constants.MediaPlayerReason
import io.agora.mediaplayer.Constants.MediaPlayerState
import io.agora.mediaplayer.IMediaPlayer
import io.agora.musiccontentcenter.IAgoraMusicContentCenter
import io.agora.musiccontentcenter.Music
import io.agora.musiccontentcenter.MusicChartInfo
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine

enum class KTVType { Normal }

/** SONG_CODE: songs of the music content center; SONG_URL: songs by URL. */
enum class KTVMusicType { SONG_CODE, SONG_URL }

enum class KTVSingRole(val value: Int) { SoloSinger(0), CoSinger(1), LeadSinger(2), Audience(3) }

enum class KTVLoadMusicMode { LOAD_MUSIC_ONLY, LOAD_LRC_ONLY, LOAD_MUSIC_AND_LRC }

enum class KTVLoadMusicFailReason(val value: Int) { NO_LYRIC_URL(0), MUSIC_PRELOAD_FAIL(1) }

enum class MusicLoadStatus(val value: Int) { COMPLETED(0), FAILED(1), INPROGRESS(2) }

enum class SwitchRoleFailReason(val value: Int) { JOIN_CHANNEL_FAIL(0), NO_PERMISSION(1) }

/** YUAN_CHANG: original singing; BAN_ZOU: accompaniment; DAO_CHANG: original heard, accompaniment sent. */
enum class AudioTrackMode { YUAN_CHANG, BAN_ZOU, DAO_CHANG }

class KTVApiConfig(
    val appId: String,
    val rtmToken: String,
    val engine: RtcEngine,
    val channelName: String,
    val localUid: Int,
    val chorusChannelName: String,
    var chorusChannelToken: String,
    val maxCacheSize: Int,
    val type: KTVType,
    val musicType: KTVMusicType,
)

class KTVLoadMusicConfiguration(val songIdentifier: String, val mainSingerUid: Int, val mode: KTVLoadMusicMode)

interface IMusicLoadStateListener {
    fun onMusicLoadSuccess(songCode: Long, lyricUrl: String)
    fun onMusicLoadFail(songCode: Long, reason: KTVLoadMusicFailReason)
    fun onMusicLoadProgress(songCode: Long, percent: Int, status: MusicLoadStatus, msg: String?, lyricUrl: String?)
}

interface ISwitchRoleStateListener {
    fun onSwitchRoleSuccess()
    fun onSwitchRoleFail(reason: SwitchRoleFailReason)
}

/** Where the playing song's lyric, progress and the singer's pitch go. */
interface ILrcView {
    fun onUpdatePitch(pitch: Float?)
    fun onUpdateProgress(progress: Long?)
    fun onDownloadLrcData(url: String?)
    fun onHighPartTime(highStartTime: Long, highEndTime: Long)
}

abstract class IKTVApiEventHandler {
    open fun onMusicPlayerStateChanged(state: MediaPlayerState, reason: MediaPlayerReason, isLocal: Boolean) {}
    open fun onSingerRoleChanged(oldRole: KTVSingRole, newRole: KTVSingRole) {}
    open fun onTokenPrivilegeWillExpire() {}
    open fun onMusicPlayerPositionChanged(positionMs: Long, timestampMs: Long) {}
    open fun onAudioMetadataReceived(uid: Int, data: ByteArray?) {}
    open fun onChorusChannelAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {}
}

interface KTVApi {
    companion object {
        /** The volume (0..100) at which a co-singer hears the main singer. */
        @Volatile
        internal var remoteVolume = 100

        fun setRemoteVolume(volume: Int) {
            remoteVolume = volume
        }
    }

    val mediaPlayer: IMediaPlayer
    val musicContentCenter: IAgoraMusicContentCenter

    fun renewToken(rtmToken: String, chorusChannelRtcToken: String)
    fun renewInnerDataStreamId(): Int
    fun setSyncSession(songSessionId: String)
    fun addEventHandler(ktvApiEventHandler: IKTVApiEventHandler)
    fun removeEventHandler(ktvApiEventHandler: IKTVApiEventHandler)
    fun release()
    fun setLrcView(view: ILrcView)
    fun loadMusic(songCode: Long, config: KTVLoadMusicConfiguration, musicLoadStateListener: IMusicLoadStateListener)
    fun loadMusic(url: String, config: KTVLoadMusicConfiguration)
    fun switchSingerRole(newRole: KTVSingRole, switchRoleStateListener: ISwitchRoleStateListener?)
    fun startSing(songCode: Long, startPos: Long)
    fun startSing(url: String, startPos: Long)
    fun pauseSing()
    fun resumeSing()
    fun seekSing(time: Long)
    fun muteMic(mute: Boolean)
    fun switchAudioTrack(mode: AudioTrackMode)
    fun fetchMusicCharts(onMusicChartResultListener: (requestId: String?, status: Int, list: Array<MusicChartInfo>?) -> Unit)
    fun searchMusicByMusicChartId(
        musicChartId: Int,
        page: Int,
        pageSize: Int,
        jsonOption: String,
        onMusicCollectionResultListener: SongListListener,
    )
    fun searchMusicByKeyword(keyword: String, page: Int, pageSize: Int, jsonOption: String, onMusicCollectionResultListener: SongListListener)
}

typealias SongListListener =
    (requestId: String?, status: Int, page: Long, pageSize: Long, total: Long, list: Array<Music>?) -> Unit

fun createKTVApi(config: KTVApiConfig): KTVApi = KTVApiImpl(config)
