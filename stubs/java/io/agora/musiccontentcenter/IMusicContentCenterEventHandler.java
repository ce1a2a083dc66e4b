/* Stand-in for the music content center's event handler: the answers of the stand-in catalogue. */
package io.agora.musiccontentcenter;

public interface IMusicContentCenterEventHandler {
    /** status: 0 completed, 1 failed, 2 preloading */
    void onPreLoadEvent(String requestId, long songCode, int percent, String lyricUrl, int status, int errorCode);

    void onMusicCollectionResult(String requestId, int page, int pageSize, int total, Music[] list, int errorCode);

    void onMusicChartsResult(String requestId, MusicChartInfo[] list, int errorCode);

    void onLyricResult(String requestId, long songCode, String lyricUrl, int errorCode);
}
