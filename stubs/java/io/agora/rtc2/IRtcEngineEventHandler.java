/* Stand-in for the Agora RTC SDK's event handler: the events the stand-in engine reports. */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public static class RtcStats {
        public int totalDuration;
    }
}
