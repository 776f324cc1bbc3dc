package sav.z;

/** Stand-in for the maker's Zigzag library (sav.z): the web server's stop switch, which nothing sets. */
public class Commutator {
  boolean off;

  public Commutator() {
  }

  public boolean isOff() {
    return off;
  }
}
