package sav.z;

/** Stand-in for the maker's Zigzag library (sav.z): quoting of names. */
public class Name {
  public static String toQuote(String s) {
    return "'" + s.replace('\'', '`') + "'";
  }

  public static boolean isNumber(String s) {
    return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
  }
}
