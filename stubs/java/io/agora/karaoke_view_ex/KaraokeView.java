/*
 * Stand-in for Agora's karaoke view (io.agora.karaoke_view_ex.KaraokeView), its lyric parsing and
 * scoring, without drawing. parseLyricData reads a timed lyric file (LRC: "[mm:ss.xx]text" lines; a
 * line ends where the next time starts, an empty text only ends the line before it). Each pitch
 * given with setPitch goes to the line running at its time; when the progress passes a line's end,
 * the line is scored from its pitches and reported through onLineFinished with the running total.
 * Internal scoring: a voiced pitch scores 100 less scoringLevel per semitone off the line's mean
 * tone, an unvoiced one (0) scores 0; otherwise the pitch scores given are averaged.
 */
package io.agora.karaoke_view_ex;

import io.agora.karaoke_view_ex.internal.model.LyricsLineModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KaraokeView {
    private static final Pattern TIMED = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)](.*)");

    private List<LyricsLineModel> mLines;
    private final List<List<float[]>> mPitches = new ArrayList<>();
    private boolean mInternalScoring;
    private int mScoringLevel = 15;
    private int mCumulativeScore;
    /** The last progress given; -1 before the first. */
    private long mProgress = -1;
    private KaraokeEvent mEvent;

    /** The lyric's lines, or null when the file has none or cannot be read. */
    public static List<LyricsLineModel> parseLyricData(File lyricFile, File pitchFile, boolean includeCopyrightSentence) {
        // Only LRC lines are read, and pitchFile and includeCopyrightSentence are ignored. The
        // real parser also reads the XML lyric format and takes reference pitches from the pitch
        // file, so internal scoring here measures against each line's own mean tone.
        TreeMap<Long, String> timed = new TreeMap<>();
        try {
            for (String line : Files.readAllLines(lyricFile.toPath(), StandardCharsets.UTF_8)) {
                Matcher m = TIMED.matcher(line.trim());
                if (m.matches()) {
                    timed.put(Long.parseLong(m.group(1)) * 60000 + Math.round(Double.parseDouble(m.group(2)) * 1000),
                            m.group(3).trim());
                }
            }
        } catch (IOException e) {
            return null;
        }
        List<LyricsLineModel> lines = new ArrayList<>();
        for (var entry : timed.entrySet()) {
            Long next = timed.higherKey(entry.getKey());
            if (!entry.getValue().isEmpty()) {
                lines.add(new LyricsLineModel(entry.getKey(), next != null ? next : Long.MAX_VALUE, entry.getValue()));
            }
        }
        return lines.isEmpty() ? null : lines;
    }

    public void setKaraokeEvent(KaraokeEvent event) {
        mEvent = event;
    }

    public int getScoringLevel() {
        return mScoringLevel;
    }

    public void setScoringLevel(int level) {
        mScoringLevel = level;
    }

    public void setLyricData(List<LyricsLineModel> lines, boolean usingInternalScoring) {
        reset();
        mLines = lines;
        mInternalScoring = usingInternalScoring;
        for (int i = 0; lines != null && i < lines.size(); i++) {
            mPitches.add(new ArrayList<>());
        }
    }

    public List<LyricsLineModel> getLyricData() {
        return mLines;
    }

    public void reset() {
        mLines = null;
        mPitches.clear();
        mCumulativeScore = 0;
        mProgress = -1;
    }

    public void setPitch(float speakerPitch, float pitchScore, int progressInMs) {
        for (int i = 0; mLines != null && i < mLines.size(); i++) {
            if (mLines.get(i).startTime <= progressInMs && progressInMs < mLines.get(i).endTime) {
                mPitches.get(i).add(new float[] {speakerPitch, pitchScore});
            }
        }
    }

    /** Scores and reports, in order, each line whose end lies after the last progress and up to this one. */
    public void setProgress(long progress) {
        for (int i = 0; mLines != null && i < mLines.size(); i++) {
            LyricsLineModel line = mLines.get(i);
            if (mProgress >= 0 && mProgress < line.endTime && line.endTime <= progress) {
                int score = score(mPitches.get(i));
                mPitches.get(i).clear();
                mCumulativeScore += score;
                if (mEvent != null) {
                    mEvent.onLineFinished(this, line, score, mCumulativeScore, i, mLines.size());
                }
            }
        }
        mProgress = progress;
    }

    private int score(List<float[]> pitches) {
        if (pitches.isEmpty()) {
            return 0;
        }
        double sum = 0;
        if (!mInternalScoring) {
            for (float[] pitch : pitches) {
                sum += pitch[1];
            }
            return (int) Math.round(sum / pitches.size());
        }
        double tones = 0;
        int voiced = 0;
        for (float[] pitch : pitches) {
            if (pitch[0] > 0) {
                tones += tone(pitch[0]);
                voiced++;
            }
        }
        for (float[] pitch : pitches) {
            if (pitch[0] > 0) {
                sum += Math.max(0, 100 - mScoringLevel * Math.abs(tone(pitch[0]) - tones / voiced));
            }
        }
        return (int) Math.round(sum / pitches.size());
    }

    /** The pitch's semitone (MIDI note number). */
    private static double tone(float pitch) {
        return 69 + 12 * Math.log(pitch / 440.0) / Math.log(2);
    }
}
