package sav.outfit;

import java.io.File;

/** Stand-in for the maker's Zigzag library (sav.outfit): folder clean-up. */
public class Dir {
  File dir;

  public Dir(File dir) {
    this.dir = dir;
  }

  /** Deletes the empty folders below, and the folder itself when self and empty. */
  public boolean deleteEmpty(boolean self) {
    return deleteEmpty(dir, self);
  }

  static boolean deleteEmpty(File d, boolean self) {
    File[] fs = d.listFiles();
    if (fs == null) return false;
    for (File f : fs) if (f.isDirectory()) deleteEmpty(f, true);
    return self && d.delete();
  }

  public static boolean delete(File f) {
    File[] fs = f.listFiles();
    if (fs != null) for (File x : fs) delete(x);
    return f.delete();
  }
}
