package sav.z;

/** Stand-in for the maker's Zigzag library (sav.z): an error or a failure of a run. */
public class Error extends Warning {
  Error(int position, String message, boolean failure) {
    super(position, message);
    this.failure = failure;
  }
}
