/*
 * Accepts Recall form posts only when the Referer header points into this server, port and context
 * path; any other post is logged as suspicious and gets a plain refusal. Accepted posts make sure
 * the session holds a sav.z.Session, an Account and a Recall, then hand over to Recall.execute.
 * Only doPost is overridden, so GET requests get HttpServlet's default handling.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.SC;

public class RecallServlet extends HttpServlet {
    public RecallServlet() {

    }

    @Override
    public void init() throws ServletException {
        String param = getInitParameter("seclevel");
        if (param != null) {
            Recall.setSecurityLevel(param);
        }
    }


    @Override public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String referer = req.getHeader("referer");
        String server = req.getServerName();
        String port = new StringBuffer().append(req.getServerPort()).toString();
        String context = req.getContextPath();
        if (referer != null) {
            int p = referer.indexOf("://");
            if (p < 0) {
                // A referer without "://" is matched from its first character.
                p = 0;
            } else {
                p += 3;
            }
            if (referer.startsWith(server, p)) {
               p += server.length();
               if (referer.length() > p && referer.charAt(p) == ':') {
                  p++;
               } else {
                  // With no colon after the host, the port becomes empty, so its check always
                  // passes and only the context path is compared.
                  port = "";
               }
               if (referer.startsWith(port, p)) {
                  p += port.length();
                  if (referer.startsWith(context + "/", p)) {
                     act(req, res);
                     return;
                  }
               }
            }
        }
        String servlet = req.getServletPath();
        // The log records the target, the referer and the client address, and the client gets no
        // Recall processing.
        SC.info(
            new StringBuffer("SUSPICIOUS ATTEMPT to get ")
               .append(server)
               .append(":")
               .append(port)
               .append(context)
               .append(servlet)
               .append(" from ")
               .append(referer)
               .append(" (")
               .append(req.getRemoteAddr())
               .append(")")
               .toString()
        );
        java.io.PrintWriter pw = res.getWriter();
        pw.println("Sorry, it looks like security violation. Ask administration about this event.");
    }

    public void act(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // A session is always created here, so the getSession(false) calls in Recall.execute and
        // executeAccounted find one.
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

        Recall action = (Recall)ses.getAttribute("telbelor.Recall");
        if (action == null) {
            action = new Recall();
            ses.setAttribute("telbelor.Recall", action);
        }

        action.execute(req, res);
    }
}
