/* Stand-in for the Agora RTC SDK's event handler: the events the stand-in engine reports. */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    /** Every indication interval while recording: the local user (uid 0) with the recorded volume and pitch. */
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public static class RtcStats {
        public int totalDuration;
    }

    public static class AudioVolumeInfo {
        public int uid;
        /** 0..255 */
        public int volume;
        public int vad;
        /** Hz, 0 without voice */
        public double voicePitch;
    }
}
