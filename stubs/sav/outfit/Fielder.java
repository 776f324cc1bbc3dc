package sav.outfit;

/** Stand-in for the maker's Zigzag library (sav.outfit): reads the fields of a line,
    split at a separator outside quotes and trimmed. */
public class Fielder {
  public boolean passComment = true;
  String s;
  char ch;
  int pos;

  public Fielder(String line) {
    this(line, ';');
  }

  public Fielder(String s, char ch) {
    this.s = s == null ? "" : s;
    this.ch = ch;
    if (this.s.trim().length() == 0) pos = this.s.length() + 1;
  }

  public boolean hasNext() {
    return pos <= s.length();
  }

  public String nextField() {
    StringBuffer sb = new StringBuffer();
    char q = 0;
    for (; pos < s.length(); pos++) {
      char c = s.charAt(pos);
      if (q != 0) {
        if (c == q && (q == '"' || !sav.z.Name.quoted(s, pos, true))) q = 0;
      } else if (c == '"' || c == '\'' && sav.z.Name.quoted(s, pos, false)) q = c;
      else if (c == ch) break;
      else if (c == '<' && passComment) {
        int k = s.indexOf('>', pos);
        if (k > 0) {
          pos = k;
          continue;
        }
      }
      sb.append(c);
    }
    pos++;
    return sb.toString().trim();
  }
}
