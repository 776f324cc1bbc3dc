/*
 * Servlet that calls RUpay.init when the container initializes it, and for each POST creates a new
 * RUpay and passes the request and response to its execute.
 */
package net.telbelor.pa;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for RUpay payment requests.
 */

public class RUpayServlet extends HttpServlet 
{
public RUpayServlet() {}

public void init() throws ServletException
{ RUpay.init();
}

public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
{ new RUpay().execute(req, res);
}
}
