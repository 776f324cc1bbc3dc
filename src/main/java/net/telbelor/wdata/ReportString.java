/*
 * Buffers printed text in memory; take returns it and swaps in an empty writer, while print and
 * println count characters and throw OutLimitException past a positive limit.
 */
package net.telbelor.wdata;

import java.io.PrintWriter;
import java.io.StringWriter;

import sav.z.Printer;

public class ReportString implements Printer {
 StringWriter sw;
 PrintWriter pw;
 int outLimit;
 int outSize;

 public ReportString() {
  sw=new StringWriter();
  pw=new PrintWriter(sw);
 }

 public ReportString(int outLimit) {
  this.outLimit=outLimit;
  sw=new StringWriter();
  pw=new PrintWriter(sw);
 }


 public void println(String s) {
  pw.println(s);

  outSize+=s.length();
  // A limit of 0, the default, disables the check; with limit 10, two prints of "hello" reach 10
  // and pass, a third reaches 15 and throws after its text was written.
  if (outLimit>0 && outSize>outLimit)
   throw new OutLimitException("Out size > out limit, "+outLimit);
 }

 public void print(String s) {
  pw.print(s);

  outSize+=s.length();
  if (outLimit>0 && outSize>outLimit)
   throw new OutLimitException("Out size > out limit, "+outLimit);

 }

 public void flush() {
 }

 public String take() {
  String s = sw.toString();

  sw=new StringWriter();
  pw=new PrintWriter(sw);

  return s;
 }
}
