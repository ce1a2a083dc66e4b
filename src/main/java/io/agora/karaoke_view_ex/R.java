package io.agora.karaoke_view_ex;

/**
 * Class serving as a pre-processed placeholder to hold resource identifiers.
 */
public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int currentLineHighlightedTextColor = 0x7f040090;
    public static int currentLineTextColor = 0x7f040091;
    public static int currentLineTextSize = 0x7f040092;
    public static int enableDragging = 0x7f0400c2;
    public static int enableLineWrap = 0x7f0400c3;
    public static int enableParticleEffect = 0x7f0400c4;
    public static int enablePreviousLines = 0x7f0400c5;
    public static int enableUpcomingLines = 0x7f0400c6;
    public static int hitScoreThreshold = 0x7f0400f6;
    public static int initialScore = 0x7f040107;
    public static int labelWhenNoLyrics = 0x7f04010c;
    public static int lineSpacing = 0x7f04014e;
    public static int movingPixelsPerMs = 0x7f040183;
    public static int offProgressTimeThreshold = 0x7f04018b;
    public static int paddingTop = 0x7f040198;
    public static int pitchIndicatorColor = 0x7f0401bc;
    public static int pitchIndicatorRadius = 0x7f0401bd;
    public static int pitchStickHeight = 0x7f0401be;
    public static int pitchStickHighlightedColor = 0x7f0401bf;
    public static int preludeEndPositionIndicatorColor = 0x7f0401c6;
    public static int preludeEndPositionIndicatorPaddingTop = 0x7f0401c7;
    public static int preludeEndPositionIndicatorRadius = 0x7f0401c8;
    public static int previousLineTextColor = 0x7f0401ca;
    public static int startPointHorizontalBias = 0x7f040208;
    public static int textGravity = 0x7f04022b;
    public static int textSize = 0x7f040231;
    public static int upcomingLineTextColor = 0x7f040270;
  }

  public static final class color {
    private color() {}

    public static int default_popular_color = 0x7f060037;
    public static int highlighted_text_color = 0x7f060040;
    public static int leading_lines_color = 0x7f060045;
    public static int local_pitch_indicator_color = 0x7f060047;
    public static int local_pitch_indicator_emitter_color = 0x7f060048;
    public static int overpast_wall_end_color = 0x7f060059;
    public static int overpast_wall_start_color = 0x7f06005a;
    public static int pitch_stick_highlighted_color = 0x7f06005e;
    public static int previous_text_color = 0x7f06005f;
    public static int upcoming_text_color = 0x7f0600c3;
  }

  public static final class dimen {
    private dimen() {}

    public static int current_text_size = 0x7f070058;
    public static int line_spacing = 0x7f070068;
    public static int local_pitch_indicator_radius = 0x7f070069;
    public static int normal_text_size = 0x7f07006b;
    public static int padding_top = 0x7f07007b;
    public static int pitch_stick_height = 0x7f07007c;
    public static int start_of_verse_indicator_padding_top = 0x7f07007d;
    public static int start_of_verse_indicator_radius = 0x7f07007e;
  }

  public static final class drawable {
    private drawable() {}

    public static int star1 = 0x7f08013c;
    public static int star2 = 0x7f08013d;
    public static int star3 = 0x7f08013e;
    public static int star4 = 0x7f08013f;
    public static int star5 = 0x7f080140;
    public static int star6 = 0x7f080141;
    public static int star7 = 0x7f080142;
    public static int star8 = 0x7f080143;
  }

  public static final class id {
    private id() {}

    public static int center = 0x7f090075;
    public static int left = 0x7f0900f4;
    public static int right = 0x7f090155;
  }

  public static final class string {
    private string() {}

    public static int no_lyrics_label = 0x7f0d002a;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] LyricsView = {
      0x7f040090, 0x7f040091, 0x7f040092, 0x7f0400c2,
      0x7f0400c3, 0x7f0400c5, 0x7f0400c6, 0x7f04010c,
      0x7f04014e, 0x7f040198, 0x7f0401c6, 0x7f0401c7,
      0x7f0401c8, 0x7f0401ca, 0x7f04022b, 0x7f040231,
      0x7f040270
    };
    public static int LyricsView_currentLineHighlightedTextColor = 0;
    public static int LyricsView_currentLineTextColor = 1;
    public static int LyricsView_currentLineTextSize = 2;
    public static int LyricsView_enableDragging = 3;
    public static int LyricsView_enableLineWrap = 4;
    public static int LyricsView_enablePreviousLines = 5;
    public static int LyricsView_enableUpcomingLines = 6;
    public static int LyricsView_labelWhenNoLyrics = 7;
    public static int LyricsView_lineSpacing = 8;
    public static int LyricsView_paddingTop = 9;
    public static int LyricsView_preludeEndPositionIndicatorColor = 10;
    public static int LyricsView_preludeEndPositionIndicatorPaddingTop = 11;
    public static int LyricsView_preludeEndPositionIndicatorRadius = 12;
    public static int LyricsView_previousLineTextColor = 13;
    public static int LyricsView_textGravity = 14;
    public static int LyricsView_textSize = 15;
    public static int LyricsView_upcomingLineTextColor = 16;
    public static int[] ScoringView = {
      0x7f0400c4, 0x7f0400f6, 0x7f040107, 0x7f040183,
      0x7f04018b, 0x7f0401bc, 0x7f0401bd, 0x7f0401be,
      0x7f0401bf, 0x7f040208
    };
    public static int ScoringView_enableParticleEffect = 0;
    public static int ScoringView_hitScoreThreshold = 1;
    public static int ScoringView_initialScore = 2;
    public static int ScoringView_movingPixelsPerMs = 3;
    public static int ScoringView_offProgressTimeThreshold = 4;
    public static int ScoringView_pitchIndicatorColor = 5;
    public static int ScoringView_pitchIndicatorRadius = 6;
    public static int ScoringView_pitchStickHeight = 7;
    public static int ScoringView_pitchStickHighlightedColor = 8;
    public static int ScoringView_startPointHorizontalBias = 9;
  }
}
