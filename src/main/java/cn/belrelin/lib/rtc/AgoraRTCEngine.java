package cn.belrelin.lib.rtc;

import android.content.Context;
import android.util.Log;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个声网引擎实例：把 AgoraRTCHelper 的调用交给 RtcEngine，把引擎事件以（事件名, JSON）交给 delegate。
 * destroy 之后引擎为 null，int 方法返回 -1，void 方法什么也不做。
 */
public class AgoraRTCEngine {

    private static final String TAG = "AgoraRTCEngine";
    /** 交给语音识别的录音格式：16kHz 单声道 16 位 PCM */
    private static final int SPEECH_SAMPLE_RATE = 16000;

    /**
     * report calls it directly from the engine's handler callbacks, once per event.
     */
    private final IRTCDelegate mDelegate;
    private Context mContext;
    private RtcEngine mEngine;
    /** 本实例是否为所在频道启动了保活服务（每次启动对应一次停止） */
    private boolean mKeepAlive = false;

    /**
     * Given to RtcEngine.create. Only these three events reach the delegate.
     */
    private final IRtcEngineEventHandler mHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            report("onJoinChannelSuccess", "channel", channel, "uid", uid, "elapsed", elapsed);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            report("onLeaveChannel", "totalDuration", stats.totalDuration);
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // A JSONException stops the list at the failing speaker; the event is still reported
            // with the entries built so far.
            JSONArray list = new JSONArray();
            try {
                for (AudioVolumeInfo speaker : speakers) {
                    list.put(new JSONObject().put("uid", speaker.uid).put("volume", speaker.volume)
                            .put("vad", speaker.vad).put("voicePitch", speaker.voicePitch));
                }
            } catch (JSONException e) {
                Log.e(TAG, "onAudioVolumeIndication", e);
            }
            report("onAudioVolumeIndication", "speakers", list, "totalVolume", totalVolume);
        }
    };

    /** 录音帧交给语音识别 sink */
    private final IAudioFrameObserver mPcmObserver = new IAudioFrameObserver() {
        // The sink is looked up on every frame, so setting or clearing it takes effect without
        // registering again.
        @Override
        public boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
                                          int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs,
                                          int avsync_type) {
            SpeechAudioSink sink = AgoraRTCHelper.getSpeechAudioSink();
            if (sink != null) {
                byte[] pcm = new byte[buffer.remaining()];
                // Copies the remaining bytes and advances the buffer's position.
                buffer.get(pcm);
                sink.onPcmData(pcm);
            }
            return true;
        }
    };

    public AgoraRTCEngine(IRTCDelegate delegate) {
        mDelegate = delegate;
    }

    /** keysAndValues: 键, 值, 键, 值 ... */
    private void report(String eventName, Object... keysAndValues) {
        JSONObject data = new JSONObject();
        try {
            // Pairs are read only while a whole pair remains, so a trailing key without a value is
            // dropped. Keys must be Strings, or the cast throws.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                data.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // The event is still sent, with the pairs put so far.
            Log.e(TAG, "report " + eventName, e);
        }
        mDelegate.onEvent(eventName, data.toString());
    }

    /**
     * On failure mEngine keeps its previous value (null the first time). The error is only logged;
     * later calls then return -1 or do nothing.
     */
    public void initialize(Context context, String appId) {
        mContext = context;
        try {
            mEngine = RtcEngine.create(context, appId, mHandler);
        } catch (Exception e) {
            Log.e(TAG, "initialize failed", e);
        }
    }

    public void destroy() {
        if (mEngine != null) {
            // The keep-alive service is stopped before the engine goes, so it never outlives the
            // engine.
            stopKeepAlive();
            // Static: destroys the SDK's engine, not just this wrapper's reference.
            RtcEngine.destroy();
            // Cleared so that later calls return -1 or do nothing.
            mEngine = null;
        }
    }

    public RtcEngine getEngine() {
        return mEngine;
    }

    public void joinChannel(String channelKey, String channelName, String optionalInfo, int optionalUid) {
        if (mEngine == null) return;
        int ret = mEngine.joinChannel(channelKey, channelName, optionalInfo, optionalUid);
        Log.i(TAG, "joinChannel " + channelName + " ret=" + ret);
        // 语音开启：保活服务随频道启动
        if (ret == 0 && !mKeepAlive) {
            // Set before starting, so repeated successful joins start the service only once.
            // stopKeepAlive undoes this single start.
            mKeepAlive = true;
            RtcKeepAliveService.start(mContext);
        }
    }

    public void leaveChannel() {
        if (mEngine == null) return;
        mEngine.leaveChannel();
        // The service stops whatever leaveChannel returned.
        stopKeepAlive();
    }

    /**
     * A no-op unless this instance started the service, so leaveChannel and destroy can both call
     * it.
     */
    private void stopKeepAlive() {
        if (mKeepAlive) {
            mKeepAlive = false;
            RtcKeepAliveService.stop(mContext);
        }
    }

    public void sendStreamMessage(int streamId, String message) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        if (mEngine != null) mEngine.sendStreamMessage(streamId, message.getBytes());
    }

    public void enableAudio() {
        if (mEngine != null) mEngine.enableAudio();
    }

    public int enableLocalAudio(boolean enabled) {
        return mEngine != null ? mEngine.enableLocalAudio(enabled) : -1;
    }

    public int muteLocalAudioStream(boolean mute) {
        return mEngine != null ? mEngine.muteLocalAudioStream(mute) : -1;
    }

    public int muteRemoteAudioStream(int uid, boolean mute) {
        return mEngine != null ? mEngine.muteRemoteAudioStream(uid, mute) : -1;
    }

    public int muteAllRemoteAudioStreams(boolean mute) {
        return mEngine != null ? mEngine.muteAllRemoteAudioStreams(mute) : -1;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return mEngine != null ? mEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker) : -1;
    }

    public int setAudioProfile(int profile) {
        return mEngine != null ? mEngine.setAudioProfile(profile) : -1;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean report_vad) {
        return mEngine != null ? mEngine.enableAudioVolumeIndication(interval, smooth, report_vad) : -1;
    }

    public void adjustRecordingSignalVolume(int volume) {
        if (mEngine != null) mEngine.adjustRecordingSignalVolume(volume);
    }

    public int disableAudio() {
        return mEngine != null ? mEngine.disableAudio() : -1;
    }

    /**
     * 开始语音识别：key、path、interval 原样交给 sink（appKey、token、serviceType）。
     *
     * @return sink 的结果；没有 sink 时 -1
     */
    public int startSpeech(String key, String path, int interval) {
        SpeechAudioSink sink = AgoraRTCHelper.getSpeechAudioSink();
        // interval is passed on as its decimal string.
        return sink != null ? sink.startSpeech(key, path, String.valueOf(interval)) : -1;
    }

    /**
     * 引擎录到的 16 位 PCM 按每帧 size 字节交给 sink.onPcmData。
     */
    public int regPcmData(int size) {
        if (mEngine == null) return -1;
        // size is in bytes and each 16-bit mono sample is 2 bytes. E.g. size 640 gives 320 samples
        // per call, which is 20 ms at 16 kHz.
        int ret = mEngine.setRecordingAudioFrameParameters(SPEECH_SAMPLE_RATE, 1,
                Constants.RAW_AUDIO_FRAME_OP_MODE_READ_ONLY, size / 2);
        // The observer is registered only if the parameters were accepted; otherwise the engine's
        // error code is returned.
        return ret != 0 ? ret : mEngine.registerAudioFrameObserver(mPcmObserver);
    }

    public int stopSpeech() {
        SpeechAudioSink sink = AgoraRTCHelper.getSpeechAudioSink();
        return sink != null ? sink.stopSpeech() : -1;
    }

    public int setLocalVoicePitch(double pitch) {
        return mEngine != null ? mEngine.setLocalVoicePitch(pitch) : -1;
    }

    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        // bandFrequency is mapped to the SDK enum through fromInt.
        return mEngine != null ? mEngine.setLocalVoiceEqualization(
                Constants.AUDIO_EQUALIZATION_BAND_FREQUENCY.fromInt(bandFrequency), bandGain) : -1;
    }

    public int setLocalVoiceReverb(int reverbKey, int value) {
        return mEngine != null ? mEngine.setLocalVoiceReverb(Constants.AUDIO_REVERB_TYPE.fromInt(reverbKey), value) : -1;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return mEngine != null ? mEngine.adjustPlaybackSignalVolume(volume) : -1;
    }

    public int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return mEngine != null ? mEngine.adjustUserPlaybackSignalVolume(uid, volume) : -1;
    }

    public int setEnableSpeakerphone(boolean enable) {
        return mEngine != null ? mEngine.setEnableSpeakerphone(enable) : -1;
    }

    /** 1 开，0 关 */
    public int isSpeakerphoneEnabled() {
        // -1 when there is no engine, so callers can tell that apart from "off".
        return mEngine != null ? (mEngine.isSpeakerphoneEnabled() ? 1 : 0) : -1;
    }

    public int enableInEarMonitoring(boolean enabled) {
        return mEngine != null ? mEngine.enableInEarMonitoring(enabled) : -1;
    }

    public int setInEarMonitoringVolume(int volume) {
        return mEngine != null ? mEngine.setInEarMonitoringVolume(volume) : -1;
    }

    public int startAudioMixing(String filePath, boolean loopback, int cycle, int startPos) {
        return mEngine != null ? mEngine.startAudioMixing(filePath, loopback, cycle, startPos) : -1;
    }

    public int stopAudioMixing() {
        return mEngine != null ? mEngine.stopAudioMixing() : -1;
    }

    public int pauseAudioMixing() {
        return mEngine != null ? mEngine.pauseAudioMixing() : -1;
    }

    public int resumeAudioMixing() {
        return mEngine != null ? mEngine.resumeAudioMixing() : -1;
    }

    public int getAudioMixingDuration() {
        return mEngine != null ? mEngine.getAudioMixingDuration() : -1;
    }

    public int getAudioMixingCurrentPosition() {
        return mEngine != null ? mEngine.getAudioMixingCurrentPosition() : -1;
    }

    public int setAudioMixingPosition(int pos) {
        return mEngine != null ? mEngine.setAudioMixingPosition(pos) : -1;
    }

    public int adjustAudioMixingVolume(int volume) {
        return mEngine != null ? mEngine.adjustAudioMixingVolume(volume) : -1;
    }

    public int adjustAudioMixingPlayoutVolume(int volume) {
        return mEngine != null ? mEngine.adjustAudioMixingPlayoutVolume(volume) : -1;
    }

    public int adjustAudioMixingPublishVolume(int volume) {
        return mEngine != null ? mEngine.adjustAudioMixingPublishVolume(volume) : -1;
    }

    public int setAudioMixingPlaybackSpeed(int speed) {
        return mEngine != null ? mEngine.setAudioMixingPlaybackSpeed(speed) : -1;
    }

    public int playEffect(int soundId, String filePath, int cycle, double pitch, double pan, int gain,
                          boolean publish, int startPos) {
        return mEngine != null ? mEngine.playEffect(soundId, filePath, cycle, pitch, pan, gain, publish, startPos) : -1;
    }

    public int stopEffect(int soundId) {
        return mEngine != null ? mEngine.stopEffect(soundId) : -1;
    }

    public int stopAllEffects() {
        return mEngine != null ? mEngine.stopAllEffects() : -1;
    }

    public int preloadEffect(int soundId, String filePath, int startPos) {
        return mEngine != null ? mEngine.preloadEffect(soundId, filePath, startPos) : -1;
    }

    public int unloadEffect(int soundId) {
        return mEngine != null ? mEngine.unloadEffect(soundId) : -1;
    }

    public int setEffectsVolume(int volume) {
        return mEngine != null ? mEngine.setEffectsVolume(volume) : -1;
    }

    public int setVolumeOfEffect(int soundId, int volume) {
        return mEngine != null ? mEngine.setVolumeOfEffect(soundId, volume) : -1;
    }

    public int pauseEffect(int soundId) {
        return mEngine != null ? mEngine.pauseEffect(soundId) : -1;
    }

    public int pauseAllEffects() {
        return mEngine != null ? mEngine.pauseAllEffects() : -1;
    }

    public int resumeEffect(int soundId) {
        return mEngine != null ? mEngine.resumeEffect(soundId) : -1;
    }

    public int resumeAllEffects() {
        return mEngine != null ? mEngine.resumeAllEffects() : -1;
    }

    public int setVoiceBeautifierPreset(int preset) {
        return mEngine != null ? mEngine.setVoiceBeautifierPreset(preset) : -1;
    }

    public int setAudioEffectPreset(int preset) {
        return mEngine != null ? mEngine.setAudioEffectPreset(preset) : -1;
    }

    public int setVoiceConversionPreset(int preset) {
        return mEngine != null ? mEngine.setVoiceConversionPreset(preset) : -1;
    }

    public int setAudioScenario(int scenario) {
        return mEngine != null ? mEngine.setAudioScenario(scenario) : -1;
    }

    public void enableVideo() {
        if (mEngine != null) mEngine.enableVideo();
    }

    public int disableVideo() {
        return mEngine != null ? mEngine.disableVideo() : -1;
    }

    public void switchCamera() {
        if (mEngine != null) mEngine.switchCamera();
    }

    public int startPreview(int sourceType) {
        // sourceType is mapped to the SDK enum through fromInt.
        return mEngine != null ? mEngine.startPreview(Constants.VideoSourceType.fromInt(sourceType)) : -1;
    }

    public int stopPreview(int sourceType) {
        return mEngine != null ? mEngine.stopPreview(Constants.VideoSourceType.fromInt(sourceType)) : -1;
    }

    public int setLogFile(String filePath) {
        return mEngine != null ? mEngine.setLogFile(filePath) : -1;
    }

    public int setLogFilter(int filter) {
        return mEngine != null ? mEngine.setLogFilter(filter) : -1;
    }

    public int setParameters(String options) {
        return mEngine != null ? mEngine.setParameters(options) : -1;
    }

    public int renewToken(String token) {
        return mEngine != null ? mEngine.renewToken(token) : -1;
    }
}
