/*
 * Stand-in for the Agora RTC engine (io.agora.rtc2.RtcEngine): the real SDK is native Android code
 * that cannot load here. One engine per process, as in the SDK. It keeps the channel and audio
 * state the calls set and answers from it (0, or the SDK's negative error codes; a destroyed engine
 * answers -ERR_NOT_INITIALIZED). Joining reports onJoinChannelSuccess with the channel and uid,
 * leaving reports onLeaveChannel. While audio and local audio are on and a frame observer is
 * registered or volume indication is enabled, it records from the device (android.media.AudioRecord)
 * on its own thread, hands each frame to the observer and, every indication interval of recorded
 * audio, reports the local volume and voice pitch (zero crossings of the frame) to its handlers.
 * There is no network: no remote users, no sound is played.
 */
package io.agora.rtc2;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcEngine {
    private static RtcEngine sInstance;

    private IRtcEngineEventHandler mHandler;
    private final CopyOnWriteArrayList<IRtcEngineEventHandler> mHandlers = new CopyOnWriteArrayList<>();
    private volatile int mIndicationInterval;
    private int mStreams;
    private final Map<String, Object> mState = new HashMap<>();
    /** Playing sound effects: true while playing, false while paused. */
    private final Map<Integer, Boolean> mEffects = new HashMap<>();
    private final Map<Integer, String> mPreloaded = new HashMap<>();
    private String mChannel;
    private long mJoinedAt;
    private String mMixingPath;
    private int mMixingPosition;
    /** When the mixing position last started counting; -1 while paused. */
    private long mMixingSince = -1;
    private volatile IAudioFrameObserver mObserver;
    private int mSampleRate = 48000;
    private int mChannels = 1;
    private int mSamplesPerCall = 1024;
    private volatile Thread mRecorder;

    /** The SDK keeps one engine: creating it again gives the same engine with the new handler. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new Exception("cannot create the engine: error " + Constants.ERR_INVALID_APP_ID);
        }
        if (sInstance == null) {
            sInstance = new RtcEngine();
        }
        sInstance.mHandler = handler;
        return sInstance;
    }

    public static synchronized void destroy() {
        RtcEngine engine = sInstance;
        sInstance = null;
        if (engine != null) {
            engine.updateCapture(false);
        }
    }

    public int joinChannel(String token, String channelId, String optionalInfo, int uid) {
        if (channelId == null || channelId.isEmpty() || mChannel != null) {
            return answer(false, mChannel != null ? Constants.ERR_JOIN_CHANNEL_REJECTED : Constants.ERR_INVALID_ARGUMENT);
        }
        int ret = answer(true);
        if (ret == 0) {
            mChannel = channelId;
            mJoinedAt = SystemClock.elapsedRealtime();
            // Here the join succeeds at once without any server: onJoinChannelSuccess runs on the
            // caller's thread before joinChannel returns, with elapsed 0 and the uid exactly as
            // passed, so 0 stays 0. The SDK reports the join later on its own callback thread and
            // assigns a uid when 0 is passed.
            mHandler.onJoinChannelSuccess(channelId, uid, 0);
        }
        return ret;
    }

    public int leaveChannel() {
        int ret = answer(mChannel != null, Constants.ERR_LEAVE_CHANNEL_REJECTED);
        if (ret == 0) {
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - mJoinedAt) / 1000);
            mChannel = null;
            // onLeaveChannel also runs on the caller's thread before leaveChannel returns, unlike
            // the SDK's asynchronous callback.
            mHandler.onLeaveChannel(stats);
        }
        return ret;
    }

    public void addHandler(IRtcEngineEventHandler handler) {
        // In this stub, handlers added here receive only onAudioVolumeIndication (see record).
        // Join and leave go only to the handler given to create, whereas the SDK sends every event
        // to added handlers too.
        mHandlers.addIfAbsent(handler);
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        mHandlers.remove(handler);
    }

    /** A new data stream's id. */
    public int createDataStream(boolean reliable, boolean ordered) {
        int ret = answer(true);
        return ret == 0 ? ++mStreams : ret;
    }

    public int renewToken(String token) {
        return token == null || token.isEmpty() ? answer(false) : set("token", token);
    }

    public int sendStreamMessage(int streamId, byte[] message) {
        // The message is dropped: with no network nothing reaches other users, and no stream
        // message callback follows.
        return answer(mChannel != null, Constants.ERR_NOT_IN_CHANNEL);
    }

    public int enableAudio() {
        return capture("audio", true);
    }

    public int disableAudio() {
        return capture("audio", false);
    }

    public int enableLocalAudio(boolean enabled) {
        return capture("localAudio", enabled);
    }

    public int muteLocalAudioStream(boolean muted) {
        return set("localMuted", muted);
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return set("remoteMuted" + uid, muted);
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return set("allRemoteMuted", muted);
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return set("defaultToSpeaker", defaultToSpeaker);
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return set("speakerphone", enabled);
    }

    public boolean isSpeakerphoneEnabled() {
        return flag("speakerphone", flag("defaultToSpeaker", false));
    }

    public int setAudioProfile(int profile) {
        return set("audioProfile", profile);
    }

    public int setAudioScenario(int scenario) {
        return set("audioScenario", scenario);
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        // smooth and reportVad are ignored here. The volume is not smoothed, vad is always filled
        // in (see measure), and only the local user is reported, never remote speakers as in the
        // SDK.
        mIndicationInterval = interval;
        updateCapture(false);
        return set("volumeIndication", interval);
    }

    public int adjustRecordingSignalVolume(int volume) {
        // The value is only stored. Recorded frames reach the observer at their device level, not
        // scaled as the SDK scales them.
        return set("recordingVolume", volume, 0, 400);
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return set("playbackVolume", volume, 0, 400);
    }

    public int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return set("playbackVolume" + uid, volume, 0, 100);
    }

    /**
     * Like the other voice effect setters below, this only stores the value and leaves recorded
     * frames unchanged, whereas the SDK applies pitch, equalization, reverb and presets to the
     * local voice.
     */
    public int setLocalVoicePitch(double pitch) {
        return set("voicePitch", pitch, 0.5, 2.0);
    }

    public int setLocalVoiceEqualization(Constants.AUDIO_EQUALIZATION_BAND_FREQUENCY band, int bandGain) {
        return band == null ? answer(false) : set("equalization" + band, bandGain, -15, 15);
    }

    public int setLocalVoiceReverb(Constants.AUDIO_REVERB_TYPE reverbKey, int value) {
        return reverbKey == null ? answer(false) : set("reverb" + reverbKey, value);
    }

    public int enableInEarMonitoring(boolean enabled) {
        return set("inEarMonitoring", enabled);
    }

    public int setInEarMonitoringVolume(int volume) {
        return set("inEarMonitoringVolume", volume, 0, 100);
    }

    public int setVoiceBeautifierPreset(int preset) {
        return set("voiceBeautifier", preset);
    }

    public int setAudioEffectPreset(int preset) {
        return set("audioEffect", preset);
    }

    public int setVoiceConversionPreset(int preset) {
        return set("voiceConversion", preset);
    }

    /**
     * No file is opened or played, and loopback and cycle are ignored. Only a clock-based position
     * is kept, which keeps growing past the file's end instead of looping or stopping, and no
     * mixing state callback is ever sent.
     */
    public int startAudioMixing(String filePath, boolean loopback, int cycle, int startPos) {
        boolean valid = filePath != null && !filePath.isEmpty() && startPos >= 0;
        if (valid) {
            mMixingPath = filePath;
            mMixingPosition = startPos;
            mMixingSince = SystemClock.elapsedRealtime();
        }
        return answer(valid);
    }

    public int stopAudioMixing() {
        mMixingPath = null;
        return answer(true);
    }

    public int pauseAudioMixing() {
        if (mMixingPath != null && mMixingSince >= 0) {
            mMixingPosition = getAudioMixingCurrentPosition();
            mMixingSince = -1;
        }
        return answer(mMixingPath != null, Constants.ERR_NOT_READY);
    }

    public int resumeAudioMixing() {
        if (mMixingPath != null && mMixingSince < 0) {
            mMixingSince = SystemClock.elapsedRealtime();
        }
        return answer(mMixingPath != null, Constants.ERR_NOT_READY);
    }

    /** The mixing file's length in ms, read from the file. */
    public int getAudioMixingDuration() {
        if (mMixingPath == null) {
            return answer(false, Constants.ERR_NOT_READY);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mMixingPath);
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return answer(false);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public int getAudioMixingCurrentPosition() {
        if (mMixingPath == null) {
            return answer(false, Constants.ERR_NOT_READY);
        }
        return mMixingPosition + (mMixingSince < 0 ? 0 : (int) (SystemClock.elapsedRealtime() - mMixingSince));
    }

    public int setAudioMixingPosition(int pos) {
        boolean valid = mMixingPath != null && pos >= 0;
        if (valid) {
            mMixingPosition = pos;
            mMixingSince = mMixingSince < 0 ? -1 : SystemClock.elapsedRealtime();
        }
        return answer(valid);
    }

    public int adjustAudioMixingVolume(int volume) {
        return set("mixingVolume", volume, 0, 100);
    }

    public int adjustAudioMixingPlayoutVolume(int volume) {
        return set("mixingPlayoutVolume", volume, 0, 100);
    }

    public int adjustAudioMixingPublishVolume(int volume) {
        return set("mixingPublishVolume", volume, 0, 100);
    }

    public int setAudioMixingPlaybackSpeed(int speed) {
        return set("mixingSpeed", speed, 50, 400);
    }

    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain,
                          boolean publish, int startPos) {
        boolean valid = filePath != null && !filePath.isEmpty() && pitch >= 0.5 && pitch <= 2.0
                && pan >= -1 && pan <= 1 && gain >= 0 && gain <= 100 && startPos >= 0;
        if (valid) {
            // No sound is played and the effect never finishes on its own. It stays in mEffects
            // until stopped, with no finished callback like the one the SDK gives.
            mEffects.put(soundId, true);
        }
        return answer(valid);
    }

    public int stopEffect(int soundId) {
        return answer(mEffects.remove(soundId) != null);
    }

    public int stopAllEffects() {
        mEffects.clear();
        return answer(true);
    }

    public int preloadEffect(int soundId, String filePath, int startPos) {
        boolean valid = filePath != null && !filePath.isEmpty();
        if (valid) {
            mPreloaded.put(soundId, filePath);
        }
        return answer(valid);
    }

    public int unloadEffect(int soundId) {
        return answer(mPreloaded.remove(soundId) != null);
    }

    public int setEffectsVolume(double volume) {
        return set("effectsVolume", volume, 0, 100);
    }

    public int setVolumeOfEffect(int soundId, double volume) {
        return mEffects.containsKey(soundId) ? set("effectVolume" + soundId, volume, 0, 100) : answer(false);
    }

    public int pauseEffect(int soundId) {
        return answer(mEffects.replace(soundId, false) != null);
    }

    public int pauseAllEffects() {
        mEffects.replaceAll((id, playing) -> false);
        return answer(true);
    }

    public int resumeEffect(int soundId) {
        return answer(mEffects.replace(soundId, true) != null);
    }

    public int resumeAllEffects() {
        mEffects.replaceAll((id, playing) -> true);
        return answer(true);
    }

    public int enableVideo() {
        return set("video", true);
    }

    public int disableVideo() {
        return set("video", false);
    }

    public int switchCamera() {
        // No camera is opened; switching only flips the stored rearCamera flag.
        return flag("video", false) ? set("rearCamera", !flag("rearCamera", false))
                : answer(false, Constants.ERR_NOT_READY);
    }

    public int startPreview(Constants.VideoSourceType sourceType) {
        if (sourceType == null) {
            return answer(false);
        }
        return flag("video", false) ? set("preview" + sourceType, true) : answer(false, Constants.ERR_NOT_READY);
    }

    public int stopPreview(Constants.VideoSourceType sourceType) {
        return sourceType == null ? answer(false) : set("preview" + sourceType, false);
    }

    public int setLogFile(String filePath) {
        return set("logFile", filePath);
    }

    public int setLogFilter(int filter) {
        return set("logFilter", filter);
    }

    public int setParameters(String parameters) {
        try {
            return set("parameters", new JSONObject(parameters));
        } catch (JSONException | NullPointerException e) {
            return answer(false);
        }
    }

    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        boolean valid = sampleRate >= 8000 && sampleRate <= 48000 && (channel == 1 || channel == 2) && samplesPerCall > 0;
        if (valid) {
            mSampleRate = sampleRate;
            mChannels = channel;
            mSamplesPerCall = samplesPerCall;
            updateCapture(true);
        }
        return answer(valid);
    }

    /** A null observer stops the frames. */
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        mObserver = observer;
        updateCapture(false);
        return answer(true);
    }

    /** 0 for a valid call, else the error code; a destroyed engine answers not initialized. */
    private int answer(boolean valid, int error) {
        return sInstance != this ? -Constants.ERR_NOT_INITIALIZED : valid ? 0 : -error;
    }

    private int answer(boolean valid) {
        return answer(valid, Constants.ERR_INVALID_ARGUMENT);
    }

    private int set(String key, Object value) {
        mState.put(key, value);
        return answer(true);
    }

    private int set(String key, double value, double min, double max) {
        boolean valid = value >= min && value <= max;
        if (valid) {
            mState.put(key, value);
        }
        return answer(valid);
    }

    private boolean flag(String key, boolean otherwise) {
        Object value = mState.get(key);
        return value instanceof Boolean ? (Boolean) value : otherwise;
    }

    private int capture(String key, boolean on) {
        int ret = set(key, on);
        updateCapture(false);
        return ret;
    }

    /** Starts or stops the recorder to match the state; restart makes it take new frame parameters. */
    private synchronized void updateCapture(boolean restart) {
        boolean on = sInstance == this && (mObserver != null || mIndicationInterval > 0) && flag("audio", true)
                && flag("localAudio", true);
        Thread recorder = mRecorder;
        if (recorder != null && (!on || restart)) {
            mRecorder = null;
            try {
                recorder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (on && mRecorder == null) {
            mRecorder = new Thread(this::record, "RtcEngine-recorder");
            mRecorder.start();
        }
    }

    private void record() {
        int channels = mChannels;
        int rate = mSampleRate;
        int bytes = mSamplesPerCall * channels * 2;
        int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, mask,
                AudioFormat.ENCODING_PCM_16BIT,
                Math.max(bytes, AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)));
        byte[] frame = new byte[bytes];
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
        long indicated = 0;
        record.startRecording();
        while (mRecorder == Thread.currentThread()) {
            int read = record.read(frame, 0, bytes);
            IAudioFrameObserver observer = mObserver;
            if (read > 0 && observer != null) {
                buffer.clear();
                buffer.put(frame, 0, read).flip();
                observer.onRecordAudioFrame(mChannel, 0, read / 2 / channels, 2, channels, rate, buffer,
                        SystemClock.elapsedRealtime(), 0);
            }
            int interval = mIndicationInterval;
            indicated += Math.max(read, 0) / 2 / channels;
            if (interval > 0 && read > 0 && indicated * 1000 >= (long) interval * rate) {
                indicated = 0;
                IRtcEngineEventHandler.AudioVolumeInfo local = measure(frame, read / 2 / channels, channels, rate);
                IRtcEngineEventHandler.AudioVolumeInfo[] speakers = {local};
                mHandler.onAudioVolumeIndication(speakers, local.volume);
                for (IRtcEngineEventHandler handler : mHandlers) {
                    handler.onAudioVolumeIndication(speakers, local.volume);
                }
            }
        }
        record.stop();
        record.release();
    }

    /** Volume of the first channel's samples, and their pitch from zero crossings when there is voice. */
    private static IRtcEngineEventHandler.AudioVolumeInfo measure(byte[] pcm, int samples, int channels, int rate) {
        double energy = 0;
        int crossings = 0;
        short previous = 0;
        for (int i = 0; i < samples; i++) {
            int at = i * channels * 2;
            short sample = (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
            energy += (double) sample * sample;
            if (i > 0 && (sample < 0) != (previous < 0)) {
                crossings++;
            }
            previous = sample;
        }
        IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
        info.volume = (int) Math.min(255, Math.sqrt(energy / samples) * 255 / 32767);
        info.vad = info.volume > 10 ? 1 : 0;
        info.voicePitch = info.vad == 1 ? crossings * (double) rate / (2.0 * samples) : 0;
        return info;
    }
}
