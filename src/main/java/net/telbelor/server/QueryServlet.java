/*
 * Routes query requests to a Query object kept per HTTP session, after preparing the same
 * sav.z.Session and Account attributes as the other servlets. Init parameters overwrite Query's
 * static limits and examples, so every session in the application shares these values. A GET
 * without p passes its g parameter as the name, and p with the matching method is passed through
 * doPost. A request that carries a step parameter s but finds no stored Query is refused as an
 * expired session.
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

public class QueryServlet extends HttpServlet {
    public QueryServlet() {

    }

    @Override
    public void init() throws ServletException {
        // Each parameter is optional, and a missing one leaves the current static value in Query
        // unchanged.
        String s = getInitParameter("seclevel");
        if (s != null) {
            Query.setSecurityLevel(s);
        }
        // The numeric settings go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of init, and the settings after it are not applied.
        s = getInitParameter("outlimit");
        if (s != null) {
            Query.outlimit = Integer.parseInt(s);
        }
        s = getInitParameter("objlimit");
        if (s != null) {
            Query.objlimit = Integer.parseInt(s);
        }
        s = getInitParameter("vallimit");
        if (s != null) {
            Query.vallimit = Integer.parseInt(s);
        }
        s = getInitParameter("valsymlimit");
        if (s != null) {
            Query.valsymlimit = Integer.parseInt(s);
        }
        s = getInitParameter("selectlimit");
        if (s != null) {
            Query.selectlimit = Integer.parseInt(s);
        }
        s = getInitParameter("objpage");
        if (s != null) {
            Query.objpage = Integer.parseInt(s);
        }
        s = getInitParameter("strpage");
        if (s != null) {
            Query.strpage = Integer.parseInt(s);
        }
        s = getInitParameter("objexample");
        if (s != null) {
            Query.objexample = s;
        }
        s = getInitParameter("valuexample");
        if (s != null) {
            Query.valuexample = s;
        }
        s = getInitParameter("searchsym");
        if (s != null) {
            Query.searchsym = Integer.parseInt(s);
        }
        s = getInitParameter("valuelevel");
        if (s != null) {
            Query.valuelevel = Integer.parseInt(s);
        }
        // This only logs the shared root path and page charset when the debug level is 2 or more.
        if (SC.debug >= 2) { // only for test and debug
            SC.debug(
            " rootPath='" + SC.rootPath + "'"
            + " charset='" + HPage.charset + "'"
            );

        }
    }

    @Override public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String post = req.getParameter("p");
        String method = req.getMethod();
        if (post == null) {
            // When g is absent too, act receives null as the name.
            String get = req.getParameter("g");
            // here optional processing through g or no p parameter TBD
            act(get, req, res);
        } else {
            if (SC.postas.equals(method.toLowerCase())) {
               doPost(req, res); // POST emulation
            }
        }
    }

    @Override public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String post = req.getParameter("p");
        act(post, req, res);
    }

    /**
     * Unlike the profile servlet, this always creates a session if needed, and expiry is detected
     * only through the s parameter.
     */
    public void act(String name, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        HttpSession ses = req.getSession(true);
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

        Query action = (Query)ses.getAttribute("telbelor.Query");
        String step = req.getParameter("s");
        // a step without a stored query means the session was lost
        if (action == null && step != null) {
            PrintWriter pw = res.getWriter();
            HPage.show(pw, "Failure", "Session is expired. Go back.");
            return;
        }

        // A request without s starts a new Query in a session that has none.
        if (action == null) {
            action = new Query();
            ses.setAttribute("telbelor.Query", action);
        }

        action.execute(req, res);
    }
}
