package sav.z;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Stand-in for the maker's Zigzag library (sav.z): a session variable,
    its values being strings in order without repeats. */
public class Variable {
  Vector<String> values = new Vector<String>();

  public Variable ve() {
    return this;
  }

  public int size() {
    return values.size();
  }

  public int size(int n) {
    return values.size();
  }

  public Vector values() {
    return new Vector<String>(values);
  }

  public String[] array() {
    return values.toArray(new String[0]);
  }

  public String value() {
    return values.isEmpty() ? null : values.get(0);
  }

  public boolean has(String s) {
    return values.contains(s);
  }

  public void set(String[] a) {
    values.clear();
    for (String s : a) if (!values.contains(s)) values.add(s);
  }

  void set(List<String> l) {
    set(l.toArray(new String[0]));
  }

  public void clear() {
    values.clear();
  }

  public String[] nextArray(String cur, int n) {
    List<String> l = new ArrayList<String>();
    boolean on = cur == null;
    for (String v : values) {
      if (!on && (v.equals(cur) || v.endsWith(":" + cur))) on = true;
      if (on && l.size() < n) l.add(v);
    }
    return l.toArray(new String[0]);
  }

  /** v gets these values less those that have a proper ancestor among them. */
  public void generalizeTo(Variable v) {
    List<String> l = new ArrayList<String>();
    for (String s : values) {
      boolean sub = false;
      for (String a : values) if (s.startsWith(a + ":")) sub = true;
      if (!sub) l.add(s);
    }
    v.set(l);
  }

  public Vector designations() {
    return designations(array());
  }

  public Vector denotations() {
    return denotations(array());
  }

  public Vector qsymbols() {
    return qsymbols(array());
  }

  static Vector designations(String[] a) {
    Vector<String> v = new Vector<String>();
    for (String s : a) if (sav.outfit.ZC.isDenotation(s)) v.add(s);
    return v;
  }

  static Vector denotations(String[] a) {
    Vector<String> v = new Vector<String>();
    for (String s : a) if (!sav.outfit.ZC.isDenotation(s)) v.add(s);
    return v;
  }

  static Vector qsymbols(String[] a) {
    Vector<String> v = new Vector<String>();
    for (Object o : designations(a)) {
      String s = sav.outfit.ZC.noQuotes((String) o);
      if (s.length() > 0 && !v.contains(s.substring(0, 1))) v.add(s.substring(0, 1));
    }
    return v;
  }
}
