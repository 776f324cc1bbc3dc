/*
 * Loads SC's static configuration when the servlet initializes. Each GET runs that loading again
 * and answers with a page saying OK, so changed context parameters take effect without a restart.
 */
package net.telbelor.wdata;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Static configuration servlet. */
public class SCServlet extends HttpServlet {

    public void init() throws ServletException {
      ServletContext context = getServletContext();
      SC.init(context);
      }

    /** Обработчик метода get. */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res)
              throws ServletException, IOException {
      // Running init again re-reads every parameter; entries already in SC.dbfs stay and are
      // overwritten, not cleared.
      init();
      PrintWriter pw = res.getWriter();
      HPage hp = new HPage(pw);
      hp.open("Cancel");
      pw.println("OK");
      hp.close();
      }

}
