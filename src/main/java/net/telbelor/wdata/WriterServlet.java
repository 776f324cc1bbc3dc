/*
 * Dispatches requests to a Writer kept in the HTTP session, using the same routing and shared
 * sav.z.Session setup as TablerServlet. A request that carries an action name ("p" or "g") gets an
 * error page if the HTTP session has expired or holds no Writer. A new Writer is therefore created
 * only by a request that carries neither name.
 */
package net.telbelor.wdata;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Database editor writer servlet. */
public class WriterServlet extends HttpServlet {

    public void init() throws ServletException {
      String s = getInitParameter("seclevel");
      if (s != null) {
        Writer.setSecurityLevel(s);
        }
      s = getInitParameter("defaultdb");
      if (s != null) {
        Writer.defaultdb = s;
        }
      }

    /** Обработчик метода get. */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
              throws ServletException, IOException {
      // A GET carrying "p" is forwarded to doPost only when SC.postas equals the lowercase method
      // name; otherwise the response stays empty.
      String post = req.getParameter("p");
      String method = req.getMethod();
      if (post == null) {
        String get = req.getParameter("g");
        act(get, req, res);
        }
      else if (SC.postas.equals(method.toLowerCase())) {
        doPost(req, res);
        }
      }

    /** Обработчик метода post. */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res)
              throws ServletException, IOException {
      String post = req.getParameter("p");
      act(post, req, res);
      }

    /** Интерпретация действия пользователя. */
    public void act(
             String name, HttpServletRequest req, HttpServletResponse res)
              throws ServletException, IOException {
      // This key is shared with TablerServlet, so a session opened there already has its
      // sav.z.Session.
      final String ssname = "telbelor.session";
      // getSession(false) does not create a session. If none exists and an action name is given,
      // the request is treated as expired; a request with no name starts a fresh session.
      HttpSession ses = req.getSession(false);
      if (ses == null) {
        if (name != null) {
          PrintWriter pw = res.getWriter();
          HPage.show(pw, "Error", "Session is expired.");
          return;
          }
        ses = req.getSession(true);
        }
      sav.z.Session ss = (sav.z.Session) ses.getAttribute(ssname);
      if (ss == null) {
        ss = new sav.z.Session(SC.rootPath);
        sav.z.Commutator comm = new sav.z.Commutator();
        ss.setCommutator(comm);
        ses.setAttribute(ssname, ss);
        }
      final String className = "telbelor.Writer";
      Writer action = (Writer) ses.getAttribute(className);
      // The session exists but has no Writer, for example because it was created by TablerServlet
      // or by the container. A named action is then refused, because it would need state the
      // Writer never built.
      if (action == null && name != null) {
          PrintWriter pw = res.getWriter();
          HPage.show(pw, "Error", "Session is renewed.");
          return;
        }
      if (action == null) {
        action = new Writer();
        ses.setAttribute(className, action);
        }
      // Writer.execute reads the request parameters itself; name only decides the checks above.
      action.execute(req, res);
      }

}
