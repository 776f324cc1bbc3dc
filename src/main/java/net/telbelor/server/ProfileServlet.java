/*
 * Routes GET and POST requests to a Profile object kept in the HTTP session, after making sure
 * that session holds a sav.z.Session with a Commutator attached, an Account built from the client
 * address, and the Profile itself. Requests that name a p parameter must arrive with an existing
 * session, while plain GETs may start one. These three session attributes are created once and
 * reused by later requests in the same session.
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

public class ProfileServlet extends HttpServlet {
    public ProfileServlet() {

    }

    @Override
    public void init() throws ServletException {
        // Without a seclevel init parameter, Profile keeps whatever security level it already has.
        String s = getInitParameter("seclevel");
        if (s != null) {
            Profile.setSecurityLevel(s);
        }
    }

    @Override public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String post = req.getParameter("p");
        String method = req.getMethod();
        if (post == null) {
            // here optional processing through g or no p parameter TBD
            act(null, req, res);
        } else {
            // A GET carrying p is handed to doPost only when the lowercased method equals
            // SC.postas.
            if (SC.postas.equals(method.toLowerCase())) {
               doPost(req, res); // POST emulation
            }

        }
    }

    @Override public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String post = req.getParameter("p");
        act(post, req, res);
    }

    public void act(String name, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        HttpSession ses = null;
        // The p parameter marks a follow-up step, so an expired session gets a failure page rather
        // than a fresh, empty session.
        if (name != null) { // a named request needs the existing session
            ses = req.getSession(false);
            if (ses == null) {
                java.io.PrintWriter pw = res.getWriter();
                HPage.show(pw, "Failure", "Session is expired. Go back and refresh.");
                return;
            }
        } else {
            ses = req.getSession(true);
        }
        // Each missing attribute is created and stored separately, so a session that already has
        // some attributes keeps them.
        sav.z.Session ss = (sav.z.Session) ses.getAttribute("telbelor.session");
        if (ss == null) {
            ss = new sav.z.Session(SC.rootPath);
            sav.z.Commutator comm = new sav.z.Commutator();
            ss.setCommutator(comm);
            ses.setAttribute("telbelor.session", ss);
        }

        Account ac = (Account)ses.getAttribute("telbelor.Account");
        if (ac == null) {
            ac = new Account(req.getRemoteAddr());
            ses.setAttribute("telbelor.Account", ac);
        }

        Profile action = (Profile)ses.getAttribute("telbelor.Profile");
        if (action == null) {
            action = new Profile();
            ses.setAttribute("telbelor.Profile", action);
        }

        action.execute(req, res);
    }
}
