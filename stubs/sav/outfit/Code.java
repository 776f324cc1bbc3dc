package sav.outfit;

/** Stand-in for the maker's Zigzag library (sav.outfit): Cyrillic letters to Latin ones. */
public class Code {
  static final String RUS = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
  static final String[] ENG = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o",
    "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

  public static String rus2eng(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int k = RUS.indexOf(Character.toLowerCase(c));
      if (k < 0) sb.append(c);
      else if (Character.isUpperCase(c) && ENG[k].length() > 0)
        sb.append(Character.toUpperCase(ENG[k].charAt(0))).append(ENG[k].substring(1));
      else sb.append(ENG[k]);
    }
    return sb.toString();
  }
}
