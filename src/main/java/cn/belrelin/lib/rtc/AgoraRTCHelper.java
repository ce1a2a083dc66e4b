/*
 * Keeps a table of AgoraRTCEngine objects addressed by integer instance ids and exposes them to
 * native game code as static methods that take the id first. createInstance builds an engine whose
 * delegate tags each event with its id and passes it through onCallback to the GL thread and on to
 * nativeOnCallback. initialize, destroy, joinChannel and leaveChannel are posted to the UI thread
 * and look the engine up under the class lock when they run. The other calls look the engine up
 * and call it at once on the caller's thread. An unknown id makes every call a no-op, returning -1
 * where a result is expected. One speech audio sink is held for all instances.
 */
package cn.belrelin.lib.rtc;

import android.util.SparseArray;

import io.agora.rtc2.RtcEngine;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AgoraRTCHelper {

    /**
     * Instance table keyed by instance id. Entries are removed only by destroyInstance;
     * destroy(index) releases the engine but leaves the entry in the table, so later calls still
     * find the same AgoraRTCEngine object. The game thread and the UI thread both use the table, the
     * current id and the engines in it, so each does so holding the AgoraRTCHelper class lock.
     */
    private static final SparseArray<AgoraRTCEngine> sEngines = new SparseArray<>();
    /**
     * Next id to hand out. It only grows, so an id is never reused, even after destroyInstance
     * removes its entry.
     */
    private static int sNextIndex = 0;
    /**
     * Id used by getCurrentEngine, with -1 meaning none. Ids start at 0, so a lookup of -1 finds
     * nothing.
     */
    private static int sCurrentIndex = -1;

    /**
     * 创建一个新的 engine 实例，并设为当前实例。实例的事件以实例 id 回调给 native 侧。
     *
     * @return 实例 id（从 0 递增）
     */
    public static synchronized int createInstance() {
        // Post-increment gives the first call 0 and the second 1. The final copy lets the delegate
        // below capture it.
        final int index = sNextIndex++;
        // The delegate keeps this id, so this engine's events reach native code tagged with it,
        // whichever instance is current later.
        AgoraRTCEngine engine = new AgoraRTCEngine(new IRTCDelegate() {
            @Override
            public void onEvent(String eventName, String eventData) {
                AgoraRTCHelper.onCallback(index, eventName, eventData);
            }
        });
        sEngines.put(index, engine);
        // A new instance always becomes current. Earlier instances stay in the table and can still
        // be reached by their ids.
        sCurrentIndex = index;
        return index;
    }

    /**
     * One sink shared by every instance rather than one per id. Passing null clears it.
     */
    public static void setSpeechAudioSink(SpeechAudioSink sink) {
        sSpeechAudioSink = sink;
    }

    /**
     * Package-private read of the shared sink. It is null until setSpeechAudioSink has been
     * called.
     */
    static SpeechAudioSink getSpeechAudioSink() {
        return sSpeechAudioSink;
    }

    /**
     * 销毁指定实例：销毁引擎资源并从表中移除。
     */
    public static synchronized void destroyInstance(int index) {
        // Runs at once on the caller's thread, unlike destroy, which is posted to the UI thread.
        // An unknown or already removed id does nothing.
        AgoraRTCEngine engine = sEngines.get(index);
        if (engine != null) {
            engine.destroy();
            // The entry is removed after engine.destroy. A posted initialize, joinChannel or
            // leaveChannel for this id that is still queued will then find no entry and skip.
            sEngines.remove(index);
            // Example: create ids 0 and 1, making 1 current, then call destroyInstance(1). The
            // current id becomes -1 and getCurrentEngine returns null, even though instance 0 is
            // still in the table; no older id is picked.
            if (sCurrentIndex == index) {
                sCurrentIndex = -1;
            }
        }
    }

    /**
     * Lookup shared by all wrappers, returning null for an id never created or already removed by
     * destroyInstance. Callers already inside synchronized(AgoraRTCHelper.class) re-enter the same
     * monitor, which Java allows.
     */
    private static synchronized AgoraRTCEngine get(int index) {
        return sEngines.get(index);
    }

    /** 获取指定实例的底层引擎，不存在时返回 null */
    public static synchronized RtcEngine getEngine(int index) {
        AgoraRTCEngine engine = sEngines.get(index);
        return engine != null ? engine.getEngine() : null;
    }

    /** 获取当前（最近创建的）实例的底层引擎，未创建时返回 null */
    public static synchronized RtcEngine getCurrentEngine() {
        // With sCurrentIndex at -1, either because nothing was created or because the current
        // instance went through destroy or destroyInstance, the lookup misses and null is
        // returned.
        AgoraRTCEngine engine = sEngines.get(sCurrentIndex);
        return engine != null ? engine.getEngine() : null;
    }

    /**
     * 引擎事件回调到达后，调度到 GL 线程再交给 native 侧。
     *
     * @param index 实例 id
     * @param eventName 事件名
     * @param eventData 事件数据
     */
    private static void onCallback(final int index, final String eventName, final String eventData) {
        // The delegate can be called on any thread. Posting to the GL thread means native code
        // gets engine events on the game thread. The parameters are final so the runnable can
        // capture them.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AgoraRTCHelper.nativeOnCallback(index, eventName, eventData);
            }
        });
    }

    // 注：下面所有静态方法都以 int index（实例 id）作为首参。

    public static void initialize(final int index, final String appId) {
        // Returns before the engine is initialized. The lookup happens when the runnable runs, so
        // an instance removed by destroyInstance in between is skipped without notice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes the same monitor as the static synchronized methods, so createInstance and
                // destroyInstance cannot change the table while this engine call runs.
                synchronized (AgoraRTCHelper.class) {
                    AgoraRTCEngine engine = get(index);
                    // The activity is fetched when the runnable runs, not when initialize was
                    // called.
                    if (engine != null) engine.initialize(Cocos2dxHelper.getActivity(), appId);
                }
            }
        });
    }

    /**
     * When called off the UI thread, it is queued behind runnables posted earlier, such as an
     * initialize or joinChannel for the same id.
     */
    public static void destroy(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AgoraRTCHelper.class) {
                    AgoraRTCEngine engine = get(index);
                    if (engine != null) {
                        engine.destroy();
                        // After this, getCurrentEngine returns null, although get(index) still
                        // finds the entry.
                        if (sCurrentIndex == index) {
                            sCurrentIndex = -1;
                        }
                    }
                }
            }
        });
    }

    public static void joinChannel(final int index, final String channelKey, final String channelName,
                                   final String optionalInfo, final int optionalUid) {
        // Called from the game thread right after initialize, the two runnables are queued in call
        // order, so the join runs after initialization.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AgoraRTCHelper.class) {
                    AgoraRTCEngine engine = get(index);
                    if (engine != null) engine.joinChannel(channelKey, channelName, optionalInfo, optionalUid);
                }
            }
        });
    }

    public static void leaveChannel(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (AgoraRTCHelper.class) {
                    AgoraRTCEngine engine = get(index);
                    if (engine != null) engine.leaveChannel();
                }
            }
        });
    }

    /**
     * From here on, the wrappers run synchronously on the caller's thread. get holds the class
     * lock only for the lookup; the engine call is made after it is released.
     */
    public static void sendStreamMessage(int index, int streamId, String message) {
        AgoraRTCEngine engine = get(index);
        if (engine != null) engine.sendStreamMessage(streamId, message);
    }

    /**
     * A void wrapper gives the caller no sign that the id has no entry; the call is simply
     * dropped.
     */
    public static void enableAudio(int index) {
        AgoraRTCEngine engine = get(index);
        if (engine != null) engine.enableAudio();
    }

    /**
     * An int wrapper returns the engine's result unchanged, or -1 when the id has no entry. The
     * caller cannot tell a missing instance from an engine result of -1.
     */
    public static int enableLocalAudio(int index, boolean enabled) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.enableLocalAudio(enabled) : -1;
    }

    public static int muteLocalAudioStream(int index, boolean mute) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.muteLocalAudioStream(mute) : -1;
    }

    public static int muteRemoteAudioStream(int index, int uid, boolean mute) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.muteRemoteAudioStream(uid, mute) : -1;
    }

    public static int muteAllRemoteAudioStreams(int index, boolean mute) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.muteAllRemoteAudioStreams(mute) : -1;
    }

    public static int setDefaultAudioRoutetoSpeakerphone(int index, boolean defaultToSpeaker) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker) : -1;
    }

    public static int setAudioProfile(int index, int profile) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setAudioProfile(profile) : -1;
    }

    /**
     * interval, smooth and report_vad go to the engine unchanged, with no range check here.
     */
    public static int enableAudioVolumeIndication(int index, int interval, int smooth, boolean report_vad) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.enableAudioVolumeIndication(interval, smooth, report_vad) : -1;
    }

    public static void adjustRecordingSignalVolume(int index, int volume) {
        AgoraRTCEngine engine = get(index);
        if (engine != null) engine.adjustRecordingSignalVolume(volume);
    }

    public static int disableAudio(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.disableAudio() : -1;
    }

    /**
     * The speech calls follow the same pattern. The shared sink is not read here, only through
     * getSpeechAudioSink.
     */
    public static int startSpeech(int index,String key,String path,int interval){
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.startSpeech(key,path,interval) : -1;
    }
    /**
     * size is forwarded as given. As with every synchronous wrapper, an unknown id returns -1 and
     * has no side effects.
     */
    public static int regPcmData(int index,int size){
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.regPcmData(size) : -1;
    }
    public static int stopSpeech(int index){
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.stopSpeech() : -1;
    }
    public static int setLocalVoicePitch(int index, double pitch) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setLocalVoicePitch(pitch) : -1;
    }

    public static int setLocalVoiceEqualization(int index, int bandFrequency, int bandGain) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setLocalVoiceEqualization(bandFrequency, bandGain) : -1;
    }

    public static int setLocalVoiceReverb(int index, int reverbKey, int value) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setLocalVoiceReverb(reverbKey, value) : -1;
    }

    public static int adjustPlaybackSignalVolume(int index, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.adjustPlaybackSignalVolume(volume) : -1;
    }

    public static int adjustUserPlaybackSignalVolume(int index, int uid, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.adjustUserPlaybackSignalVolume(uid, volume) : -1;
    }

    public static int setEnableSpeakerphone(int index, boolean enable) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setEnableSpeakerphone(enable) : -1;
    }

    /**
     * Reports through an int rather than a boolean so that -1 can mean a missing instance. Any
     * other value comes from the engine.
     */
    public static int isSpeakerphoneEnabled(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.isSpeakerphoneEnabled() : -1;
    }

    public static int enableInEarMonitoring(int index, boolean enabled) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.enableInEarMonitoring(enabled) : -1;
    }

    public static int setInEarMonitoringVolume(int index, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setInEarMonitoringVolume(volume) : -1;
    }

    public static int startAudioMixing(int index, String filePath, boolean loopback, int cycle, int startPos) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.startAudioMixing(filePath, loopback, cycle, startPos) : -1;
    }

    public static int stopAudioMixing(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.stopAudioMixing() : -1;
    }

    public static int pauseAudioMixing(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.pauseAudioMixing() : -1;
    }

    public static int resumeAudioMixing(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.resumeAudioMixing() : -1;
    }

    public static int getAudioMixingDuration(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.getAudioMixingDuration() : -1;
    }

    public static int getAudioMixingCurrentPosition(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.getAudioMixingCurrentPosition() : -1;
    }

    public static int setAudioMixingPosition(int index, int pos) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setAudioMixingPosition(pos) : -1;
    }

    public static int adjustAudioMixingVolume(int index, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.adjustAudioMixingVolume(volume) : -1;
    }

    public static int adjustAudioMixingPlayoutVolume(int index, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.adjustAudioMixingPlayoutVolume(volume) : -1;
    }

    public static int adjustAudioMixingPublishVolume(int index, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.adjustAudioMixingPublishVolume(volume) : -1;
    }

    public static int setAudioMixingPlaybackSpeed(int index, int speed) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setAudioMixingPlaybackSpeed(speed) : -1;
    }

    /**
     * The eight values after index are forwarded to the engine in the order they are declared.
     */
    public static int playEffect(int index, int soundId, String filePath, int cycle, double pitch, double pan, int gain,
                                 boolean publish, int startPos) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.playEffect(soundId, filePath, cycle, pitch, pan, gain, publish, startPos) : -1;
    }

    public static int stopEffect(int index, int soundId) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.stopEffect(soundId) : -1;
    }

    public static int stopAllEffects(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.stopAllEffects() : -1;
    }

    public static int preloadEffect(int index, int soundId, String filePath, int startPos) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.preloadEffect(soundId, filePath, startPos) : -1;
    }

    public static int unloadEffect(int index, int soundId) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.unloadEffect(soundId) : -1;
    }

    public static int setEffectsVolume(int index, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setEffectsVolume(volume) : -1;
    }

    public static int setVolumeOfEffect(int index, int soundId, int volume) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setVolumeOfEffect(soundId, volume) : -1;
    }

    public static int pauseEffect(int index, int soundId) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.pauseEffect(soundId) : -1;
    }

    public static int pauseAllEffects(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.pauseAllEffects() : -1;
    }

    public static int resumeEffect(int index, int soundId) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.resumeEffect(soundId) : -1;
    }

    public static int resumeAllEffects(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.resumeAllEffects() : -1;
    }

    public static int setVoiceBeautifierPreset(int index, int preset) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setVoiceBeautifierPreset(preset) : -1;
    }

    public static int setAudioEffectPreset(int index, int preset) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setAudioEffectPreset(preset) : -1;
    }

    public static int setVoiceConversionPreset(int index, int preset) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setVoiceConversionPreset(preset) : -1;
    }

    public static int setAudioScenario(int index, int scenario) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setAudioScenario(scenario) : -1;
    }

    /**
     * Void, so a missing instance gives no sign, unlike disableVideo, which returns -1.
     */
    public static void enableVideo(int index) {
        AgoraRTCEngine engine = get(index);
        if (engine != null) engine.enableVideo();
    }

    public static int disableVideo(int index) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.disableVideo() : -1;
    }

    public static void switchCamera(int index) {
        AgoraRTCEngine engine = get(index);
        if (engine != null) engine.switchCamera();
    }

    /**
     * sourceType goes to the engine untouched; this class gives it no meaning.
     */
    public static int startPreview(int index, int sourceType) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.startPreview(sourceType) : -1;
    }

    public static int stopPreview(int index, int sourceType) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.stopPreview(sourceType) : -1;
    }

    public static int setLogFile(int index, String filePath) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setLogFile(filePath) : -1;
    }

    public static int setLogFilter(int index, int filter) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setLogFilter(filter) : -1;
    }

    /**
     * options is forwarded as one string, and this class neither parses nor checks it.
     */
    public static int setParameters(int index, String options) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.setParameters(options) : -1;
    }

    public static int renewToken(int index, String token) {
        AgoraRTCEngine engine = get(index);
        return engine != null ? engine.renewToken(token) : -1;
    }

    /**
     * 把引擎事件交给 native 侧
     */
    private native static void nativeOnCallback(int index, String event_name, String event_data);

    /**
     * 在 UI 线程执行；没有 Activity 时直接在当前线程执行
     */
    private static void runOnUiThread(Runnable runnable) {
        // Without an activity the runnable runs on the calling thread, so the posting methods
        // finish their work before returning. Activity.runOnUiThread runs it inline when already
        // on the UI thread and queues it otherwise.
        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * volatile and read without the class lock, so a sink set on one thread is seen by later reads
     * on any other thread.
     */
    private static volatile SpeechAudioSink sSpeechAudioSink;
}
