/*
 * Servlet that calls PayPal.init when the container initializes it, and for each POST creates a
 * new PayPal and passes the request and response to its execute.
 */
package net.telbelor.pa;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for PayPal payment notifications.
 */

public class PayPalServlet extends HttpServlet 
{
public PayPalServlet() {}

public void init() throws ServletException
{ PayPal.init();
}

public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
{ new PayPal().execute(req, res);
}
}
