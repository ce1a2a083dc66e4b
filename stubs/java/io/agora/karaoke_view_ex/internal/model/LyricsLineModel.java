/* Stand-in for the karaoke view's lyric line (io.agora.karaoke_view_ex.internal.model.LyricsLineModel). */
package io.agora.karaoke_view_ex.internal.model;

public class LyricsLineModel {
    /** ms */
    public final long startTime;
    /** ms; Long.MAX_VALUE for a last line that no time ends */
    public final long endTime;
    public final String content;

    public LyricsLineModel(long startTime, long endTime, String content) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.content = content;
    }
}
