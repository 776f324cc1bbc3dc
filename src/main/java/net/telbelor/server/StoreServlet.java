/*
 * Creates one Store at startup after applying the sdir and period init parameters, starts its
 * timer only when SC.regrole is 0, hands every GET to Store.execute, and cancels the timer when
 * the servlet is removed.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telbelor.wdata.SC;

/**
 * Servlet to start the Store class
 *
 */

public class StoreServlet extends HttpServlet implements SingleThreadModel {
	Store store;

	public void init() throws ServletException 
	{
		String s = getInitParameter("sdir");
		if(s != null) Store.sdir = s;
		s = getInitParameter("period");
		if(s != null) Store.period = s;
		store = new Store();
		if(SC.regrole == 0)
			store.start();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		store.execute(req, res);
	}

	public void destroy()
	{
		store.timer.cancel();
	}
}
