package sav.z;

/** Stand-in for the maker's Zigzag library (sav.z): quoting of names. */
public class Name {
  static final String DELIMS = ":()[]{},;~=/\\|*^<>\n";

  public static String toQuote(String s) {
    return "'" + s.replace('\'', '`') + "'";
  }

  public static boolean isNumber(String s) {
    return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
  }

  /** Whether s is quoted after its quote at i, quoted before when q: a quote opens a name where one
      begins and closes it where one ends, so that a quote within a name (Don't) is its text. */
  public static boolean quoted(String s, int i, boolean q) {
    if (!q) return i == 0 || DELIMS.indexOf(s.charAt(i - 1)) >= 0 || Character.isWhitespace(s.charAt(i - 1));
    int k = i + 1;
    while (k < s.length() && s.charAt(k) != '\n' && Character.isWhitespace(s.charAt(k))) k++;
    return k < s.length() && DELIMS.indexOf(s.charAt(k)) < 0;
  }
}
