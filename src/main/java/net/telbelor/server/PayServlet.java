/*
 * Servlet that passes its configuration to Pay.init, loading payment settings into static fields.
 */
package net.telbelor.server;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class PayServlet extends HttpServlet {

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    Pay.init(config);
  }
}
