package sav.z;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** Stand-in for the maker's Zigzag library (sav.z): runs the statements of
    the Zigzag language that the project uses on one base. */
class Script {
  static final String DELIMS = ":()[]{},;~=/\\|\n";

  Session ss;
  Base b;
  String s;
  int p;

  Script(Session ss, Base b) {
    this.ss = ss;
    this.b = b;
  }

  static class ZE extends RuntimeException {
    ZE(String m) {
      super(m);
    }
  }

  // ---- helpers ----

  static String read(File f) throws IOException {
    InputStream in = new FileInputStream(f);
    byte[] buf = new byte[(int) f.length()];
    int n = 0;
    while (n < buf.length) {
      int k = in.read(buf, n, buf.length - n);
      if (k < 0) break;
      n += k;
    }
    in.close();
    return new String(buf, 0, n, "UTF-8");
  }

  /** Splits at ch outside quotes and brackets, trimmed. */
  static List<String> splitTop(String s, char ch) {
    List<String> l = new ArrayList<String>();
    int start = 0;
    for (int i = top(s, ch, 0); i >= 0; i = top(s, ch, start)) {
      l.add(s.substring(start, i).trim());
      start = i + 1;
    }
    l.add(s.substring(start).trim());
    return l;
  }

  /** The components of a term path, split at ':' outside quotes. */
  static List<String> comps(String path) {
    List<String> l = new ArrayList<String>();
    for (String c : splitTop(path, ':')) if (c.length() > 0) l.add(c);
    return l;
  }

  static String join(List<String> l) {
    return join(l, ":");
  }

  static String join(List<String> l, String sep) {
    StringBuffer sb = new StringBuffer();
    for (String x : l) {
      if (sb.length() > 0) sb.append(sep);
      sb.append(x);
    }
    return sb.toString();
  }

  static String unq(String s) {
    return sav.outfit.ZC.noQuotes(s);
  }

  static int compare(String a, String b, boolean numbers) {
    a = unq(a);
    b = unq(b);
    if (numbers || (Name.isNumber(a) && Name.isNumber(b))) {
      boolean na = Name.isNumber(a), nb = Name.isNumber(b);
      if (na && nb) return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
      if (na != nb) return na ? -1 : 1;
    }
    return a.compareTo(b);
  }

  /** Glob match of an element: '*', quoted or bare text, '#' a number, [p1, p2] either. */
  static boolean matches(String elem, String pat) {
    pat = pat.trim();
    if (pat.startsWith("[")) {
      for (String x : splitTop(pat.substring(1, pat.length() - 1), ','))
        if (matches(elem, x)) return true;
      return false;
    }
    if (pat.equals("#")) return Name.isNumber(elem);
    StringBuffer re = new StringBuffer();
    boolean q = false;
    for (int i = 0; i < pat.length(); i++) {
      char c = pat.charAt(i);
      if (c == '\'') q = Name.quoted(pat, i, q);
      else if (c == '*' && !q) re.append(".*");
      else re.append(java.util.regex.Pattern.quote(String.valueOf(c).toLowerCase()));
    }
    return unq(elem).toLowerCase().matches(re.toString());
  }

  static boolean isPattern(String c) {
    if (c.startsWith("[") || c.equals("#")) return true;
    boolean q = false;
    for (int i = 0; i < c.length(); i++) {
      if (c.charAt(i) == '\'') q = Name.quoted(c, i, q);
      else if (!q && c.charAt(i) == '*') return true;
    }
    return false;
  }

  static boolean isVar(String name) {
    return name.startsWith("$") && !name.startsWith("$Content") && !name.startsWith("$Column")
        && !name.startsWith("$Type");
  }

  // ---- statements ----

  /** Runs the statements; the count that ran, or -1 at the first error. */
  int run(String text, boolean stopAtError) {
    int n = 0;
    int i = 0, len = text.length();
    while (i < len) {
      int start = i;
      while (start < len && Character.isWhitespace(text.charAt(start))) start++;
      int end;
      if (text.startsWith("$rt()<", start)) {
        end = text.indexOf("\n", start);
        while (end >= 0 && !text.substring(end + 1).trim().startsWith(">")) end = text.indexOf("\n", end + 1);
        end = end < 0 ? len : text.indexOf('>', end + 1) + 1;
      } else {
        int depth = 0;
        boolean q = false;
        for (end = start; end < len; end++) {
          char c = text.charAt(end);
          if (c == '\'') q = Name.quoted(text, end, q);
          else if (q) continue;
          else if ("([{".indexOf(c) >= 0) depth++;
          else if (")]}".indexOf(c) >= 0) depth--;
          else if (depth <= 0 && (c == ';' || c == '\n')) break;
        }
      }
      String st = text.substring(start, Math.min(end, len)).trim();
      i = end + 1;
      if (st.length() == 0) continue;
      try {
        exec(st);
        n++;
      } catch (RuntimeException e) {
        String m = e instanceof ZE ? e.getMessage() : e.toString();
        ss.problem(start + Math.min(p, st.length()), m + " in: " + st, false);
        if (stopAtError) {
          ss.curStatement = st;
          return -1;
        }
      }
    }
    return n;
  }

  void modify() {
    if (!ss.writable(b)) throw new ZE("The base is read-only");
    b.changed = true;
  }

  void exec(String st) {
    s = st;
    p = 0;
    if (st.startsWith("$rt(")) {
      modify();
      rt(st);
    } else if (st.startsWith("$aa(") || st.startsWith("$ra(") || st.startsWith("$da(")) {
      modify();
      List<String> a = splitTop(st.substring(4, st.lastIndexOf(')')), ',');
      column(st.substring(0, 3), a);
    } else if (st.startsWith("$p")) {
      printFunction(st);
    } else if (st.startsWith("=")) {
      p = 1;
      List<String> l = set();
      end();
      if (!l.isEmpty()) ss.print(join(l, ",\n") + "\n");
    } else if (st.startsWith("$") && isVar(word(st))) {
      String v = word(st);
      p = v.length();
      skip();
      if (at() == '=') {
        p++;
        skip();
        List<String> l = p < s.length() ? set() : new ArrayList<String>();
        end();
        ss.var(v).set(l);
      } else {
        modify();
        List<String> l = links();
        for (String t : ss.var(v).array()) {
          Term tt = b.make(t);
          tt.explicate();
          linkAll(tt, l);
        }
      }
    } else if (top(st, '~') >= 0) {
      int k = top(st, '~');
      modify();
      s = st.substring(0, k);
      p = 0;
      List<String> subj = set();
      String rest = st.substring(k + 1).trim();
      if (rest.length() == 0) delete(subj, st.substring(0, k).trim());
      else unlink(subj, splitTop(rest.substring(1, rest.lastIndexOf(')')), ','));
    } else if (top(st, '=') >= 0) {
      int k = top(st, '=');
      modify();
      String t1 = st.substring(0, k).trim(), t2 = st.substring(k + 1).trim();
      if (t2.length() == 0) b.make(t1).explicate();
      else renameClass(t1, t2);
    } else if (st.endsWith("]") && st.contains(":[")) {
      modify();
      int k = st.lastIndexOf(":[");
      List<String> r = splitTop(st.substring(k + 2, st.length() - 1), '=');
      Term c = b.find(st.substring(0, k)), t = c == null ? null : c.child(r.get(1), false);
      if (t == null) ss.problem(0, "Nothing to rename: " + st, true);
      else t.moveTo(c, r.get(0));
    } else if (st.endsWith(")")) {
      modify();
      int k = linkGroup(st);
      s = st.substring(0, k);
      p = 0;
      List<Term> subj = new ArrayList<Term>();
      if (s.trim().startsWith("[") || isVar(word(s.trim()))) {
        for (String t : set()) subj.add(b.make(t));
      } else subj.add(b.make(s.trim()));
      s = st;
      p = k;
      List<String> l = links();
      for (Term t : subj) {
        t.explicate();
        linkAll(t, l);
      }
    } else throw new ZE("Unknown statement");
  }

  static String word(String st) {
    int i = 1;
    while (i < st.length() && (Character.isLetterOrDigit(st.charAt(i)) || st.charAt(i) == '_')) i++;
    return st.substring(0, i);
  }

  static int top(String st, char ch) {
    return top(st, ch, 0);
  }

  /** Position of ch outside quotes and brackets from a position, or -1. */
  static int top(String st, char ch, int from) {
    int depth = 0;
    boolean q = false;
    for (int i = from; i < st.length(); i++) {
      char c = st.charAt(i);
      if (c == '\'') q = Name.quoted(st, i, q);
      else if (q) continue;
      else if ("([{".indexOf(c) >= 0) depth++;
      else if (")]}".indexOf(c) >= 0) depth--;
      else if (c == ch && depth == 0) return i;
    }
    return -1;
  }

  /** Start of the final parenthesised link list of a statement. */
  static int linkGroup(String st) {
    int depth = 0, k = -1;
    boolean q = false;
    for (int i = 0; i < st.length(); i++) {
      char c = st.charAt(i);
      if (c == '\'') q = Name.quoted(st, i, q);
      else if (q) continue;
      else if (c == '(' && depth++ == 0) k = i;
      else if (c == ')') depth--;
    }
    if (k < 0) throw new ZE("Unbalanced parentheses");
    return k;
  }

  /** Reads "(t1, t2, ...)" at p: the terms to link. */
  List<String> links() {
    skip();
    if (at() != '(') throw new ZE("Expected (");
    int k = matching(p);
    List<String> l = new ArrayList<String>();
    for (String x : splitTop(s.substring(p + 1, k), ',')) if (x.length() > 0) l.add(x);
    p = k + 1;
    return l;
  }

  void linkAll(Term t, List<String> l) {
    for (String x : l) t.link(b.make(x));
  }

  void delete(List<String> subj, String raw) {
    Term c = b.find("$Content:" + raw), h = b.find("$Column:" + raw);
    if (subj.isEmpty() && c == null) ss.problem(0, "Nothing to delete: " + s, true);
    for (String x : subj) {
      Term t = b.find(x);
      if (t != null && t.parent != null) t.delete();
    }
    if (c != null) c.delete();
    if (c != null && h != null) h.delete();
  }

  void unlink(List<String> subj, List<String> items) {
    boolean any = false;
    for (String x : subj) {
      Term t = b.find(x);
      if (t == null) continue;
      for (String item : items) {
        boolean below = item.endsWith(":");
        Term c = b.find(item);
        if (c == null) continue;
        for (Term o : new ArrayList<Term>(t.links)) {
          String rel = o.below(c);
          if (o == c ? !below : rel != null && below) {
            t.unlink(o);
            any = true;
          }
        }
      }
      t.prune();
    }
    if (!any) ss.problem(0, "Nothing to unlink: " + s, true);
  }

  void renameClass(String t1, String t2) {
    Term t = b.find(t2), c = b.find("$Content:" + t2);
    if (t == null && c == null) {
      ss.problem(0, "Nothing to rename: " + t2, true);
      return;
    }
    if (t != null) t.moveTo(t.parent, t1);
    if (c != null) {
      c.moveTo(c.parent, t1);
      Term h = b.find("$Column:" + t2);
      if (h != null) {
        h.moveTo(h.parent, t1);
        Term k = h.child(t2, false);
        if (k != null) k.moveTo(h, t1);
      }
    }
  }

  void column(String f, List<String> a) {
    Term h = b.make("$Column:" + a.get(0));
    if (f.equals("$da")) {
      Term c = h.child(a.get(1), false);
      if (c != null) c.delete();
      return;
    }
    if (f.equals("$ra")) {
      Term c = h.child(a.get(1), false), cls = b.find(a.get(1)), con = b.find(a.get(0));
      if (c == null) {
        ss.problem(0, "Nothing to rename: " + a.get(1), true);
        return;
      }
      c.moveTo(h, a.get(2));
      if (cls != null && con != null)
        for (Term r : con.kids.values())
          for (Term o : new ArrayList<Term>(r.links)) {
            String v = o.below(cls);
            if (v != null) {
              r.unlink(o);
              r.link(b.make(a.get(2) + ":" + v));
            }
          }
      return;
    }
    // $aa: place column B after column A
    List<String> cols = new ArrayList<String>(h.kids.keySet());
    String after = a.get(1), col = a.get(2);
    Term t = h.child(col, true);
    t.explicit = true;
    cols.remove(col);
    int k = cols.indexOf(after);
    cols.add(k < 0 ? cols.size() : k + 1, col);
    java.util.LinkedHashMap<String, Term> m = new java.util.LinkedHashMap<String, Term>();
    for (String x : cols) m.put(x, h.kids.get(x));
    h.kids = m;
    h.explicate();
  }

  void rt(String st) {
    if (st.startsWith("$rt($file")) {
      int q1 = st.indexOf('\''), q2 = st.lastIndexOf('\'');
      File f = ss.file(st.substring(q1 + 1, q2));
      File[] fs = f.isDirectory() ? f.listFiles() : new File[] {f};
      Arrays.sort(fs);
      for (File x : fs) {
        try {
          if (x.isFile()) table(read(x));
        } catch (IOException e) {
          throw new ZE(e.toString());
        }
      }
    } else {
      String body = st.substring(st.indexOf('<') + 1);
      table(body.substring(0, body.lastIndexOf('>')));
    }
  }

  /** A text table: the header, then a row a line, keyed by the first field. */
  void table(String text) {
    List<String> lines = new ArrayList<String>();
    for (String l : text.split("\n")) if (l.trim().length() > 0) lines.add(l.trim());
    if (lines.isEmpty()) return;
    List<String> head = splitTop(lines.get(0), ';');
    String k = head.get(0);
    b.make("$Content:" + k).explicate();
    for (String h : head) b.make("$Column:" + k + ":" + h).explicate();
    for (String line : lines.subList(1, lines.size())) {
      List<String> f = splitTop(line, ';');
      if (f.get(0).length() == 0) continue;
      List<String> key = comps(f.get(0));
      StringBuffer path = new StringBuffer(k);
      List<Integer> marks = new ArrayList<Integer>();
      for (String c : key) {
        if (c.endsWith("()")) {
          c = c.substring(0, c.length() - 2);
          marks.add(path.length() + 1 + c.length());
        }
        path.append(":").append(c);
      }
      Term t = b.make(path.toString());
      t.explicate();
      List<Term> targets = new ArrayList<Term>();
      targets.add(t);
      for (Integer m : marks) {
        Term pt = b.make(path.substring(0, m));
        pt.explicate();
        targets.add(pt);
      }
      for (int i = 1; i < f.size() && i < head.size(); i++) {
        if (f.get(i).length() == 0) continue;
        for (String v : fieldValues(f.get(i))) {
          Term x = b.make(head.get(i) + ":" + v);
          for (Term tt : targets) tt.link(x);
        }
      }
    }
  }

  List<String> fieldValues(String field) {
    List<String> l = new ArrayList<String>();
    for (String x : splitTop(field, ',')) {
      if (x.length() == 0) continue;
      if (x.startsWith("[") || (x.startsWith("$") && isVar(word(x)))) {
        l.addAll(setOf(x));
      } else l.add(x);
    }
    return l;
  }

  void printFunction(String st) {
    int k = st.indexOf('(');
    String f = st.substring(0, k);
    String in = st.substring(k + 1, st.lastIndexOf(')'));
    if (f.equals("$p")) {
      s = in;
      p = 0;
      for (String x : set()) ss.print(x + "\n");
      return;
    }
    List<String> a = splitTop(in, ',');
    if (f.equals("$pth")) {
      String[] h = b.header(a.get(0));
      List<String> l = new ArrayList<String>();
      for (String x : h) if (a.size() < 2 || ss.var(a.get(1)).has(x)) l.add(x);
      if (!l.isEmpty()) ss.print(join(l, "; ") + "\n");
    } else if (f.equals("$pr")) {
      String c = a.get(0).substring(0, a.get(0).length() - 1);
      Term t = b.find(c);
      if (t != null && !t.kids.isEmpty()) ss.print(c + ":" + tree(t).substring(t.name.length()) + "\n");
    } else if (f.equals("$pt")) {
      String file = null, c = a.get(a.size() - 1);
      if (a.size() > 1) file = a.get(0).substring(a.get(0).indexOf('\'') + 1, a.get(0).lastIndexOf('\''));
      c = c.substring(0, c.indexOf(':'));
      String out = textTable(c);
      if (file == null) {
        ss.print(out);
        return;
      }
      try {
        File fl = ss.file(file);
        fl.getAbsoluteFile().getParentFile().mkdirs();
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(fl), "UTF-8");
        w.write(out);
        w.close();
      } catch (IOException e) {
        throw new ZE(e.toString());
      }
    } else throw new ZE("Unknown function " + f);
  }

  String tree(Term t) {
    StringBuffer sb = new StringBuffer(t.name);
    List<String> l = new ArrayList<String>();
    for (Term o : t.links) l.add(o.path());
    if (!l.isEmpty()) sb.append("(").append(join(l, ", ")).append(")");
    if (!t.kids.isEmpty()) {
      l.clear();
      for (Term k : t.kids.values()) l.add(tree(k));
      sb.append(":{").append(join(l, ", ")).append("}");
    }
    return sb.toString();
  }

  String textTable(String c) {
    Term t = b.find(c);
    if (t == null) return "";
    String[] h = b.header(c);
    if (h.length == 0) h = new String[] {c};
    StringBuffer sb = new StringBuffer(join(Arrays.asList(h), "; ")).append("\n");
    for (Term r : t.kids.values()) {
      String[] row = b.row(c + ":" + r.name, h);
      sb.append(row[0]);
      for (int i = 1; i < row.length; i++) sb.append("; ").append(row[i] == null ? "" : row[i]);
      sb.append("\n");
    }
    return sb.toString();
  }

  // ---- sets ----

  char at() {
    return p < s.length() ? s.charAt(p) : 0;
  }

  void skip() {
    while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
  }

  void end() {
    skip();
    if (p < s.length()) throw new ZE("Unexpected '" + s.substring(p) + "'");
  }

  int matching(int from) {
    char o = s.charAt(from), c = o == '(' ? ')' : o == '[' ? ']' : '}';
    int depth = 0;
    boolean q = false;
    for (int i = from; i < s.length(); i++) {
      char x = s.charAt(i);
      if (x == '\'') q = Name.quoted(s, i, q);
      else if (q) continue;
      else if (x == o) depth++;
      else if (x == c && --depth == 0) return i;
    }
    throw new ZE("Unbalanced " + o);
  }

  String readComp() {
    skip();
    if (at() == '[') {
      int k = matching(p);
      String c = s.substring(p, k + 1);
      p = k + 1;
      return c;
    }
    int start = p;
    boolean q = false;
    while (p < s.length()) {
      char c = s.charAt(p);
      if (c == '\'') q = Name.quoted(s, p, q);
      else if (!q && DELIMS.indexOf(c) >= 0) break;
      p++;
    }
    return s.substring(start, p).trim();
  }

  static class Path {
    List<String> comps = new ArrayList<String>();
    List<Boolean> marks = new ArrayList<Boolean>();
    boolean colon;

    String prefix(int n) {
      return join(comps.subList(0, n));
    }
  }

  Path path() {
    Path r = new Path();
    while (true) {
      r.comps.add(readComp());
      r.marks.add(s.startsWith("()", p));
      if (s.startsWith("()", p)) p += 2;
      if (at() != ':') break;
      p++;
      int save = p;
      skip();
      if (at() == 0 || ")]},;~=/\\|(".indexOf(at()) >= 0) {
        r.colon = true;
        p = save;
        break;
      }
    }
    return r;
  }

  List<String> set() {
    return postfix(primary());
  }

  /** The set that a text of its own gives, the text at hand kept. */
  List<String> setOf(String text) {
    String s0 = s;
    int p0 = p;
    s = text;
    p = 0;
    List<String> l = set();
    s = s0;
    p = p0;
    return l;
  }

  List<String> primary() {
    skip();
    char c = at();
    if (c == '[' || c == '{') return bracket();
    if (c == '|') {
      p++;
      String best = null;
      for (String x : set())
        if (b.find(x) != null && (best == null || comps(x).size() > comps(best).size())) best = x;
      List<String> l = new ArrayList<String>();
      if (best != null) l.add(best);
      return l;
    }
    if (c == '\\') {
      p++;
      int save = p;
      String cls = readComp();
      p = save;
      List<String> l = new ArrayList<String>();
      for (String x : postfix(primary())) l.add(x.substring(Math.min(x.length(), cls.length() + 1)));
      return l;
    }
    if (c == '$') {
      String v = word(s.substring(p));
      if (v.equals("$first")) {
        p += v.length();
        skip();
        int k = matching(p);
        List<String> l = setOf(s.substring(p + 1, k));
        p = k + 1;
        return l.isEmpty() ? l : l.subList(0, 1);
      }
      if (isVar(v)) {
        p += v.length();
        List<String> l = new ArrayList<String>(ss.var(v).values);
        if (at() == ':') {
          p++;
          String suf = readComp();
          for (int i = 0; i < l.size(); i++) l.set(i, l.get(i) + ":" + suf);
        }
        return l;
      }
    }
    Path r = path();
    if (at() == '/') {
      p++;
      return attr(r);
    }
    return evalPath(r);
  }

  List<String> postfix(List<String> l) {
    while (true) {
      int save = p;
      skip();
      char c = at();
      if (c == '\\') {
        p++;
        List<String> r = new ArrayList<String>();
        for (String x : l) {
          List<String> cs = comps(x);
          if (cs.size() > 1) r.add(join(cs.subList(0, cs.size() - 1)));
        }
        l = dedup(r);
      } else if (c == '|') {
        p++;
        skip();
        char d = at();
        if (d == '\'' || d == '*' || d == '#' || d == '[') {
          String pat = readComp();
          List<String> r = new ArrayList<String>();
          for (String x : l) {
            List<String> cs = comps(x);
            if (matches(cs.get(cs.size() - 1), pat)) r.add(x);
          }
          l = r;
        }
      } else if (c == '(' && !s.startsWith("()", p)) {
        l = filter(l, conds(), true);
      } else {
        p = save;
        return l;
      }
    }
  }

  static List<String> dedup(List<String> l) {
    return new ArrayList<String>(new LinkedHashSet<String>(l));
  }

  List<String> bracket() {
    char close = at() == '[' ? ']' : '}';
    p++;
    LinkedHashSet<String> res = new LinkedHashSet<String>();
    while (true) {
      skip();
      if (at() == close) {
        p++;
        break;
      }
      List<String> cur = null;
      if (at() != '~' && at() != '=') cur = set();
      while (true) {
        skip();
        char op = at();
        if (op != '~' && op != '=') break;
        p++;
        skip();
        if (at() == '(') {
          List<Cond> cs = conds();
          cur = filter(cur == null ? new ArrayList<String>() : cur, cs, op == '=');
        } else {
          List<String> r = set();
          if (cur == null) cur = r;
          else if (op == '~') cur.removeAll(r);
          else cur.retainAll(r);
        }
      }
      if (cur != null) res.addAll(cur);
      skip();
      if (at() == ',') p++;
      else if (at() == close) {
        p++;
        break;
      } else throw new ZE("Expected " + close);
    }
    return new ArrayList<String>(res);
  }

  boolean literal(String c) {
    return c.startsWith("'") || Name.isNumber(c);
  }

  List<String> evalPath(Path r) {
    List<String> l = new ArrayList<String>();
    int n = r.comps.size();
    String last = r.comps.get(n - 1);
    if (literal(r.comps.get(0))) {
      l.add(r.prefix(n));
      return l;
    }
    if (!r.colon && isPattern(last)) {
      String pre = r.prefix(n - 1);
      if (last.startsWith("[$")) {
        String in = last.substring(1, last.length() - 1);
        int k = in.indexOf('\\');
        for (String v : ss.var(in.substring(0, k).trim()).values)
          if (matches(v, in.substring(k + 1)) && b.find(pre + ":" + v) != null) l.add(pre + ":" + v);
        return l;
      }
      for (String k : b.array(pre)) if (matches(k, last)) l.add(pre + ":" + k);
      return l;
    }
    for (int i = 0; i < n; i++)
      if (r.marks.get(i) && b.find(r.prefix(i + 1)) != null) l.add(r.prefix(i + 1));
    Term t = b.find(r.prefix(n));
    if (r.colon) {
      if (t != null) for (Term x : t.all()) l.add(x.path());
    } else if (t != null) l.add(r.prefix(n));
    return dedup(l);
  }

  /** The values of class A: A/, A/pattern, A/(S), A/ (F). */
  List<String> attr(Path r) {
    String a = r.prefix(r.comps.size());
    List<String> l = new ArrayList<String>();
    boolean ws = Character.isWhitespace(at());
    skip();
    if (at() == '(' && !ws) {
      int k = matching(p);
      List<String> members = setOf(s.substring(p + 1, k));
      p = k + 1;
      for (String m : members) l.addAll(b.values(m, a));
      return dedup(l);
    }
    String pat = null;
    char c = at();
    if (c == '\'' || c == '*' || c == '#' || c == '[' || Character.isDigit(c)) pat = readComp();
    int save = p;
    skip();
    List<Cond> cs = at() == '(' ? conds() : null;
    if (cs == null) p = save;
    for (String k : b.array(a))
      if ((pat == null || matches(k, pat)) && (cs == null || satisfies(a + ":" + k, cs))) l.add(k);
    return l;
  }

  // ---- conditions ----

  static class Cond {
    List<List<String>> alts = new ArrayList<List<String>>();
    boolean colon;
    List<String> terms;
  }

  List<Cond> conds() {
    int k = matching(p);
    String s0 = s;
    int p0 = k + 1;
    List<Cond> l = new ArrayList<Cond>();
    for (String x : splitTop(s.substring(p + 1, k), ',')) {
      if (x.length() == 0) continue;
      Cond c = new Cond();
      if (x.startsWith("$") && isVar(x)) c.terms = ss.var(x).values;
      else {
        s = x;
        p = 0;
        Path r = path();
        c.colon = r.colon;
        c.alts.add(new ArrayList<String>());
        for (String comp : r.comps) {
          List<String> opts = new ArrayList<String>();
          if (comp.startsWith("[")) opts.addAll(splitTop(comp.substring(1, comp.length() - 1), ','));
          else if (comp.startsWith("$") && isVar(comp)) opts.addAll(ss.var(comp).values);
          else opts.add(comp);
          List<List<String>> next = new ArrayList<List<String>>();
          for (List<String> alt : c.alts)
            for (String o : opts) {
              List<String> a = new ArrayList<String>(alt);
              a.addAll(o.contains("^") ? Arrays.asList(o) : comps(o));
              next.add(a);
            }
          c.alts = next;
        }
      }
      l.add(c);
    }
    s = s0;
    p = p0;
    return l;
  }

  List<String> filter(List<String> l, List<Cond> cs, boolean keep) {
    List<String> r = new ArrayList<String>();
    for (String x : l) if (satisfies(x, cs) == keep) r.add(x);
    return r;
  }

  boolean satisfies(String x, List<Cond> cs) {
    Term t = b.find(x);
    if (t == null) return false;
    for (Cond c : cs) {
      boolean ok = false;
      for (Term o : t.links) {
        String op = o.path();
        if (c.terms != null) ok = c.terms.contains(op);
        else {
          List<String> oc = comps(op);
          for (List<String> alt : c.alts) ok |= match(oc, alt, c.colon);
        }
        if (ok) break;
      }
      if (!ok) return false;
    }
    return true;
  }

  static boolean match(List<String> oc, List<String> alt, boolean colon) {
    if (oc.size() < alt.size() + (colon ? 1 : 0)) return false;
    for (int i = 0; i < alt.size(); i++) {
      String m = alt.get(i), v = oc.get(i);
      int k = top(m, '^');
      if (k >= 0) {
        String lo = m.substring(0, k).trim(), hi = m.substring(k + 1).trim();
        if (lo.length() > 0 && compare(v, lo, false) < 0) return false;
        if (hi.length() > 0 && compare(v, hi, false) > 0) return false;
      } else if (!m.equals(v)) return false;
    }
    return true;
  }
}
