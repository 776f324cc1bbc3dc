package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;

import sav.z.Session;
import sav.z.User;
import sav.z.Warning;

/**
 * Action that lists the catalogue's themes after Account.login accepts it at SECLEVEL, which is 40
 * unless the servlet's init parameter changes it. executeAccounted opens the catalogue base and
 * reports failure when it has no %Theme entries. Otherwise tree runs a print script and passes the
 * report to TCatalogue, linking each theme to the tabler servlet with a db query. Warnings and an
 * interruption notice are written after the list, even when listing fails.
 */
class Table implements SecureAction
  {
  static int SECLEVEL = 40;
  Session ss;
  HttpServletRequest req;
  HttpServletResponse res;
  PrintWriter pw;

Table()
  throws IOException
  {
  }

public int secLevel()
  {
  return(SECLEVEL);
  }

/**
 * A numeric value such as "50" sets the level directly, and any other text is mapped to a level by
 * User.access, while null leaves the level unchanged.
 */
static void setSecurityLevel(String value)
  {
  if(value != null)
    {
    try
      {
      SECLEVEL = Integer.parseInt(value);
      }
    catch(NumberFormatException exc)
      {
      SECLEVEL = User.access(value);
      }
    }
  }

void getParameters(HttpServletRequest req, HttpServletResponse res)
  throws IOException
  {
  }

/**
  * 'Execute' method of SecureAction checks access rights of user 
  * and then calls 'executeAccounted' to execute the action.
  */
public synchronized void execute(HttpServletRequest req, HttpServletResponse res)
  throws IOException
  {
  getParameters(req, res);
  HttpSession ses = req.getSession(false);
  Account ac = (Account)ses.getAttribute("telbelor.Account");
  boolean ok = ac.login(SECLEVEL, req, res);
  if(!ok) 
    return;
  executeAccounted(req, res);
  }

/**
 * Synchronized because req, res, pw and ss are instance fields that tree reads.
 */
public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res)
  throws IOException
  {
  this.req = req;
  this.res = res;
  pw = res.getWriter();

  HttpSession ses = req.getSession(false);
  ss = (Session)ses.getAttribute("telbelor.session");
  try {
  ss.exploreBase(SC.catalogue);
  int num = ss.base().size("%Theme");
  // An empty catalogue ends with a failure page, and the base is closed here because tree, which
  // normally closes it, is not reached.
  if(num == 0)
    {
    HPage.show(pw, "Failure", "Catalogue is empty.");
    ss.closeBase();
    return;
    }

  tree();

  } catch(Exception e) {
  SC.error(req.getQueryString(), e);
  SC.wmail();
  if(SC.debug >= 1) pw.println(e.toString() + "<br/>");
  ss.closeBase();
  }
  }

void tree()
  throws IOException
  {
  String script = "$pr(%Theme:)";

  ss.z(script);

  // The base is closed before warnings are read, and the warnings are copied before clearWarnings
  // so the finally block can still print them.
  ss.closeBase();
  Warning[] warnings = ss.errors();
  int count = warnings.length;
  ss.clearWarnings();

  String report = ss.report();
  HPage hp = new HPage(pw);
  try {
  hp.setTitle("Theme");
  hp.open();
  String serTabler = new StringBuffer(req.getContextPath()).append(SC.servletPath).append("/tabler").toString();
  // encodeURL is applied to the bare servlet path, and then ?db= is appended so TCatalogue can add
  // each database value.
  String href = res.encodeURL(serTabler);
  href = new StringBuffer(href).append("?db=").toString();
  TCatalogue ct = new TCatalogue(pw);
  // The list starts just after the report's first colon, and a report without a colon gives -1 + 1
  // = 0, so parsing starts at the beginning.
  int pos = report.indexOf(':') + 1;
  ct.print(report, pos, href);

  } finally {
  // An off commutator means the script was stopped, so the list may be partial.
  if(ss.getCommutator().isOff())
    pw.println("Process was interrupted and retrieval is not complete possibly.");

  for(int i=0; i<count; i++)
    {
    Warning w = warnings[i];
    pw.println(HPage.toHtml(w.toString()));
    pw.println("<br/>");
    }

  hp.close();
  }
  }
  }
