/* Stand-in for the music content center's chart record (io.agora.musiccontentcenter.MusicChartInfo). */
package io.agora.musiccontentcenter;

public class MusicChartInfo {
    public String name;
    public int type;
}
