package net.telbelor.wdata;

import java.io.ByteArrayOutputStream;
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
      // no file chosen: the part is read to nothing and its file name is null
      OutputStream out = filename.length() > 0 ? new FileOutputStream(f) : new ByteArrayOutputStream();
      byte[] b = new byte[8 * 1024];
      byte[] crlf = {'\r', '\n'};
      int held = 0; // the line end held back from the last read: none, "\r" or "\r\n"
      int n;
      while ((n = in.readLine(b, 0, b.length)) != -1) {
        line = n >= boundary.length() ? new String(b, 0, boundary.length(), "ISO-8859-1") : "";
        if (line.equals(boundary)) break;
        if (held == 1 && b[0] == '\n') {
          held = 2;
          continue;
        }
        out.write(crlf, 0, held);
        held = n >= 2 && b[n - 2] == '\r' && b[n - 1] == '\n' ? 2 : b[n - 1] == '\r' ? 1 : 0;
        out.write(b, 0, n - held);
      }
      out.close();
      line = n > 0 ? new String(b, 0, n, "ISO-8859-1").trim() : null;
      if (filename.length() > 0) files.put(name, f);
      else filename = null;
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
