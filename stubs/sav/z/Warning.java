package sav.z;

/** Stand-in for the maker's Zigzag library (sav.z): a problem of a run, with its offset in the script. */
public class Warning {
  int position;
  String message;
  boolean failure;

  Warning(int position, String message) {
    this.position = position;
    this.message = message;
  }

  public int position() {
    return position;
  }

  public String toString() {
    return message;
  }
}
