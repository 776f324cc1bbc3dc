package sav.z;

/** Stand-in for the maker's Zigzag library (sav.z): where a session's printing goes. */
public interface Printer {
  void print(String s);

  void println(String s);

  void flush();
}
