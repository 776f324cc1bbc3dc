package sav.z;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the maker's Zigzag library (sav.z): a user with name, password and access level. */
public class User {
  static final String[] ROLES = {"none", "read", "write", "edit", "manage", "admin"};

  public String service;
  public Map context = new HashMap();
  String name;
  String password;
  int access;

  public User(String name, String password) {
    init(name, password);
  }

  public void init(String name, String password) {
    this.name = name;
    this.password = password;
  }

  public String name() {
    return name;
  }

  public String password() {
    return password;
  }

  public int access() {
    return access;
  }

  public void access(int access) {
    this.access = access;
  }

  public static int access(String role) {
    role = pureRole(role);
    for (int i = 0; role != null && i < ROLES.length; i++)
      if (ROLES[i].equalsIgnoreCase(role)) return 10 * i;
    return 0;
  }

  public static String mode(int n) {
    return n < 20 ? "Read" : n < 30 ? "Write" : "Edit";
  }

  public static String role(int n) {
    return ROLES[Math.max(0, Math.min(n / 10, ROLES.length - 1))];
  }

  public static String pureRole(String s) {
    return s == null ? null : sav.outfit.ZC.noQuotes(s);
  }
}
