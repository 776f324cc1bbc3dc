/*
 * Helpers for writing HTML pages from servlets. Static methods escape text, encode query values,
 * check names, links and paths, and build tables, selects and links as strings. An instance wraps
 * one PrintWriter: title, author, style, body attributes, a mark and queued messages are set
 * first, then an open method writes the page start and head, content is printed, and close ends
 * the page and closes the writer. The opened flag is the page state that open, close and
 * show(title,text) share.
 */
package net.telbelor.wdata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sav.outfit.Fielder;

public class HPage {
 /**
  * Platform default encoding, read once at class load; printFile decodes files with it.
  */
 public static String fcharset = System.getProperty("file.encoding");
 public static final String NL = System.getProperty("line.separator");

 public static final int XHTMLMP = 0;
 public static final int WRAP=1;
 public static final int NOWRAP=2;

 /**
  * Encoding used by toQuery for URL encoding and by getParam to reinterpret parameter bytes.
  */
 public static String charset="UTF-8";
 public static float javaver=1.4f;

 static Properties prop = new Properties();
 static {
  prop.put("quot","22");
  prop.put("amp","26");
  prop.put("lt","3C");
  prop.put("gt","3E");
  prop.put("nbsp","20");
 }

 /**
  * When true, getParam treats each parameter as decoded in ISO-8859-1 and decodes it again as
  * charset.
  */
 public static boolean needDecode=true;

 /**
  * A null string gives an empty result; line breaks are not turned into <br/>.
  */
 public static String toHtml(String s) {

  if (s==null) return "";

  char[] ch = s.toCharArray();

  return toHtml(ch,false);
 }

 public static String toHtml(char[] ch,boolean br) {
  return toHtml(ch,ch.length,br);
 }

 /**
  * Only chars from 32 to 62 are looked at: '>', '<', '\'', '&' and '"' become numeric references,
  * and everything below 32 or above 62 is copied as is, so letters and non-Latin text pass
  * unchanged. With br set, each '\n' is kept and followed by <br/>. Only the first len chars are
  * read, so len must not exceed ch.length. Example: a<b & "c" becomes a&#060;b &#038;
  * &#034;c&#034;.
  */
 public static String toHtml(char[] ch, int len,boolean br) {

  if (ch==null) return "";

  StringBuffer sb = new StringBuffer();
  for (int i=0; i<len; i++) {
   if (ch[i]>62 || ch[i]<32) {
    sb.append(ch[i]);
   }
   else if (ch[i]=='>') {
    sb.append("&#062;");
   }
   else if (ch[i]=='<') {
    sb.append("&#060;");
   }
   else if (ch[i]=='\'') {
    sb.append("&#039;");
   }
   else if (ch[i]=='&') {
    sb.append("&#038;");
   }
   else if (ch[i]=='"') {
    sb.append("&#034;");
   }
   else if (ch[i]=='>') {
    sb.append("&#160;");//&nbsp;
   }
   else 
   {
    sb.append(ch[i]);
   }

   if (br && ch[i]=='\n') sb.append("<br/>");
  }
  return sb.toString();
 }

 /**
  * If the charset is not supported the input comes back unencoded. Example with UTF-8: "a b&c"
  * becomes "a+b%26c".
  */
 public static String toQuery(String s) {
  try {
   s=URLEncoder.encode(s,charset);
  }
  catch (java.io.UnsupportedEncodingException e) {}
  return s;
 }

 // Check for security: shows an error when the name is more than a plain name
 // (letters, digits, ' ', '.', '_', '-', '@', parts split by single ':'), which a script would read as its own.
 public static boolean nameError(PrintWriter pw,String name) throws java.io.IOException {
  // Null counts as acceptable. Example: "%user:home" and "a.b@c" pass, while "a::b", ":a" and
  // "a/b" fail, since each ':' must sit between two non-empty parts.
  if (name==null || name.matches("%?[\\p{L}\\p{N} ._@-]+(:[\\p{L}\\p{N} ._@-]+)*")) return false;
  // The name is escaped before it goes into the error page; show opens a new page on pw, writes it
  // and closes pw, so the caller can write nothing more to it.
  show(pw,"Error",new StringBuffer("Unallowable name '").append(toHtml(name)).append("'.").toString());
  return true;
 }

 // A link kept on this site: the href when it names no scheme or host of its own, else null.
 public static String local(String href) {
  // Refuses a link whose start, after leading whitespace, is a scheme-like word followed by ':' or
  // two slashes or backslashes; (?s) lets the rest span lines. Example: "javascript:x", "//host/p"
  // and "\\host" give null, while "page?id=3" is returned as is.
  if (href==null || href.matches("(?s)\\s*([\\w+.-]*:|[/\\\\]{2}).*")) return null;
  return href;
 }

 // Check for security: shows an error when the path leaves its folder.
 public static boolean pathError(PrintWriter pw,String path) throws java.io.IOException {
  // Null and relative paths pass unless a '..' segment appears; backslashes count as slashes and
  // the path is wrapped in '/' so a leading or trailing '..' also matches. Example: "a/../b" and
  // ".." are refused, "a..b/c" passes, and any absolute path is refused.
  if (path==null || !new File(path).isAbsolute() && ("/"+path.replace('\\','/')+"/").indexOf("/../")<0) return false;
  show(pw,"Error",new StringBuffer("Unallowable path '").append(toHtml(path)).append("'.").toString());
  return true;
 }

 public static String getParam(HttpServletRequest req,String name) throws java.io.UnsupportedEncodingException {
  String param=req.getParameter(name);
  if (param==null) return null;
  if (needDecode) {
   // Gets back the raw bytes of a value the container decoded as ISO-8859-1 and decodes them again
   // as charset. Example with UTF-8: bytes C3 A9 arrive as the two chars 'Ã©', getBytes returns C3
   // A9, and the result is 'é'.
   return new String(param.getBytes("8859_1"),charset);
  }
  return param;
 }



 /**
  * Collects every request parameter name, in the order the request enumerates them, and renders
  * them with the overload below.
  */
 public static String paramTable(HttpServletRequest req) throws java.io.IOException {

  Enumeration en = req.getParameterNames();

  Vector v = new Vector();
  while (en.hasMoreElements()) {
   String name = (String)en.nextElement();
   v.addElement(name);
  }
  int n = v.size();
  String[] names=new String[n];

  for (int i=0; i<n; i++)
  {
   names[i]=(String)v.elementAt(i);
  }
  return paramTable(req,names);

 }
 
 /**
  * Builds a two-column table with one row per given name: the escaped name and a colon, then all
  * of its values escaped and joined by ", ".
  */
 public static String paramTable(HttpServletRequest req,String[] names) throws java.io.IOException {
  StringBuffer sb = new StringBuffer();

  sb.append(new StringBuffer("<table>").append(NL).toString());
  int n = names.length;
  for (int i=0; i<n; i++) {
   sb.append(new StringBuffer("<tr>").append(NL).toString());
   sb.append("  <td>");
   sb.append(HPage.toHtml(names[i]));
   sb.append(new StringBuffer(":</td>").append(NL).toString());
   sb.append("  <td>");

   String[] values = req.getParameterValues(names[i]);
   for (int j=0; j<values.length; j++) {
    if (j>0) sb.append(", ");
    sb.append(HPage.toHtml(values[j]));
   }
   sb.append(new StringBuffer("  </td>").append(NL).toString());
   sb.append(new StringBuffer("</tr>").append(NL).toString());

  }
  sb.append(new StringBuffer("</table>").append(NL).toString());

  return sb.toString();
 }

 /**
  * Chooses the prolog that topen writes; only topen reads it.
  */
 int type=XHTMLMP;

 String title;
 String author;

 /**
  * Strings printed by show in the order they were added; printMessage casts each element to
  * String.
  */
 Vector messages=new Vector();
 /**
  * When true, each printed message is followed by <br/>.
  */
 boolean messageBreak= true;


 String bodyAttrs;
 String style;
 /**
  * Set by every open variant and cleared by close; show(title,text) uses it so that it does not
  * start a page that is already begun.
  */
 boolean opened=false;

 PrintWriter pw;

 /**
  * Markup printed raw in small type right after <body> by every open variant.
  */
 String mark;

 public HPage(PrintWriter pw) throws java.io.IOException {
  this.pw=pw;
 }

 public void setWriter(PrintWriter pw) {
  this.pw=pw;
 }

 public PrintWriter getWriter()  {
  return pw;
 }

 public void setType(int type) {
  this.type=type;
 }
 public void setTitle(String title) {
  this.title=title;
 }
 public void setAuthor(String author) {
  this.author=author;
 }
 public void setBodyAttrs(String bodyAttrs) {
  this.bodyAttrs=bodyAttrs;
 }
 public void setStyle(String style) {
  this.style=style;
 }
 public void addMessage(String message) {
  messages.addElement(message);
 }

 public void addMessages(String[] messages) {
  for (int i=0; i<messages.length; i++) this.messages.addElement(messages[i]);
 }

 /**
  * Elements are added without a type check, but printMessage later casts each one to String.
  */
 public void addMessages(Vector messages) {
  int size=messages.size();
  for (int i=0; i<size; i++)
   this.messages.add(messages.get(i));
 }

 public void setBreak(boolean messageBreak) {
  this.messageBreak=messageBreak;
 }

 /**
  * Writes a whole page in one go: the head from the set fields, every queued message, then close,
  * which also closes the writer.
  */
 public void show() throws java.io.IOException {
  open();
  printMessages();
  close();
 }
 public void show(String title,String text) throws java.io.IOException {
  // The text is printed unescaped; when a page is already open only the text is added, and the
  // page is closed either way.
  if (!isOpened()) open(title);
  println(text);
  close();
 }

 /**
  * Writes bodyAttrs and mark unescaped; the other open variants ignore bodyAttrs.
  */
 public void open() throws java.io.IOException {
  pw.println("<html>");
  printHead();
  pw.println("<body");
  if (bodyAttrs!=null) pw.print(new StringBuffer(" ").append(bodyAttrs).toString());
  pw.println(">");
  if (mark!=null) pw.println(new StringBuffer("<small>").append(mark).append("</small><br/>").toString());

  opened=true;
 }

 /**
  * The only open variant that writes a document type: the XHTML Mobile prolog with an XML
  * declaration for XHTMLMP, and an HTML 4.0 doctype for any other type value.
  */
 public void topen() throws java.io.IOException {

  if (type==XHTMLMP) {
   pw.println("<?xml version='1.0' encoding='UTF-8'?>");
   pw.println("<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\"\n \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\" >");
   pw.println("<html xmlns='http://www.w3.org/1999/xhtml' xml:lang='ru' lang='ru'>");
  }
  else {
   pw.println("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.0//EN'>");
   pw.println("<html>");
  }
  printHead();
  pw.println("<body>");
  if (mark!=null) pw.println(new StringBuffer("<small>").append(mark).append("</small><br/>").toString());

  opened=true;
 }
 public void open(String title) throws java.io.IOException {
  this.setTitle(title);
  pw.println("<html>");
  printHead();
  pw.println("<body>");
  if (mark!=null) pw.println(new StringBuffer("<small>").append(mark).append("</small><br/>").toString());

  opened=true;
 }
 public void open(String title,String attrs) throws java.io.IOException {
  this.setTitle(title);
  pw.println("<html>");
  printHead();
  // attrs is written raw and always followed by the closing '>', so a null attrs prints the word
  // null.
  pw.println(new StringBuffer("<body ").append(attrs).append(">").toString());
  if (mark!=null) 
   pw.println(new StringBuffer("<small>").append(mark).append("</small><br/>").toString());

  opened=true;
 }
 public boolean isOpened() throws java.io.IOException {
  return opened;
 }
 public void setOpened(boolean yes) throws java.io.IOException {
  opened=yes;
 }
 public void setMark(String mark) throws java.io.IOException {
  this.mark=mark;
 }

 /**
  * Has no effect on a page that is not open, so a second call does nothing; after closing, pw is
  * closed and no further output through this instance gets out.
  */
 public void close() throws java.io.IOException {
  if (opened) {
   pw.println("</body>");
  pw.println("</html>");
  pw.close();

   opened=false;

  }
 }

 public void printHead() {
  // No head element at all is written when title, author and style are all null. The values go out
  // unescaped, so the caller must escape them; the author sits inside a single-quoted attribute.
  if (title== null && author== null && style==null) return;
  pw.println("<head>");
  if (style!=null) {
   pw.println(" <style type='text/css'>");
   pw.println(new StringBuffer("  ").append(style).toString());
   pw.println(" </style>");
  }
  if (title != null) pw.println(new StringBuffer(" <title>").append(title).append("</title>").toString());
  if (author != null) pw.println(new StringBuffer(" <meta name='Author' content='").append(author).append("' />").toString());
  pw.println("</head>");
 }

 public void printMessages() throws java.io.IOException {
  int size=messages.size();
  for (int i=0; i<size; i++) {
   printMessage(i);
  }
 }

 public void printMessage(int i) throws java.io.IOException {
  String s=(String)messages.elementAt(i);
  printMessage(s);
 }

 public void printMessage(String message) throws java.io.IOException {
  pw.println(message);
  if (messageBreak) pw.println("<br/>");
 }

 public void print(String s) throws java.io.IOException {
  pw.print(s);
 }

 public void println(String s) throws java.io.IOException {
  pw.println(s);
 }

 /**
  * Copies a file into the page, decoding it with fcharset. The buffer is sized by the file's byte
  * count, and the loop reads until read returns 0 or -1, so an empty file writes nothing. pw is
  * closed at the end without clearing opened, so nothing more can be written through it.
  */
 public void printFile(String path) throws java.io.IOException {
  File f = new File(path);
  InputStreamReader fr = new InputStreamReader(new FileInputStream(f),fcharset);

  int length=(int)f.length();
  char[] c = new char[length];
  for (int num=fr.read(c,0,length); num>0; num=fr.read(c,0,length))
  {
   pw.write(c,0,num);
  }
  fr.close();
  pw.close();
 }



 public static void printUrl(URL u,HttpServletResponse res) throws java.io.IOException {

  // A null URL answers 404 and writes nothing.
  if (u==null) { res.sendError(HttpServletResponse.SC_NOT_FOUND);return;}

  OutputStream out=res.getOutputStream();
  InputStream is = u.openStream();
  // Copies raw bytes 1000 at a time, then closes both the URL stream and the response output.
  byte[] cs = new byte[1000];
  int num;
  for (num=is.read(cs);num>0;num=is.read(cs))
  {
   out.write(cs,0,num);
  }
  is.close();
  out.close();
 }

 /**
  * Decodes the URL content with the given charset and writes characters through the response
  * writer, which encodes them in the response's own encoding.
  */
 public static void printUrl(URL u,HttpServletResponse res,String charset) throws java.io.IOException {

  if (u==null) { res.sendError(HttpServletResponse.SC_NOT_FOUND);return;}

  PrintWriter pw=res.getWriter();
  InputStream is = u.openStream();
  InputStreamReader fr=new InputStreamReader(is,charset);
  char[] cs = new char[1000];
  int num;
  for (num=fr.read(cs);num>0;num=fr.read(cs))
  {
   pw.write(cs,0,num);
  }
  fr.close();
  pw.close();
 }


 public void printList(String name,Vector items,int size) {
  String s=list(name,items,size,false);
  pw.print(s);
 }

 public void printList(String name,Vector items,int size,boolean multiple) {
  String s=list(name,items,size,multiple);
  pw.print(s);
 }

 /**
  * Builds a select with an escaped name, a size only when positive, and the multiple flag when
  * asked. Each option's value is the whole escaped item, and only the visible label is changed:
  * matching outer quotes are removed from items of at least 3 chars, and labels over 80 chars are
  * cut to 77 plus "...". Example: "'abc'" shows as abc with the value &#039;abc&#039;. A null
  * items gives an empty select.
  */
 public static String list(String name,Vector items,int size,boolean multiple) {
  StringBuffer sb= new StringBuffer();

  sb.append("<select name='");
  sb.append(HPage.toHtml(name));
  sb.append("'");
  if (size>0) sb.append(new StringBuffer(" size=").append(size).toString());
  if (multiple) sb.append(new StringBuffer(" multiple>").append(NL).toString());
  else sb.append(new StringBuffer(">").append(NL).toString());
  if (items!=null) {
   for (int i=0; i<items.size(); i++) {
    String item=(String)items.elementAt(i);
    sb.append(new StringBuffer("<option value=\"").append(HPage.toHtml(item)).append("\">").toString());
    char ch = item.length()==0 ? ' ' : item.charAt(0);
    if ((ch=='\'' || ch=='"') && item.length()>=3) {
     char ch1=item.charAt(item.length()-1);
     if (ch==ch1) item=item.substring(1,item.length()-1);
    }
    if (item.length()>80) item=new StringBuffer(item.substring(0,77)).append("...").toString();
    sb.append(HPage.toHtml(item));
    sb.append(new StringBuffer("</option>").append(NL).toString());
   }
  }
  sb.append(new StringBuffer("</select>").append(NL).toString());
  return sb.toString();
 }

 /**
  * Same as list, but the label limit is width. width must be at least 3 whenever some label is
  * longer, since the cut keeps width-3 chars. Example with width 10: a 15-char label becomes its
  * first 7 chars plus "...", 10 chars in all.
  */
 public static String compactList(String name,Vector items,int size,boolean multiple,int width) {
  StringBuffer sb= new StringBuffer();

  sb.append("<select name='");
  sb.append(HPage.toHtml(name));
  sb.append("'");
  if (size>0) sb.append(new StringBuffer(" size=").append(size).toString());
  if (multiple) sb.append(new StringBuffer(" multiple>").append(NL).toString());
  else sb.append(new StringBuffer(">").append(NL).toString());
  if (items!=null) {
   for (int i=0; i<items.size(); i++) {
    String item=(String)items.elementAt(i);
    sb.append(new StringBuffer("<option value=\"").append(HPage.toHtml(item)).append("\">").toString());
    char ch = item.length()==0 ? ' ' : item.charAt(0);
    if ((ch=='\'' || ch=='"') && item.length()>=3) {
     char ch1=item.charAt(item.length()-1);
     if (ch==ch1) item=item.substring(1,item.length()-1);
    }
    if (item.length()>width) item=new StringBuffer(item.substring(0,width-3)).append("...").toString();
    sb.append(HPage.toHtml(item));
    sb.append(new StringBuffer("</option>").append(NL).toString());
   }
  }
  sb.append(new StringBuffer("</select>").append(NL).toString());
  return sb.toString();
 }


 public static String href(String name) {
  String href=null;

  if (name.startsWith("http://")) {
   href=name;
  }
  else if (name.startsWith("\"http://")) {
   href=name.substring(1,name.length()-1);
  }
  else if (name.startsWith("'http://")) {
   href=name.substring(1,name.length()-1);
  }
  else {
   href=new StringBuffer("http://").append(name).toString();
  }
  return href;
 }

 public static String link(String href,String refname) {
  return link(href, refname,null);
 }

 /**
  * When href ends with '=' or an encoded ':', the URL-encoded refname is appended before any quote
  * stripping, so a query-style href takes the item as its value. Example: href "view?id=" with
  * refname "a b" gives view?id=a+b. The href is escaped for a single-quoted attribute, method is
  * written raw, and the label loses matching outer quotes as in list.
  */
 public static String link(String href,String refname,String method) {
  StringBuffer sb=new StringBuffer();

  if (href.endsWith("=") || href.endsWith("%3A"))
  {
   href=new StringBuffer(href).append(toQuery(refname)).toString();
  }

  sb.append(new StringBuffer("<a href='").append(HPage.toHtml(href)).append("'").toString());
  if (method!=null) sb.append(new StringBuffer(" method='").append(method).append("'").toString());
  sb.append(">");
  char ch = refname.length()==0 ? ' ' : refname.charAt(0);
  if ((ch=='\'' || ch=='"') && refname.length()>=3) {
   char ch1=refname.charAt(refname.length()-1);
   if (ch==ch1) refname=refname.substring(1,refname.length()-1);
  }
  sb.append(HPage.toHtml(refname));
  sb.append("</a>");

  return sb.toString();
 }


 public static String link(String href) {
  if (!href.startsWith("http://")) return href;

  StringBuffer sb=new StringBuffer();

  sb.append(new StringBuffer("<a href='").append(HPage.toHtml(href)).append("' >").toString());
  sb.append(HPage.toHtml(href));
  sb.append("</a>");

  return sb.toString();
 }


 public void printLink(String href,String refname) {
  printLink(href,refname,true);
 }

 public void printLink(String href,String refname,boolean newLine) {
  String s = link(href,refname);

  if (newLine) pw.println(s);
  else pw.print(s);
 }

 public static String links(String href,Vector refnames) {
  return  links(href,refnames,null);
 }

 /**
  * Calls link for each refname and ends each one with <br/> and a line separator, so an href
  * ending in '=' gives one query link per item.
  */
 public static String links(String href,Vector refnames,String method) {
  int size=refnames.size();
  StringBuffer sb = new StringBuffer();
  for (int i=0; i<size; i++){
   String refname = (String)refnames.elementAt(i);

   String s=link(href,refname,method);

   sb.append(s);

   sb.append(new StringBuffer("<br/>").append(NL).toString());

  }

  return sb.toString();
 }

 /**
  * Writes the same links as links(href,items), but straight to pw, with println adding the line
  * end.
  */
 public void printLinks(String href,Vector items) {
  int size=items.size();
  for (int i=0; i<size; i++) {
   String item=(String)items.elementAt(i);
   pw.print(link(href,item));
   pw.println("<br/>");
  }
 }

 /**
  * For each item, writes a radio button and then its link. The radio name is raw; the value is
  * rvalue followed by the item and the title is the item, both escaped. Only the item at index
  * rcheck is checked, so a negative or too-large rcheck leaves all of them unchecked.
  */
 public void printRadioLinks(String rname,String rvalue,int rcheck,String ahref,Vector items) {
  int size=items.size();
  for (int i=0; i<size; i++) {
   String item=(String)items.elementAt(i);
   pw.print(new StringBuffer("<input type='radio' name='").append(rname).append("' value='")
            .append(HPage.toHtml(new StringBuffer(rvalue).append(item).toString())).append("' title='").append(HPage.toHtml(item)).append("'").toString());
   if (i==rcheck) pw.print(" checked='checked'");
   pw.println("/>");
   pw.print(link(ahref,item));
   pw.println("<br/>");
  }
 }

 /**
  * Array form of the method above, with identical output.
  */
 public void printRadioLinks(String rname,String rvalue,int rcheck,String ahref,String[] items) {
  int size=items.length;
  for (int i=0; i<size; i++) {
   String item=items[i];
   pw.print(new StringBuffer("<input type='radio' name='").append(rname).append("' value='")
            .append(HPage.toHtml(new StringBuffer(rvalue).append(item).toString())).append("' title='").append(HPage.toHtml(item)).append("'").toString());
   if (i==rcheck) pw.print(" checked='checked'");
   pw.println("/>");
   pw.print(link(ahref,item));
   pw.println("<br/>");
  }
 }

 /**
  * Wraps each field that Fielder yields for the ',' separator in single quotes and joins the
  * fields with commas, without escaping quotes inside a value. Null or empty input gives null.
  */
 public static String fromHtmlField(String field) {
  if (field==null || field.length()==0) return null;
  Fielder values= new Fielder(field,',');
  StringBuffer sb= new StringBuffer();
  while (values.hasNext()) {
   if (sb.length() != 0) sb.append(",");
   String value = values.nextField();

   sb.append(new StringBuffer("'").append(value).append("'").toString());
  }
  return sb.toString();
 }

 public static String fromHtmlTerm(String term) {
  if (term==null || term.length()==0) return null;
  term=term.trim();
  // Single quotes inside the term become backticks, so the result is one single-quoted term.
  // Example: " it's " gives 'it`s'. A term made only of spaces gives ''.
  term=new StringBuffer("'").append(term.replace('\'','`')).append("'").toString();
  return term;
 }

 public static String toHtmlTerm(String term) {
  if (term==null) return "";
  // A leading quote removes the first and last chars, whatever the last one is; backticks made by
  // fromHtmlTerm are not turned back into quotes.
  if (term.startsWith("'")) term=term.substring(1,term.length()-1);
  return HPage.toHtml(term);
 }

 public static String toHtmlField(String field) {
  if (field==null) return "";
  Fielder values= new Fielder(field,',');
  StringBuffer sb= new StringBuffer();
  while (values.hasNext()) {
   if (sb.length() != 0) sb.append(",");
   String value = values.nextField();
   // Fields starting with either kind of quote lose their first and last chars; the joined result,
   // not each field, is escaped. Null gives an empty string, unlike fromHtmlField.
   if (value.startsWith("'") || value.startsWith("\"")) value=value.substring(1,value.length()-1);
   sb.append(value);
  }
  return HPage.toHtml(sb.toString());
 }

 /**
  * Builds a fresh page on pw, so it always opens a new page, writes the text unescaped and closes
  * pw.
  */
 public static void show(PrintWriter pw,String title,String text) throws java.io.IOException {
  HPage hp=new HPage(pw);
  hp.show(title,text);
 }

 /**
  * Returns null for an empty array. Otherwise the text starts with a line separator, then the
  * script line if one is given, then each error's toString; every line gets <br/> when br is set
  * and a line separator. Nothing is escaped.
  */
 public static String message(String script,Object[] errors,boolean br) {
  if (errors.length==0) return null;
  String sbr="";
  if (br) sbr="<br/>";
  StringBuffer sb = new StringBuffer(NL);
  if (script != null) sb.append(new StringBuffer(script).append(sbr).append(NL).toString());
  for (int i=0; i<errors.length; i++)
  {
   sb.append(new StringBuffer(errors[i].toString()).append(sbr).append(NL).toString());
  }
  return sb.toString();
 }

}
