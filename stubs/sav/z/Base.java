package sav.z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/** Stand-in for the maker's Zigzag library (sav.z): an open base, one file
    of terms and links, and the queries that the project asks of it. */
public class Base {
  Term root = new Term(null, null);
  File file;
  boolean writable;
  boolean changed;
  Session ss;

  Base(Session ss, File file) {
    this.ss = ss;
    this.file = file;
  }

  public Base be() {
    return this;
  }

  Term find(String path) {
    if (path == null) return null;
    Term t = root;
    for (String c : Script.comps(path)) {
      t = t.child(c, false);
      if (t == null) return null;
    }
    return t == root ? null : t;
  }

  /** Makes the term (implicit where new); '#' as an element is the next number. */
  Term make(String path) {
    Term t = root;
    for (String c : Script.comps(path)) {
      if (c.equals("#")) c = nextNumber(t);
      t = t.child(c, true);
    }
    return t;
  }

  static String nextNumber(Term t) {
    double max = 0;
    for (String k : t.kids.keySet())
      if (Name.isNumber(k)) max = Math.max(max, Double.parseDouble(k));
    return String.valueOf((long) max + 1);
  }

  /** The values of attribute a of term t: its links below class a. */
  List<String> values(String t, String a) {
    List<String> l = new ArrayList<String>();
    Term tt = find(t), ta = find(a);
    if (tt == null || ta == null) return l;
    for (Term o : tt.links) {
      String v = o.below(ta);
      if (v != null) l.add(v);
    }
    return l;
  }

  public boolean has(String c, String e) {
    return find(c == null ? e : c + ":" + e) != null;
  }

  public String attrValue(String t, String a) {
    List<String> l = values(t, a);
    return l.isEmpty() ? null : l.get(0);
  }

  public String attrTerm(String t, String a) {
    String v = attrValue(t, a);
    return v == null ? null : sav.outfit.ZC.noQuotes(v);
  }

  public String[] attrArray(String t, String a) {
    return values(t, a).toArray(new String[0]);
  }

  public String[] attrArray2(String t, String a, int n) {
    return attrArray(t, a);
  }

  public String[] row(String t) {
    List<String> c = Script.comps(t);
    return row(t, header(Script.join(c.subList(0, c.size() - 1))));
  }

  public String[] row(String t, String[] head) {
    String[] r = new String[head.length];
    Term tt = find(t);
    if (tt == null) return r;
    r[0] = tt.name;
    for (int i = 1; i < head.length; i++) {
      List<String> l = values(t, head[i]);
      if (!l.isEmpty()) r[i] = Script.join(l, ",");
    }
    return r;
  }

  public String[] header(String c) {
    return array("$Column:" + c);
  }

  public int headerSize(String c) {
    return header(c).length;
  }

  public int size(String c) {
    return array(c).length;
  }

  public String first(String c) {
    String[] a = array(c);
    return a.length == 0 ? null : a[0];
  }

  public String last(String c) {
    String[] a = array(c);
    return a.length == 0 ? null : a[a.length - 1];
  }

  public String value(String c) {
    return first(c);
  }

  public String[] array(String c) {
    Term t = find(c);
    if (t == null) return new String[0];
    return t.kids.keySet().toArray(new String[0]);
  }

  public String[] nextArray(String c, String cur, int n) {
    List<String> l = new ArrayList<String>();
    boolean on = cur == null;
    for (String k : array(c)) {
      if (k.equals(cur)) on = true;
      if (on && l.size() < n) l.add(k);
    }
    return l.toArray(new String[0]);
  }

  public String attrType(String c, String a) {
    if (a == null) a = c;
    String t = attrTerm("$Column:" + c + ":" + a, "$Type");
    if (t != null) return t;
    return a.equals(c) ? "-R--" : "----";
  }

  public String[] attrTypes(String c, String[] head) {
    String[] r = new String[head.length];
    for (int i = 0; i < head.length; i++) r[i] = attrType(c, head[i]);
    return r;
  }

  public void setAttrType(String c, String a, String type) {
    if (!ss.writable(this)) return;
    Term t = make("$Column:" + c + ":" + a);
    t.explicate();
    Term ty = find("$Type");
    if (ty != null)
      for (Term o : new ArrayList<Term>(t.links)) if (o.below(ty) != null) t.unlink(o);
    t.link(make("$Type:'" + type + "'"));
    changed = true;
  }

  public int attrTypeN(String c, String c1) {
    return attrType(c, null).startsWith("N") ? 37 : 36;
  }

  List<String> sorted(String c, final int n) {
    List<String> l = new ArrayList<String>();
    Collections.addAll(l, array(c));
    Collections.sort(l, new Comparator<String>() {
      public int compare(String a, String b) {
        return Script.compare(a, b, n == 37);
      }
    });
    return l;
  }

  public String firstN(String c, int n) {
    List<String> l = sorted(c, n);
    return l.isEmpty() ? null : l.get(0);
  }

  public String lastN(String c, int n) {
    List<String> l = sorted(c, n);
    return l.isEmpty() ? null : l.get(l.size() - 1);
  }

  public String nextN(String c, String rec, int n) {
    List<String> l = sorted(c, n);
    int i = l.indexOf(rec);
    return i < 0 || i + 1 >= l.size() ? null : l.get(i + 1);
  }

  public String backN(String c, String rec, int n) {
    List<String> l = sorted(c, n);
    int i = l.indexOf(rec);
    return i <= 0 ? null : l.get(i - 1);
  }

  public boolean hasNotation(String c, int n) {
    for (String k : array(c))
      if (n == 37 ? Name.isNumber(k) : k.startsWith("'")) return true;
    return false;
  }

  public int size(String a, int n) {
    return size(a);
  }

  public Vector designations(String a) {
    return Variable.designations(array(a));
  }

  public Vector denotations(String a) {
    return Variable.denotations(array(a));
  }

  public Vector qsymbols(String a) {
    return Variable.qsymbols(array(a));
  }

  /** Writes the base as a script that loading runs. */
  void save() throws IOException {
    if (!changed) return;
    StringBuffer sb = new StringBuffer();
    Set<Term> done = new HashSet<Term>();
    for (Term t : root.all()) {
      if (!t.explicit) continue;
      done.add(t);
      List<String> l = new ArrayList<String>();
      for (Term o : t.links)
        if (!done.contains(o)) l.add(o.path());
      sb.append(t.path()).append(" (").append(Script.join(l, ", ")).append(");\n");
    }
    file.getAbsoluteFile().getParentFile().mkdirs();
    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    w.write(sb.toString());
    w.close();
    changed = false;
  }
}
