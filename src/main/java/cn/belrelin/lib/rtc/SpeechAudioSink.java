package cn.belrelin.lib.rtc;

/**
 * 语音合成音频回调。
 */
public interface SpeechAudioSink {

    /**
     * 开启语音合成。
     *
     * @return 0 成功；非 0 失败
     */
    int startSpeech(String appKey, String token, String speakerJson);

    /**
     * 关闭语音合成。
     *
     * @return 0 成功；非 0 失败
     */
    int stopSpeech();

    /**
     * 推送一段 PCM 数据。
     */
    void onPcmData(byte[] pcm24k);
}
