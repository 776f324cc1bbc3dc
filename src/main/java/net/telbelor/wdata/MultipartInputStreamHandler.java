package net.telbelor.wdata;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/** Reads the lines of a multipart/form-data request body, at most its content length. */
public class MultipartInputStreamHandler {
  ServletInputStream in;
  int totalExpected;
  int totalRead;
  byte[] buf = new byte[8 * 1024];

  public MultipartInputStreamHandler(ServletInputStream in, int totalExpected) {
    this.in = in;
    this.totalExpected = totalExpected;
  }

  /** Reads a line without its line end, or null at the end of the body. */
  public String readLine() throws IOException {
    StringBuffer sb = new StringBuffer();
    int n;
    do {
      n = readLine(buf, 0, buf.length);
      if (n > 0) sb.append(new String(buf, 0, n, "ISO-8859-1"));
    } while (n == buf.length && buf[n - 1] != '\n');
    if (sb.length() == 0 && n <= 0) return null;
    int len = sb.length();
    if (len > 0 && sb.charAt(len - 1) == '\n') sb.setLength(--len);
    if (len > 0 && sb.charAt(len - 1) == '\r') sb.setLength(--len);
    return sb.toString();
  }

  /** Reads bytes up to and with a line end, the count or -1. */
  public int readLine(byte[] b, int off, int len) throws IOException {
    if (totalRead >= totalExpected) return -1;
    if (len > totalExpected - totalRead) len = totalExpected - totalRead;
    int n = in.readLine(b, off, len);
    if (n > 0) totalRead += n;
    return n;
  }
}
