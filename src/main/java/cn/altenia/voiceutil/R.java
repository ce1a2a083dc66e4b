package cn.altenia.voiceutil;

@SuppressWarnings("all")
public final class R
{
  private R()
  {/* hide constructor */
  }
}
