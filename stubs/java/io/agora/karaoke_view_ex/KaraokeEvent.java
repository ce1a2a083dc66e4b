/* Stand-in for the karaoke view's event listener (io.agora.karaoke_view_ex.KaraokeEvent). */
package io.agora.karaoke_view_ex;

import io.agora.karaoke_view_ex.internal.model.LyricsLineModel;

public interface KaraokeEvent {
    void onDragTo(KaraokeView view, long progress);

    void onLineFinished(KaraokeView view, LyricsLineModel line, int score, int cumulativeScore, int index,
                        int lineCount);
}
