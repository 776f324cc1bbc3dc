package net.telbelor.wdata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/** Reads the parts of a multipart/form-data request one by one,
    keeping the field values and saving the files into the save folder. */
public class MultipartRequest {
  protected int maxSize;
  protected File saveDir;
  HashMap parameters = new HashMap();
  HashMap files = new HashMap();
  boolean last;

  public MultipartRequest(String saveDirectory, int maxPostSize) throws IOException {
    saveDir = new File(saveDirectory);
    saveDir.mkdirs();
    maxSize = maxPostSize;
  }

  /** The boundary of a content type, with the leading "--", or null. */
  protected String extractBoundary(String ctype) {
    int p = ctype.lastIndexOf("boundary=");
    if (p < 0) return null;
    String boundary = ctype.substring(p + 9).trim();
    if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.lastIndexOf('"'));
    return "--" + boundary;
  }

  /** Reads the next part: {disposition, field name, file name}, or null after the last one. */
  protected String[] readNextPart(MultipartInputStreamHandler in, String boundary) throws IOException {
    if (last) return null;
    String line = in.readLine();
    if (line == null || line.length() == 0) return null;
    String disposition = line;
    String name = value(line, "name");
    String filename = value(line, "filename");
    while ((line = in.readLine()) != null && line.length() > 0) ;
    if (filename == null) {
      StringBuffer sb = new StringBuffer();
      while ((line = in.readLine()) != null && !line.startsWith(boundary)) {
        if (sb.length() > 0) sb.append("\r\n");
        sb.append(line);
      }
      parameters.put(name, new String(sb.toString().getBytes("ISO-8859-1"), HPage.charset));
    } else {
      filename = new File(filename.replace('\\', '/')).getName();
      File f = new File(saveDir, filename);
      OutputStream out = new FileOutputStream(f);
      byte[] b = new byte[8 * 1024];
      boolean rn = false;
      int n;
      while ((n = in.readLine(b, 0, b.length)) != -1) {
        line = n >= boundary.length() ? new String(b, 0, boundary.length(), "ISO-8859-1") : "";
        if (line.equals(boundary)) break;
        if (rn) out.write('\r');
        if (rn) out.write('\n');
        rn = n >= 2 && b[n - 2] == '\r' && b[n - 1] == '\n';
        out.write(b, 0, rn ? n - 2 : n);
      }
      out.close();
      line = n > 0 ? new String(b, 0, n, "ISO-8859-1").trim() : null;
      files.put(name, f);
    }
    if (line == null || line.endsWith("--")) last = true;
    return new String[] {disposition, name, filename};
  }

  static String value(String line, String key) {
    int p = line.indexOf(" " + key + "=\"");
    if (p < 0) p = line.indexOf(";" + key + "=\"");
    if (p < 0) return null;
    p += key.length() + 3;
    return line.substring(p, line.indexOf('"', p));
  }

  public String getParameter(String name) {
    return (String) parameters.get(name);
  }

  public File getFile(String name) {
    return (File) files.get(name);
  }
}
