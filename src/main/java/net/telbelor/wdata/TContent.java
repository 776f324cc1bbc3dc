/*
 * Renders the structure reported by the ZParser callbacks as nested HTML lists. Each class becomes
 * an ol (or ul when numbered is false) and each element becomes a list item. When an href is
 * given, the item is a link whose query is the colon-joined path of the enclosing elements. print
 * stores href and starts parse, which drives the callbacks in order.
 */
package net.telbelor.wdata;

import java.io.PrintWriter;
import java.util.EmptyStackException;
import java.util.Stack;

/** Content printer for web-browser. */
public class TContent extends sav.outfit.ZParser {

  PrintWriter pw;
  String href;

  /** Stack of nesting classes. */
  Stack elementStack = new Stack();
  /**
   * Name of the latest element that has not been printed yet.
   */
  String element;
  boolean numbered = true;

  /** Constructor. */
  public TContent(PrintWriter pw) {
    super();
    this.pw = pw;
    }


  /** Печать результата синтаксического разбора canonic-выражения в HTML-формате. */
    public int print(String text, String href) {
      return print(text, 0, href);
      }

  /** Печать результата синтаксического разбора canonic-выражения в HTML-формате. */
    public int print(String text, int pos, String href) {
      this.href = href;
      return parse(text, pos);
      }


  /**
   * An element followed by a class is printed as that class's item and pushed as the parent name
   * for link paths.
   */
  protected void startClass() {
    if (element != null) {
      object();
      elementStack.push(element);
      element = null;
      }
    if (numbered)
         pw.println("<ol>");
    else pw.println("<ul>");
    }

  protected void endClass() {
    try {
    // Restores the parent element; an end without a matching start leaves element null.
    element = (String) elementStack.pop();
    }
    catch (EmptyStackException exc) {
      element = null;
      }
    if (numbered)
         pw.println("</ol>");
    else pw.println("</ul>");
    }

  protected void element(String name) {
    element = name;
    }

  protected void startRelation() {
    }

  protected void endRelation() {
    }

  protected void object() {
    if (element == null) {
      return;
      }
    String href1;
    if (href != null) {
      StringBuffer sb = new StringBuffer();
      int size = elementStack.size();
      int i = 0;
      // With stack [a, b] and element c the path is "a:b:c". It is passed through HPage.toQuery
      // and appended to href.
      for (;i < size; i++) {
        if (i != 0) {
          sb.append(':');
          }
        sb.append((String) elementStack.elementAt(i));
        }
      if (i > 0) {
        href1 = sb.toString() + ":" + element;
        }
      else {
        href1 = element;
        }
      href1 = href + HPage.toQuery(href1);
      pw.println("<li>" + HPage.link(href1, element) + "</li>");
      return;
      }
    pw.println("<li>" + HPage.toHtml(element) + "</li>");
    }

}
