/*
 * Handles data-management requests: GET and POST resolve a request name and reach act, which
 * lazily creates three per-session objects (a Session with its Commutator, an Account and a
 * Manage) and lets Manage process the request. Startup may set the security level from "seclevel"
 * and, at debug level 2 or higher, logs paths and user properties.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;

import sav.z.Commutator;
import sav.z.Session;

/**  Сервлет, отвечающий на запросы, связанные с настройкой данных.
 *@see Manage
 */
public class ManageServlet extends HttpServlet {
    
    public void init() throws ServletException {
        String s = getInitParameter("seclevel");
        if (s != null) Manage.setSecurityLevel(s);
        if (SC.debug >= 2) { // выводит информацию об окружении
                      SC.debug(" rootPath='"+SC.rootPath+"' charset='"+HPage.charset+"'");
                      // System property reads can throw a SecurityException; any failure is
                      // ignored so init still completes.
                      try {
                          String dir = System.getProperty("user.dir");
                          String home = System.getProperty("user.home");
                          String name = System.getProperty("user.name");
                          SC.debug("datadir='" + dir+"' home='" + home+ "' name='" + name+"'");
                      } catch (Exception exc) {}
 
        }
    }
    
    public void doGet(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
        String post = req.getParameter("p");
        String method = req.getMethod();
        // Without "p" the request is acted on under "g"; with "p" it goes to doPost only if the
        // lower-cased HTTP method equals SC.postas, otherwise no response is produced here.
        if ( post == null ) {
            String get = req.getParameter("g");
            act(get, req, res);
        } else {
        if ( SC.postas.equals(method.toLowerCase()) ) doPost(req, res);
        }
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
        String post = req.getParameter("p");
        act(post, req, res);
    }
    
//   Обрабатывает запрос.
    public void act(String name, HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException {
        // Creating the session when missing guarantees the attribute lookups below work.
        HttpSession ses = req.getSession(true);
        Session ss = (Session)ses.getAttribute("telbelor.session");
        if (ss==null) {
            ss = new Session(SC.rootPath);
            Commutator comm = new Commutator(); 
            ss.setCommutator(comm);
            ses.setAttribute("telbelor.session",ss);
        }
        Account ac =  (Account)ses.getAttribute("telbelor.Account");
        if ( ac == null ) {
          // The Account keeps the client address from the session's first request.
          ac = new Account(req.getRemoteAddr());
          ses.setAttribute("telbelor.Account", ac);
        }
        // The same Manage instance serves every later request in this session, so its state
        // persists between requests.
        Manage action = (Manage) ses.getAttribute("telbelor.Manage");
        if ( action == null ) {
            action = new Manage();
            ses.setAttribute("telbelor.Manage", action);
        }
        action.execute(req, res);
    }

    
}
