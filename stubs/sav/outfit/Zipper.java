package sav.outfit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Stand-in for the maker's Zigzag library (sav.outfit): zip archives.
    An archive never takes in itself, the archives beside it, or the names given to addNofile. */
public class Zipper {
  File zip;
  List<String> nofiles = new ArrayList<String>();

  public Zipper(File zip) {
    this.zip = zip;
  }

  public Zipper(File zip, boolean replace) {
    this(zip);
  }

  public void addNofile(String name) {
    nofiles.add(name);
  }

  public void zip(File f) throws IOException {
    zip.getAbsoluteFile().getParentFile().mkdirs();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    if (f.isDirectory()) add(out, f, "");
    else add(out, f, f.getName());
    out.close();
  }

  void add(ZipOutputStream out, File f, String name) throws IOException {
    File af = f.getAbsoluteFile(), az = zip.getAbsoluteFile();
    if (af.equals(az) || nofiles.contains(name)) return;
    if (af.getParentFile().equals(az.getParentFile()) && f.getName().endsWith(".zip")) return;
    if (f.isDirectory()) {
      File[] fs = f.listFiles();
      for (File x : fs) add(out, x, name.length() == 0 ? x.getName() : name + "/" + x.getName());
      return;
    }
    out.putNextEntry(new ZipEntry(name));
    copy(new FileInputStream(f), out);
    out.closeEntry();
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    for (int n = in.read(buf); n > 0; n = in.read(buf)) out.write(buf, 0, n);
    in.close();
  }

  public void unzip(File dir) throws IOException {
    ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
      File f = new File(dir, e.getName());
      if (e.isDirectory()) {
        f.mkdirs();
        continue;
      }
      f.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(f);
      byte[] buf = new byte[8192];
      for (int n = in.read(buf); n > 0; n = in.read(buf)) out.write(buf, 0, n);
      out.close();
    }
    in.close();
  }
}
