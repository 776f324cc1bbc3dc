/*
 * Accepts form posts only when the Referer header points into this server, port and context, and
 * otherwise logs the attempt and answers with a refusal. Accepted requests get a session holding
 * one Session, one Account and one Record, each created on first use and reused afterwards, and
 * the Record does the work. The seclevel init parameter sets Record's access level.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.SC;

import sav.z.Commutator;
import sav.z.Session;

/**
 * Servlet for receiving submitted form data
 * and passing it to Record.
 *
 */

public class RecordServlet extends HttpServlet {

	public RecordServlet() { }

	public void init() throws ServletException
	{
		String param = getInitParameter("seclevel");
		if(param != null) Record.setSecurityLevel(param);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
			// action is accepted only when the referer
			// is a page of this server, port and context
		String referer = req.getHeader("referer");
		String server = req.getServerName();
		String port = new StringBuffer().append(req.getServerPort()).toString();
		String context = req.getContextPath();
		if(referer != null) {
			int p = referer.indexOf("://");
			if(p < 0) p = 0; else p += 3;
			if(referer.startsWith(server, p) ) {
				p += server.length();
				if(referer.length() > p && referer.charAt(p) == ':') p += 1;
				else port = "";
				if(referer.startsWith(port, p)) {
					p += port.length();
					if(referer.startsWith(context + "/", p)) {
						act(req, res);
						return;
					}
				}
			}
		}
		String servlet = req.getServletPath();
		SC.info(new StringBuffer(
			"SUSPICIOUS ATTEMPT to get "
			).append(server).append(":").append(port).append(context).append(servlet
			).append(" from "
			).append(referer
			).append(" ("
			).append(req.getRemoteAddr()
			).append(")"
			).toString()
		);
		PrintWriter pw = res.getWriter();
		pw.println("Sorry, it looks like security violation. Ask administration about this event.");
	}

	public void act(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
			// valid. proceed request
		HttpSession ses = req.getSession(true);

		Session ss = (Session)ses.getAttribute("telbelor.session");
		if(ss == null) {
			ss = new Session(SC.rootPath);
			Commutator comm = new Commutator();
			ss.setCommutator(comm);
			ses.setAttribute("telbelor.session", ss);
		}

		Account ac = (Account)ses.getAttribute("telbelor.Account");
		if(ac == null) {
			ac = new Account(req.getRemoteAddr());
			ses.setAttribute("telbelor.Account", ac);
		}

		Record action = (Record)ses.getAttribute("telbelor.Record");
		if(action == null) {
			action = new Record();
			ses.setAttribute("telbelor.Record", action);
		}

		action.execute(req, res);
	}
}
