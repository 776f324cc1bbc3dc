/*
 * Builds HTML for a parsed Z structure and writes it to a PrintWriter through ZParser's callbacks.
 * element holds the name waiting to be written. When a class starts, that name is written as a
 * list item and pushed onto elementStack, so the stack holds the ancestor path. object writes a
 * radio button and link for the colon-joined path, and can add property values taken from a
 * Session. print sets href and checkPath before each parse.
 */
package net.telbelor.wdata;

import java.io.PrintWriter;
import java.util.EmptyStackException;
import java.util.Stack;

import sav.outfit.ZParser;
import sav.z.Session;

/** Creates and dispatches output of content of Z-data structure.
 */
public class EContent extends ZParser {
    PrintWriter pw;
    String href;
    Stack elementStack = new Stack();
    String element;
    boolean numbered = false;
    String checkPath;
    Session ss;

    public EContent(PrintWriter pw) {
        this.pw = pw;
    }
    /** Allows to show condition of category. */
    public void setSession(Session ss) {
        this.ss = ss;
    }
    public int print(String text, String href) {
        return print(text, 0, href);
    }
    public int print(String text, int pos, String href) {
        return print(text, pos, href, null);
    }
    public int print(String text, int pos, String href, String checkPath) {
        this.href = href;
        this.checkPath = checkPath;
        parse(text, pos);
        // Returns the parser's pos field after parsing, so a caller can continue from that point.
        return super.pos;
    }
    /**X-method that makes output of start class.
    @see sav.outfit.ZParser class
    */
    protected void startClass() {
        // A pending name before a class start becomes that class's parent. With "a" pending, "a"
        // is written and the stack becomes [a].
        if (element != null) {
            object();
            elementStack.push(element);
            element = null;
        }
        if (numbered) pw.println("<ol>");
        else pw.println("<ul>");
    }
    /**X-method that makes output of end class.
    @see sav.outfit.ZParser class
    */
    protected void endClass() {
        try {
            // Makes the parent the pending element again. An unbalanced end leaves it null.
            element = (String) elementStack.pop();
        }
        catch(EmptyStackException exc) {
            element = null;
        }
        if (numbered) pw.println("</ol>");
        else pw.println("</ul>");
    }

    protected void element(String name) {
        element = name;
    }
    protected void object() {
        // With no pending name, nothing is written.
        if (element == null) return;
        if (href != null) {
            StringBuffer sb = new StringBuffer();
            int size = elementStack.size();
            // The path is joined root first: stack [a,b] with element c gives "a:b:c".
            for (int i = 0; i < size; i++) {
                String s = (String) elementStack.get(i);
                sb.append(s).append(":");
            }
            sb.append(element);
            String content = sb.toString();
            pw.println("<li>");
            pw.println("<input type='radio' name='c' value='" + 
                HPage.toHtml(content) + "' title='" + HPage.toHtml(element) + 
                "'");
            if (checkPath != null && checkPath.equals(content))
                pw.print(" checked='checked'");
            pw.println("/>");
            String href1 = href + HPage.toQuery(content);
            pw.println(HPage.link(href1, element));
            if (ss != null) {
                pw.print(" (");
                // The session evaluates $pth(path). The text after the first ';' and the character
                // after it is printed with ';' replaced by ','. Example: "x; 1;2" becomes "1,2".
                String script = "$pth(" + content + ")";
                ss.z(script);
                String report = ss.report().trim();
                if (report.length()!=0) {
                    int p = report.indexOf(';');
                    String s = report.substring(p+2).replace(';', ',');
                    pw.print(HPage.toHtml(s));  //put properties' values
                }
                pw.println(")");
            }
            pw.println("</li>");
            return;
        }
        // Without an href, the item is just the escaped name.
        pw.println("<li>" + HPage.toHtml(element) + "</li>");
    }
    /**
     * Relations add no output.
     */
    protected void startRelation() {

    }
    protected void endRelation() {
    }

}
