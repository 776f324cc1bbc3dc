package net.telbelor.wdata;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sav.z.Commutator;
import sav.z.Session;

public class EditorServlet extends HttpServlet {
    public void init() throws ServletException {
        String s = getInitParameter("seclevel");
        if (s != null) 
            Editor.setSecurityLevel(s);
        s = getInitParameter("defaultdb");
        if (s != null) 
            Editor.defaultdb = s;
    }

    /** Handles the HTTP <code>GET</code> method.
     * @param req servlet request
     * @param res servlet response
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        String post = req.getParameter("p");
        String method = req.getMethod();
        if (post == null) { // post is absent, get is by default
            String get = req.getParameter("g");
            act(get, req,res);
        }
        else if (SC.postas.equals(method.toLowerCase()))
            doPost(req,res);
    }
    
    /** Handles the HTTP <code>POST</code> method.
     * @param req servlet request
     * @param res servlet response
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        String post = req.getParameter("p");
        act(post, req,res);
    }

    /** Executes really a command and uses Zsystem to do it.
     * @param name get or post command
     * @param req servlet request
     * @param res servlet response
     */
    public void act(String name,
                    HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
        String step = req.getParameter("s");
        
        HttpSession ses = req.getSession(false);
        if (ses==null) {
            if (step != null) {
                PrintWriter pw = res.getWriter();
                HPage.show(pw, "Error", "Session is expired.");
                return;
            }
            ses = req.getSession(true);
        }
        // ses != null here 
        Session ss = (Session) ses.getAttribute("telbelor.session");
        if (ss==null) {
            ss = new Session(SC.rootPath);
            Commutator comm = new Commutator();
            ss.setCommutator(comm);
            ses.setAttribute("telbelor.session", ss);
        }
        Editor action = (Editor) ses.getAttribute("telbelor.Editor");
        if (action==null && step!=null) {
            PrintWriter pw = res.getWriter();
            HPage.show(pw, "Error", "Session is renewed.");
            return;
        }
        if (action==null) {
            action = new Editor();
            action.sample = true;
            ses.setAttribute("telbelor.Editor", action);
        }
        action.execute(req,res); 
    }




}
