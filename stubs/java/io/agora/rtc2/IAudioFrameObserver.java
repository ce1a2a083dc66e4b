/* Stand-in for the Agora RTC SDK's audio frame observer: the recorded frames the engine hands on. */
package io.agora.rtc2;

import java.nio.ByteBuffer;

public interface IAudioFrameObserver {
    boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample,
                               int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs,
                               int avsync_type);
}
