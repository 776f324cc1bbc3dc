package sav.outfit;

/** Stand-in for the maker's Zigzag library (sav.outfit): reads the tree that $pr prints,
    name(links):{children}, and calls the subclass for each part. */
public abstract class ZParser {
  protected String text;
  protected int pos;

  protected abstract void startClass();

  protected abstract void endClass();

  protected abstract void element(String name);

  protected abstract void startRelation();

  protected abstract void endRelation();

  protected abstract void object();

  public int parse(String text, int pos) {
    this.text = text;
    this.pos = pos;
    int depth = 0;
    boolean named = false;
    while (this.pos < text.length()) {
      char c = text.charAt(this.pos);
      if (Character.isWhitespace(c)) {
        this.pos++;
      } else if (c == '{') {
        this.pos++;
        startClass();
        depth++;
        named = false;
      } else if (c == ':') {
        this.pos++;
        if (this.pos < text.length() && text.charAt(this.pos) == '{') {
          this.pos++;
          startClass();
          depth++;
        } else {
          startClass();
          element(name());
          endClass();
        }
        named = false;
      } else if (c == '(') {
        int m = matching(this.pos);
        int before = this.pos;
        startRelation();
        if (this.pos == before) this.pos = m;
        endRelation();
        if (this.pos <= m) this.pos = m + 1;
      } else if (c == '}' || c == ',' || c == ')') {
        if (depth == 0) return this.pos;
        if (named) object();
        named = false;
        this.pos++;
        if (c == '}') {
          endClass();
          depth--;
        }
      } else {
        element(name());
        named = true;
      }
    }
    return this.pos;
  }

  String name() {
    int start = pos;
    boolean q = false;
    while (pos < text.length()) {
      char c = text.charAt(pos);
      if (c == '\'') q = sav.z.Name.quoted(text, pos, q);
      else if (!q && ":{}(),".indexOf(c) >= 0) break;
      pos++;
    }
    return text.substring(start, pos).trim();
  }

  int matching(int from) {
    int depth = 0;
    boolean q = false;
    for (int i = from; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\'') q = sav.z.Name.quoted(text, i, q);
      else if (q) continue;
      else if (c == '(') depth++;
      else if (c == ')' && --depth == 0) return i;
    }
    return text.length() - 1;
  }
}
