/*
 * Sends registration requests to a Register object kept in each HTTP session, after init copies
 * optional servlet init parameters into Register's static settings. GET and POST both end in act,
 * which calls that Register's execute, though a GET may instead be redirected to the registration
 * page.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.SC;

/**
 * This servlet has duty to initiate processing
 * while the customer registers.
 */

public class RegisterServlet extends HttpServlet {

	public RegisterServlet() {}

	/**
	 * Each setting changes only when its init parameter is present, so absent parameters keep
	 * Register's current static values.
	 */
	public void init() throws ServletException
	{
		String s = getInitParameter("sitedir");
		if(s != null) Register.sitedir = s;
		s = getInitParameter("role");
		if(s != null) Register.role = s;
		s = getInitParameter("regpage");
		if(s != null) Register.regpage = s;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String post = req.getParameter("p");
		String method = req.getMethod();
		// If "p" is present and the method does not match SC.postas, no response is written.
		if(post == null || SC.postas.equals(method.toLowerCase())) {
			String get = req.getParameter("g");
			if(SC.regrole == 0 && get == null) {
				// A context path "/shop" and regpage "/reg.html" give "/shop/reg.html".
				String regpage = new StringBuffer(req.getContextPath()).append(Register.regpage).toString();
				res.sendRedirect(res.encodeRedirectURL(regpage));
			} else
				act(get, req, res);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String post = req.getParameter("p");
		act(post, req, res);
	}

	public void act(String name, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		HttpSession ses = req.getSession(true);

		// Keeping the Register in the session carries its state across requests, and a new session
		// gets a fresh Register.
		Register action = (Register)ses.getAttribute("telbelor.Register");
		if(action == null) {
			action = new Register();
			ses.setAttribute("telbelor.Register", action);
		}
		action.execute(req, res);
	}
}
