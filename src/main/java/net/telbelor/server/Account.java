/*
 * Tracks one HTTP session's login state and is stored in the session, so the container's bind and
 * unbind callbacks log when it starts and how long it lasted. login checks the session user's
 * access against a required level; when that fails it saves the requested URL and level and writes
 * a login form. dologin reads the posted us and ps fields, creates or reinitialises the session
 * User, logs it in against the account base and assigns a service. admit logs in either the
 * existing user or a guest. The attempt counter and source fields are shared, and the public
 * methods that use them are synchronized on this instance.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;

import sav.z.Name;
import sav.z.Session;
import sav.z.User;

public class Account implements HttpSessionBindingListener {
  /**
   * Attempt limit: once attempt exceeds 12, dologin and login stop checking credentials, and each
   * refused call still raises the counter.
   */
  static int ATTEMPT = 12;

  /**
   * Full requested URL, query included, saved when login sends the user to the form; login sets it
   * back to null once access is enough.
   */
  public String source_url;
  public int source_seclevel;

  /**
   * Failed form submissions, raised by toLogin when repeate is true.
   */
  int attempt;
  String rhost;
  long time;

  public Account(String rhost) throws IOException {
    this.rhost = rhost;
  }

  /**
   * Records the start time so valueUnbound can log the session length.
   */
  public void valueBound(HttpSessionBindingEvent event) {
    SC.info(rhost+" start");
    time = System.currentTimeMillis();
  }

  public void valueUnbound(HttpSessionBindingEvent event) {
    long time1 = System.currentTimeMillis();
    // Elapsed time is shown in seconds, e.g. 90500 ms prints 90.5.
    SC.info(rhost+" finish - "+((time1-time)/1000.0));
  }

  /**
   * Resets u to no name or password, access -2 and an empty context.
   */
  void init(User u, Session ss) {
    u.init(null,null);
    u.access(-2);
    u.context.clear();
  }

  /**
   * Logs in with the request fields us and ps.
   * Returns 0 if the request is not a POST or there were too many attempts,
   * otherwise the access level of the user.
   * @param req HttpServletRequest
   * @param res HttpServletResponse
   */
  public synchronized int dologin(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (attempt>ATTEMPT) {
      attempt++;
      return 0;
    }
    String method = req.getMethod();
    if (!(method.equals("POST")))
      return 0;

    String user = null;
    String password = null;
    user = req.getParameter("us");
    // The name "member" is never paired with a password, so User receives a null password for it.
    if ((user!=null)&&(!(user.equals("member"))))
      password = req.getParameter("ps");
    if (password!=null)
      password = password.replace('\'','`'); // as a quote is stored

    // Requires a session that already holds "telbelor.session"; getSession(false) never creates
    // one.
    HttpSession ses = req.getSession(false);
    User u = (User)ses.getAttribute("telbelor.user");
    Session ss = (Session)ses.getAttribute("telbelor.session");
    // The account base opened here is closed in the finally block, so it is released even if login
    // or the term lookup throws.
    ss.exploreBase(SC.account);
    try {
      if (u==null) {
        u = new User(user,password);
        ses.setAttribute("telbelor.user",u);
      } else
        u.init(user,password);
      ss.login(u);
      // Access 50 or more gets SC.dbservice; lower users get the "Service" term of their quoted
      // "User:" record, and String.valueOf turns a null name into "null".
      if (u.access()>=50)
        u.service = SC.dbservice;
      else
        u.service = ss.base().attrTerm("User:"+Name.toQuote(String.valueOf(user)),"Service");
    } finally {
      ss.closeBase();
    }
    return u.access();
  }

  public synchronized boolean login(int secLevel, HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (attempt>ATTEMPT) {
      attempt++;
      return (secLevel<=0);
    }

    // A level of 0 or below needs no user at all.
    if (secLevel<=0)
      return true;

    HttpSession ses = req.getSession(false);
    User u = (User)ses.getAttribute("telbelor.user");
    if ((u!=null)&&(u.access()>=secLevel)) {
      source_url = null;
      return true;
    }
    // For example, /app/x with query a=1 is saved as the URL ending in /app/x?a=1.
    StringBuffer requestURL = req.getRequestURL();
    String queryString = req.getQueryString();
    if (queryString != null)
      requestURL.append("?").append(queryString);
    source_url = requestURL.toString();
    source_seclevel = secLevel;
    toLogin(req,res,false);
    return false;
  }

  public void toLogin(HttpServletRequest req, HttpServletResponse res) throws IOException {
    toLogin(req,res,false);
  }

  /**
   * With repeate true, the failure is counted and a retry hint is printed above the form.
   */
  void toLogin(HttpServletRequest req, HttpServletResponse res, boolean repeate) throws IOException {
    PrintWriter pw = res.getWriter();
    HPage hp = new HPage(pw);
    String serPath = req.getContextPath()+SC.servletPath+"/login";
    // encodeURL may add the session id, so the posted form stays in this session when cookies are
    // off.
    serPath = res.encodeURL(serPath);
    hp.open("Login");
    if (repeate) {
      attempt++;
      pw.println("Please enter correct name and password.<br/>");
    }
    // Field names us and ps match the parameters dologin reads; the method comes from SC.postas.
    pw.println("<form action='"+serPath+"' method='"+SC.postas+"'>");
    pw.println("Username:<br/>");
    pw.println("<input type='text' title='Username' name='us'/>");
    pw.println("<br/>");
    pw.println("Password:<br/>");
    pw.println("<input type='password' title='Password' name='ps'/>");
    pw.println("<p>");
    pw.println("<input type='submit' value='Login'/>");
    pw.println("</p>");
    // Both links go to /register; only the text differs, with "Register" when SC.regrole is 0.
    if (SC.regrole==0)
      pw.println("<small><a href='"+req.getContextPath()+SC.servletPath+"/register'>Register</small>");
    else
      pw.println("<small><a href='"+req.getContextPath()+SC.servletPath+"/register'>Free Register</small>");
    pw.println("</form>");
    hp.close();
  }

  /**
   * Logs in the session user if its access is above 0; otherwise a new or reset "guest" with an
   * empty password is logged in and gets SC.fsservice only if its access reaches
   * action.secLevel().
   */
  public synchronized void admit(HttpServletRequest req, SecureAction action) throws IOException {
    HttpSession ses = req.getSession(false);
    Session ss = (Session)ses.getAttribute("telbelor.session");
    User u = (User)ses.getAttribute("telbelor.user");

    ss.exploreBase(SC.account);
    if ((u!=null)&&(u.access()>0))
      ss.login(u);
    else {
      if (u==null) {
        u = new User("guest","");
        ses.setAttribute("telbelor.user",u);
      } else if (u.access()<=0)
        u.init("guest","");
      ss.login(u);
      if (u.access()>=action.secLevel())
        u.service = SC.fsservice;
    }
    ss.closeBase();
  }
}
