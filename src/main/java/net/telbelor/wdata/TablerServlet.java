/*
 * Dispatches requests to a Tabler kept in the HTTP session. init copies the seclevel and defaultdb
 * servlet parameters into Tabler's static fields. doGet and doPost take the action name from "g"
 * or "p" and call act. act makes sure the session holds a sav.z.Session with a Commutator and a
 * Tabler, then hands the request to Tabler.execute.
 */
package net.telbelor.wdata;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Table view and management servlet. */
public class TablerServlet extends HttpServlet {

    /**
     * Both values are static on Tabler, so they apply to every session.
     */
    public void init() throws ServletException {
      String s = getInitParameter("seclevel");
      if (s != null) {
        Tabler.setSecurityLevel(s);
        }
      s = getInitParameter("defaultdb");
      if (s != null) {
        Tabler.defaultdb = s;
        }
      }

    /** Обработчик метода get. */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
              throws ServletException, IOException {
      String post = req.getParameter("p");
      String method = req.getMethod();
      // A GET without "p" is handled using "g". A GET carrying "p" is passed to doPost only when
      // SC.postas equals the lowercase method name; otherwise nothing is written.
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
      // WriterServlet uses the same key, so both servlets share one sav.z.Session per HTTP
      // session.
      final String ssname = "telbelor.session";
      // A missing HTTP session is always created here, unlike in WriterServlet.
      HttpSession ses = req.getSession(true);
      sav.z.Session ss = (sav.z.Session) ses.getAttribute(ssname);
      if (ss == null) {
        ss = new sav.z.Session(SC.rootPath);
        sav.z.Commutator comm = new sav.z.Commutator();
        ss.setCommutator(comm);
        ses.setAttribute(ssname, ss);
        }
      // The Tabler is kept per HTTP session, so its state carries over from one request to the
      // next.
      final String className = "telbelor.Tabler";
      Tabler action = (Tabler) ses.getAttribute(className);
      if (action == null) {
        action = new Tabler();
        ses.setAttribute(className, action);
        }
      action.execute(req, res);
      }

}
