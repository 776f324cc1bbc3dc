package sav.outfit;

import java.util.Vector;

/** Stand-in for the maker's Zigzag library (sav.outfit): string helpers. */
public class ZC {
  public static final String NL = "\n";

  public static Vector<String> vector(String s, char ch) {
    Vector<String> v = new Vector<String>();
    int start = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || s.charAt(i) == ch) {
        String x = s.substring(start, i).trim();
        if (x.length() > 0) v.add(x);
        start = i + 1;
      }
    }
    return v;
  }

  public static Vector<String> vector(String s) {
    return vector(s, ';');
  }

  public static boolean isNumber(String s) {
    return sav.z.Name.isNumber(s);
  }

  public static String noQuotes(String s) {
    s = s.trim();
    if (s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"') && s.charAt(s.length() - 1) == s.charAt(0))
      return s.substring(1, s.length() - 1);
    return s;
  }

  public static boolean isDenotation(String s) {
    s = s.trim();
    return s.startsWith("'") || s.startsWith("\"") || isNumber(s);
  }
}
