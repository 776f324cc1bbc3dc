package sav.z;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the maker's Zigzag library (sav.z): a session that opens
    one base at a time, runs scripts on it and keeps variables and problems. */
public class Session {
  static final Object LOCK = new Object();

  String rootPath;
  Base base;
  boolean open;
  Map<String, Variable> vars = new HashMap<String, Variable>();
  List<Error> problems = new ArrayList<Error>();
  StringBuffer report = new StringBuffer();
  Printer printer;
  Commutator commutator;
  String curStatement;

  public Session(String rootPath) {
    this.rootPath = rootPath;
  }

  public String rootPath() {
    return rootPath;
  }

  File file(String p) {
    File f = new File(p);
    return f.isAbsolute() ? f : new File(rootPath, p);
  }

  public void exploreBase(String p) throws IOException {
    open(p, false);
  }

  public void modifyBase(String p) throws IOException {
    open(p, true);
  }

  void open(String p, boolean writable) throws IOException {
    closeBase();
    synchronized (LOCK) {
      base = new Base(this, file(p));
      base.writable = true;
      if (base.file.isFile()) new Script(this, base).run(Script.read(base.file), false);
      base.changed = false;
      base.writable = writable;
      open = true;
    }
  }

  public void closeBase() throws IOException {
    if (base != null && open) {
      synchronized (LOCK) {
        base.save();
      }
      base.writable = false;
    }
    open = false;
  }

  public void close() throws IOException {
    closeBase();
    report.setLength(0);
  }

  public Base base() {
    return base;
  }

  public Base base(int option) {
    return base;
  }

  boolean writable(Base b) {
    if (b.writable) return true;
    problem(0, "The base is read-only: " + b.file.getName(), false);
    return false;
  }

  public int z(String script) {
    curStatement = null;
    if (base == null) base = new Base(this, file("unnamed.sdb"));
    return new Script(this, base).run(script, true);
  }

  void problem(int position, String message, boolean failure) {
    problems.add(new Error(position, message, failure));
  }

  public boolean hasErrors() {
    for (Error e : problems) if (!e.failure) return true;
    return false;
  }

  public Error[] errors() {
    return problems.toArray(new Error[0]);
  }

  public Warning[] warnings() {
    return problems.toArray(new Warning[0]);
  }

  public void clearWarnings() {
    problems.clear();
  }

  public void clearFailures() {
    for (int i = problems.size() - 1; i >= 0; i--)
      if (problems.get(i).failure) problems.remove(i);
  }

  public String curStatement() {
    return curStatement;
  }

  void print(String s) {
    if (printer != null) printer.print(s);
    else report.append(s);
  }

  public String report() {
    String s = report.toString();
    report.setLength(0);
    return s;
  }

  public void setReportPrinter(Printer p) {
    printer = p;
  }

  public void clearReportPrinter() {
    printer = null;
  }

  public Variable var(String name) {
    Variable v = vars.get(name);
    if (v == null) {
      v = new Variable();
      vars.put(name, v);
    }
    return v;
  }

  public void closeVar(String name) {
    vars.remove(name);
  }

  public void login(User u) {
    String t = "User:'" + u.name() + "'";
    if (base == null || base.find(t) == null) {
      u.access(-2);
      return;
    }
    String pw = base.attrTerm(t, "Password");
    String given = u.password() == null ? "" : u.password();
    if (!given.equals(pw == null ? "" : pw)) u.access(-1);
    else u.access(User.access(base.attrValue(t, "Role")));
  }

  public void setCommutator(Commutator c) {
    commutator = c;
  }

  public Commutator getCommutator() {
    return commutator == null ? new Commutator() : commutator;
  }
}
