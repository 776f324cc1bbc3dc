/*
 * Dispatches each HTTP request to a Subscript action stored in the caller's HTTP session. GET
 * requests without a "p" parameter go straight to act with the "g" value. Requests carrying "p"
 * reach doPost, and from there act. act lazily creates and caches a Session, an Account and a
 * Subscript under fixed session keys, then hands the request and response to the Subscript.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.SC;

import sav.z.Commutator;
import sav.z.Session;

/**
  * Servlet entries.
  */
public class SubscriptServlet extends HttpServlet
  {
  public void init()
    throws ServletException
    {
    }

  public void doGet(HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException
    {
    String post = req.getParameter("p");
    String method = req.getMethod();

    if(post == null)
      {
      String get = req.getParameter("g");
      act(get, req, res);
      return;
      }

    // A request with "p" whose method does not match SC.postas gets no handling here.
    if(SC.postas.equals(method.toLowerCase()))
      doPost(req, res);
    }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException
    {
    String post = req.getParameter("p");
    act(post, req, res);
    }

  public void act(String name, HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
    // Passing true creates a session when none exists, so ses is never null below.
    HttpSession ses = req.getSession(true);
    Session ss = (Session)ses.getAttribute("telbelor.session");
    if(ss == null)
      {
      ss = new Session(SC.rootPath);
      Commutator comm = new Commutator();
      ss.setCommutator(comm);
      ses.setAttribute("telbelor.session", ss);
      }

    Account ac = (Account)ses.getAttribute("telbelor.Account");
    if(ac == null)
      {
      // The Account records the remote address of the first request in this session only.
      ac = new Account(req.getRemoteAddr());
      ses.setAttribute("telbelor.Account", ac);
      }

    Subscript action = (Subscript)ses.getAttribute("telbelor.Subscript");
    if(action == null)
      {
      action = new Subscript();
      ses.setAttribute("telbelor.Subscript", action);
      }

    // Every request in the same session reuses this one Subscript instance.
    action.execute(req, res);
    }
  }
