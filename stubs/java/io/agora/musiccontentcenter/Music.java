/* Stand-in for the music content center's song record (io.agora.musiccontentcenter.Music). */
package io.agora.musiccontentcenter;

public class Music {
    public long songCode;
    public String name;
    public String singer;
    public String poster;
    public String releaseTime;
    public int type;
    public int pitchType;
    public int durationS;
    /** 1: LRC */
    public int[] lyricTypes;
}
