/*
 * Renders the contents of a database, chosen by request parameters, as an HTML page of links or a
 * table. execute stores the db and c parameters in instance fields and then calls
 * executeAccounted. executeAccounted checks the session user's access, opens the base through the
 * session object kept in the HTTP session, and picks tree() or table(). Both run a script whose
 * report is caught in a ReportString and close the base before turning the report into HTML, then
 * print any collected warnings. The request, writer and page live in fields, so both entry points
 * synchronize on the instance.
 */
package net.telbelor.wdata;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sav.outfit.Fielder;

/** Action to view table data.
<pre>
g=db=&c=
&nbsp;&nbsp;db - database name.
&nbsp;&nbsp;c - class name data view.
</pre>
*/
public class Tabler implements SecureAction {
  /** Security level to access. */
  public static int SECLEVEL = 40;

  /** Limit of buffer for out data. */
  public static int outlimit = 100000;

  /** Default database name. */
  public static String defaultdb;

  /**
   * Starts from defaultdb as it was when the instance was built; a db parameter overrides it, and
   * the new value stays for later requests on the same instance.
   */
  String dbase = defaultdb;
  sav.z.Session ss;

  HttpServletRequest req;
  HttpServletResponse res;
  PrintWriter pw;
  String content;

  HPage hp;

  public Tabler() throws IOException {
    super();
    }

  public int secLevel() {
    return SECLEVEL;
    }

  /**
   * Takes a number, or else a name resolved through sav.z.User.access when parsing fails; "25"
   * sets 25, and null leaves the level unchanged.
   */
  static void setSecurityLevel(String value) {
    if (value != null) {
      try {
        SECLEVEL = Integer.parseInt(value);
        }
      catch (NumberFormatException exc) {
        SECLEVEL = sav.z.User.access(value);
        }
      }
    }

  void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String db = req.getParameter("db");
    if (db != null) {
      dbase = db;
      }
    // Unlike db, c is always replaced, so a request without c sets content to null.
    content = req.getParameter("c");
    }


  /** Execute action where method is synchronized for current instance. */
  public synchronized void execute(
                   HttpServletRequest req, HttpServletResponse res) throws IOException {
    getParameters(req, res);
    executeAccounted(req, res);
    }

  /** Execute action where method is synchronized for current instance. */
  public synchronized void executeAccounted(
                   HttpServletRequest req, HttpServletResponse res) throws IOException {

    this.req = req;
    this.res = res;
    pw = res.getWriter();
    hp = new HPage(pw);
    Integer access = null;
    HttpSession ses = req.getSession(false);
    sav.z.User u = (sav.z.User) ses.getAttribute("telbelor.user");
    // A user below SECLEVEL can still read if the user's context maps this database to an Integer
    // of at least 10; with SECLEVEL 40 and user access 20, a mapped value of 10 passes and 5 is
    // refused.
    if (SECLEVEL > 0) {
      if (u == null || u.access() < SECLEVEL) {
        if (u != null) {
          access = (Integer) u.context.get(dbase);
          }
        if (access == null) {
          HPage.show(pw, "Error", "Non-authorized access.");
          return;
          }
        else if (access.intValue() < 10) {
          HPage.show(pw, "Error", "Non-authorized 'read' access.");
          return;
          }
        }
      }
    // These helpers print their own error page when they return true.
    if (HPage.nameError(pw, content) || HPage.pathError(pw, dbase)) {
      return;
      }
    // Every return inside this try, including the one for an empty $Content, still passes through
    // the finally that closes base and page.
    ss = (sav.z.Session) ses.getAttribute("telbelor.session");
    try {
      ss.exploreBase(SC.datadir + dbase);
      int num = ss.base().size("$Content");
      if (num == 0) {
        HPage.show(pw, "Failure", "Data are undeterminable.");
        ss.closeBase();
        return;
        }
      // With no c and exactly one $Content entry, the printed name is trimmed and used as the
      // table name; with several entries the tree lists them instead.
      if (content == null) {
        if (num == 1) {
          String script = "$p($Content/)";
          ss.z(script);
          String report = ss.report();
          content = report.trim();
          table();
          }
        else {
          tree();
          }
        }
      else {
        table();
        }
      }
    catch (Exception e) {
      // The failure is logged with the query string and mailed, and it is shown to the user only
      // when debug is at least 1.
      SC.error(req.getQueryString(), e);
      SC.wmail();
      if (SC.debug >= 1) {
        hp.show("Error", e.toString() + "<br/>");
        }
      return;
      }
    finally {
      ss.closeBase();
      ss.clearWarnings();
      hp.close();
      }
    }


  /** Tables tree. */
  void tree() throws IOException {
    ReportString rs = new ReportString(outlimit);
    ss.setReportPrinter(rs);
    String script = "$pr($Content:)";
    ss.z(script);
    ss.closeBase();
    // Warnings are copied before clearing so they can be printed after the output.
    sav.z.Warning[] warnings = ss.errors();
    int count = warnings.length;
    ss.clearWarnings();
    String report = rs.take();
    ss.clearReportPrinter();

    try { // data print

      hp.setTitle("Tree");
      hp.open();

      String serPath = req.getContextPath() + req.getServletPath();
      String href = res.encodeURL(serPath);
      // The link ends in "&c=" so that a content name can follow it, pointing back to this servlet
      // with the same db.
      href += "?db=" + HPage.toQuery(dbase) + "&c=";
      TContent tc = new TContent(pw);
      // If the report has no colon, indexOf gives -1 and printing starts at 0.
      int pos = report.indexOf(':') + 1;
      tc.print(report, pos, href);
      }
    finally {
      if (ss.getCommutator().isOff()) {
        pw.println("Process was interrupted and retrieval is not complete possibly.");
        }
      for (int i = 0; i < count; i++) {
        sav.z.Warning w = warnings[i];
        pw.println(HPage.toHtml(w.toString()));
        pw.println("<br/>");
        }
      }
    }

  /** Table print. */
  void table() throws IOException {
    ReportString rs = new ReportString(outlimit);
    ss.setReportPrinter(rs);
    // A content of "Person" gives the script "$pt(Person:*)".
    String script = "$pt(" + content + ":*)";
    ss.z(script);
    ss.closeBase();
    String report = rs.take();
    ss.clearReportPrinter();
    sav.z.Warning[] warnings = ss.errors();
    int count = warnings.length;
    ss.clearWarnings();
    try { // data print
      // An empty report, or one that starts with HPage.NL, means no data; the finally then prints
      // the failure message instead of closing a table that was never opened.
      if (report.length() == 0 || report.startsWith(HPage.NL)) {
        return;
        }

      hp.setTitle("Tabler");
      hp.open();
      pw.println("<table rules='all' border='1'>");

      java.io.LineNumberReader in =
         new java.io.LineNumberReader(new java.io.StringReader(report));

      int rowNum = 0;
      String line = in.readLine();
      while (line != null) {
        // Stopping here still lets the finally close the table and note the interruption.
        if (ss.getCommutator().isOff()) {
          return;
          }
        pw.println("<tr align='left' valign='top'>");
        // parse into fields
        Fielder fields = new Fielder(line);
        int colNum = 0;
        while (fields.hasNext()) {
          String field = fields.nextField();
          // Only the first field of the first row becomes a header cell; every other field becomes
          // a data cell.
          if (rowNum == 0 && colNum == 0) {
            pw.println("<th>");
            if (field.startsWith("'") || field.startsWith("\"")) {
              // Quote stripping drops the first and last character, so 'abc' becomes abc.
              field = field.substring(1, field.length() - 1);
              }
            field = HPage.link(field);
            pw.println(field);
            pw.println("</th>");
            colNum++;
            continue;
            }

          pw.println("<td>");
          // A field holding several comma-separated values is printed with ", " between them.
          Fielder values = new Fielder(field, ',');
          boolean initiate = true;
          while (values.hasNext()) {
            if (initiate) {
              initiate = false;
              }
            else {
              pw.print(", ");
              }
            String value = values.nextField();
            if (value.startsWith("'") || value.startsWith("\"")) {
              value = value.substring(1, value.length() - 1);
              }
            value = HPage.link(value);
            pw.print(value);
            }
          pw.println();
          pw.println("</td>");
          colNum++;
          }
        pw.println("</tr>");
        rowNum++;
        line = in.readLine();
        }
    }
    finally {
      // This repeats the check at the top, so </table> is written only when the table was opened.
      if (report.startsWith(HPage.NL) || report.length() == 0) {
        HPage.show(pw, "Failure", "Data are undeterminable.");
        }
      else {
        pw.println("</table>");
        }
      if (ss.getCommutator().isOff()) {
        pw.println("Process was interrupted and retrieval is not complete possibly.");
        }
      for (int i = 0; i < count; i++) {
        sav.z.Warning w = warnings[i];
        pw.println(HPage.toHtml(w.toString()));
        pw.println("<br/>");
        }
      }
    }


  }
