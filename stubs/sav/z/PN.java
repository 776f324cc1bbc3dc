package sav.z;

/** Stand-in for the maker's Zigzag library (sav.z): the root path handed to the library. */
public class PN {
  public static String rootPath;
}
