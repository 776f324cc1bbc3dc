package sav.z;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/** Stand-in for the maker's Zigzag library (sav.z): a term of a base,
    with its children in insertion order and its undirected links. */
class Term {
  String name;
  Term parent;
  LinkedHashMap<String, Term> kids = new LinkedHashMap<String, Term>();
  LinkedHashSet<Term> links = new LinkedHashSet<Term>();
  boolean explicit;

  Term(String name, Term parent) {
    this.name = name;
    this.parent = parent;
  }

  /** The path from the root, components joined by ':'. */
  String path() {
    if (parent == null) return "";
    String pp = parent.path();
    return pp.length() == 0 ? name : pp + ":" + name;
  }

  /** The path below the ancestor a, or null when this is not below it. */
  String below(Term a) {
    String p = null;
    for (Term t = this; t != null; t = t.parent) {
      if (t == a) return p;
      p = p == null ? t.name : t.name + ":" + p;
    }
    return null;
  }

  Term child(String n, boolean create) {
    Term t = kids.get(n);
    if (t == null && create) {
      t = new Term(n, this);
      kids.put(n, t);
    }
    return t;
  }

  void link(Term t) {
    links.add(t);
    t.links.add(this);
  }

  void unlink(Term t) {
    links.remove(t);
    t.links.remove(this);
    t.prune();
  }

  /** Drops an implicit term without links and children, and so on up. */
  void prune() {
    if (parent != null && !explicit && links.isEmpty() && kids.isEmpty()) {
      parent.kids.remove(name);
      parent.prune();
    }
  }

  void explicate() {
    for (Term t = this; t.parent != null; t = t.parent) t.explicit = true;
  }

  /** Every term below, in tree order. */
  List<Term> all() {
    List<Term> l = new ArrayList<Term>();
    for (Term k : kids.values()) {
      l.add(k);
      l.addAll(k.all());
    }
    return l;
  }

  /** Deletes this term with everything below it and their links. */
  void delete() {
    List<Term> l = all();
    l.add(this);
    for (Term t : l) {
      for (Term o : new ArrayList<Term>(t.links)) {
        t.links.remove(o);
        o.links.remove(t);
        if (!l.contains(o)) o.prune();
      }
    }
    parent.kids.remove(name);
    explicit = false;
    parent.prune();
  }

  /** Moves this term under p as n, merging into a term that is there; renamed in place, it keeps its place. */
  void moveTo(Term p, String n) {
    if (p == parent && !p.kids.containsKey(n)) {
      LinkedHashMap<String, Term> m = new LinkedHashMap<String, Term>();
      for (Term k : p.kids.values()) m.put(k == this ? n : k.name, k);
      p.kids = m;
      name = n;
      return;
    }
    parent.kids.remove(name);
    Term old = parent;
    Term t = p.kids.get(n);
    if (t == null) {
      name = n;
      parent = p;
      p.kids.put(n, this);
    } else {
      for (Term o : new ArrayList<Term>(links)) {
        unlinkQuiet(o);
        t.link(o);
      }
      for (Term k : new ArrayList<Term>(kids.values())) k.moveTo(t, k.name);
      t.explicit |= explicit;
    }
    old.prune();
  }

  private void unlinkQuiet(Term o) {
    links.remove(o);
    o.links.remove(this);
  }
}
