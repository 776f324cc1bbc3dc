/*
 * Serves the billing administration pages. The "p" or "g" request parameter names the action, and
 * act prepares per-session state before handing the request to an Admin of kind ABILLS. That state
 * is a Session with a Commutator, the Admin itself, and an Account built from the client address.
 * init may override the shared Admin security level from the "seclevel" parameter.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;

import sav.z.Commutator;
import sav.z.Session;

public class AdminBServlet extends HttpServlet {

  public AdminBServlet() {
    super();
  }

  public void init() throws ServletException {
    String s = getInitParameter("seclevel");
    if (s!=null)
      Admin.setSecurityLevel(s);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String post = req.getParameter("p");
    String method = req.getMethod();
    if (post==null) {
      String get = req.getParameter("g");
      act(get,req,res);
    } else {
      // A GET that carries "p" is passed to doPost only when its method, lowercased, equals
      // SC.postas; otherwise nothing is written to the response.
      if (SC.postas.equals(method.toLowerCase()))
        doPost(req,res);
    }
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String post = req.getParameter("p");
    act(post,req,res);
  }

  public void act(String name, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    HttpSession ses = req.getSession(false);
    // An action named in a request against an expired session is refused. Only a request with no
    // name may create a fresh session.
    if (ses == null)
      if (name != null) {
        PrintWriter pw = res.getWriter();
        HPage.show(pw,"Error","Session is expired.");
        return;
      } else
        ses = req.getSession(true);
    Session ss = (Session)ses.getAttribute("telbelor.session");
    if (ss == null) {
      ss = new Session(SC.rootPath);
        Commutator comm = new Commutator();
        ss.setCommutator(comm);
      ses.setAttribute("telbelor.session",ss);
    }
    Admin action = (Admin)ses.getAttribute("telbelor.AdminB");
    // A named action needs an Admin already set up in this session; without one the request is
    // refused instead of running against new state.
    if ((action == null)&&(name != null)) {
      PrintWriter pw = res.getWriter();
      HPage.show(pw,"Error","Session is renewed.");
      return;
    }
    if (action==null) {
      action = new Admin(Admin.ABILLS);
      ses.setAttribute("telbelor.AdminB",action);
    }
    Account ac = (Account)ses.getAttribute("telbelor.Account");
    if (ac==null) {
      // The Account is created once per session, holding the remote address seen at that time.
      ac = new Account(req.getRemoteAddr());
      ses.setAttribute("telbelor.Account",ac);
    }
    action.execute(req, res);
  }
}
