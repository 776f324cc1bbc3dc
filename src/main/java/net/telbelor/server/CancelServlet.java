/*
 * Reads the marker file name and the period from init parameters, then creates the Cancel task, so
 * the file field picks up an overridden name. It also starts the daily schedule. Each GET is
 * passed to the task's HTTP control.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
  * Servlet that schedules and controls the cancelation task.
 */
public class CancelServlet extends HttpServlet implements SingleThreadModel {
  Cancel cancel;

  public CancelServlet() {
    super();
  }

  public void init() throws ServletException {
    String param = getInitParameter("cfile");
    if (param != null)
      Cancel.cfile = param;
    param = getInitParameter("period");
    if (param != null)
      Cancel.period = param;
    // Has to follow the cfile assignment, because Cancel builds its file path when it is
    // constructed.
    cancel = new Cancel();
    cancel.start();
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    cancel.execute(req,res);
  }
}
