/*
 * Renders a subscription-renewal form for the logged-in user once Account.login accepts the
 * request at level 30. execute checks access and then calls executeAccounted, which keeps the
 * request, response and writer in fields, opens the account base through the session's Session,
 * and lets toExtend build the form from the user's End Date, Service and Space terms. The form
 * posts order, user, service, months and a fixed 'in' field to s-estimate.jsp. The base and the
 * page are closed in the finally block, including after an error.
 */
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

class Subscript implements SecureAction
  {
    /**
     * Access level passed to Account.login, which must accept it before any output is produced.
     */
    static int SECLEVEL = 30;
    HttpServletRequest req;
    HttpServletResponse res;
    PrintWriter pw;
    String homeUrl;
    Session ss;
    /**
     * User name taken from the session's User in executeAccounted and used by toExtend both to
     * query the base and to fill the form.
     */
    String user; // name
    HPage hp;

    Subscript()
      throws IOException
      {
      }

    public int secLevel()
      {
	return(SECLEVEL);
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
      // getParameters does nothing here, and the HTTP session is expected to hold the Account that
      // TableServlet.act stores under "telbelor.Account".
      getParameters(req, res);
      HttpSession ses = req.getSession(false);
      Account ac = (Account)ses.getAttribute("telbelor.Account");
      // When login returns false the action stops, so executeAccounted runs only for accepted
      // users.
      boolean ok = ac.login(SECLEVEL, req, res);
      if(!ok) 
        return;
      executeAccounted(req, res);
      }

    /**
     * Synchronized because req, res, pw, ss, user and hp are instance fields that toExtend reads,
     * and overlapping calls on one instance would overwrite them.
     */
    public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res)
      throws IOException
      {
      this.req = req;
      this.res = res;
      pw = res.getWriter();

      HttpSession ses = req.getSession(false);
      User u = (User)ses.getAttribute("telbelor.user");
      user = u.name();

      ss = (Session)ses.getAttribute("telbelor.session");

      hp = new HPage(pw);
      try {
        // Opens the account base, which toExtend queries through ss.base() and which the finally
        // block closes.
        ss.exploreBase(SC.account);
	toExtend();

	} catch(Exception e) {
	// Any failure is reported with the query string and mailed, and its text appears on the page
	// only when SC.debug is 1 or more.
	SC.error(req.getQueryString(), e);
        SC.wmail();
	if(SC.debug >= 1) hp.println(e.toString() + "<br/>");
	return;
	} finally {
	ss.closeBase();
	hp.close();
	}
      }

  void toExtend()
    throws IOException
    {
    // test user
    if (!ss.base().has("User", 
	      new StringBuffer("'").append(user).append("'").toString())) {
	hp.show("Error", "The user is not recognized.");
	return;
	}
    hp.open("Subscription");
    // Builds the term User:'bob' that addresses the user's object when reading its attributes.
    String tuser = new StringBuffer("User:'").append(user).append("'").toString();
    String edate = ss.base().attrTerm(tuser, "End Date");
    String service = ss.base().attrTerm(tuser, "Service");
    String space = ss.base().attrTerm(tuser, "Space");

    // A missing Space falls back to the service's limit: a service ending in DB gets
    // Pay.dbserv_space, and any other gets Pay.fsserv_space.
    if (space == null)
      if (service.endsWith("DB"))
	space = String.valueOf(Pay.dbserv_space);
      else
	space = String.valueOf(Pay.fsserv_space);

    // A fresh order value is sent as a hidden field, so the estimate page receives it with the
    // chosen service and months.
    String order = Pay.newOrder();

    String context = req.getContextPath();

    pw.println(new StringBuffer("<form action='").append(context).append("/s-estimate.jsp' method='").append(SC.postas).append("'>").toString());
    pw.println(new StringBuffer("<input type='hidden' name='order' value='").append(order).append("'/>").toString());
    pw.println(new StringBuffer("<input type='hidden' name='user' value='").append(user).append("'/>").toString());
    pw.println("<input type='hidden' name='in' value='0'/>");

    pw.println("<b>Disk Space:</b><br/>");
    pw.println(new StringBuffer(space).append("Mb<br/>").toString());
    pw.println("<b>End Date:</b><br/>");
    // String.valueOf prints the text null when the user has no End Date term.
    pw.println(new StringBuffer(String.valueOf(edate)).append("<br/>").toString());
    pw.println("<b>Service:</b><br/>");

    pw.print(new StringBuffer("<input name='serv' value='").append(SC.fsservice).append("' type='radio'").toString());
    // The file-system radio is preselected unless the current service ends in DB, so exactly one
    // of the two buttons is checked.
    if(!service.endsWith("DB")) pw.print(" checked='checked'");
    pw.println(new StringBuffer(" title='").append(SC.fsservice).append("'/> ").append(SC.fsservice).append("<br/>").toString());

    pw.println(new StringBuffer("&nbsp;&nbsp;&nbsp; - $").append(Pay.fs_price).append(" per ").append(Pay.ms_duration).append(" mo<br />").toString());
    pw.println("&nbsp;&nbsp;&nbsp; - File System<br/>");
    pw.println(new StringBuffer("&nbsp;&nbsp;&nbsp; - up to ").append(Pay.fsserv_space).append(" Mb<br />").toString());

    pw.print(new StringBuffer("<input name='serv' value='").append(SC.dbservice).append("' type='radio'").toString());
    if(service.endsWith("DB")) pw.print(" checked='checked'");
    pw.println(new StringBuffer(" title='").append(SC.dbservice).append("'/> ").append(SC.dbservice).append("<br/>").toString());
    pw.println(new StringBuffer("&nbsp;&nbsp;&nbsp; - $").append(Pay.db_price).append(" per ").append(Pay.ms_duration).append(" mo<br />").toString());
    pw.println("&nbsp;&nbsp;&nbsp; - File System & Data Base<br />");
    pw.println(new StringBuffer("&nbsp;&nbsp;&nbsp; - up to ").append(Pay.dbserv_space).append(" Mb<br />").toString());
    pw.println(new StringBuffer("<small>* With changing '").append(service).append("' button,").append(" the current service, it's term and space will be changed also.</small><br/>").toString());
    pw.println("Months:<br/>");
    pw.println("<select name='ms'>");
    // A 12-month period gives options 12, 24 and 36, and any other period gives six multiples, for
    // example 3 gives 3, 6, 9, 12, 15 and 18.
    if(Pay.ms_duration == 12)
      for(int i=1; i<=3; i++)
	{
	int n = Pay.ms_duration * i;
	pw.println(new StringBuffer("<option value='").append(n).append("'>").append(n).append("</option>").toString());
	}
    else
      for(int i=1; i<=6; i++)
	{
	int n = Pay.ms_duration * i;
	pw.println(new StringBuffer("<option value='").append(n).append("'>").append(n).append("</option>").toString());
	}
    pw.println("</select>");
    pw.println("<p><input type='submit' value='Prolong'/> </p>");
    pw.println("</form>");
    }
  }
