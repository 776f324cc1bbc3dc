/*
 * Handles a login request for the session's Account: with neither a user name nor a target it
 * shows the login form, otherwise it checks the credentials and sends the user on. The Account
 * must already be in the session, as the servlets store it there before calling execute.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;

/** Авторизация пользователя.
 */
class Login {
    
    static int SECLEVEL = 1; // уровень безопасности
    
    public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
        HttpSession ses = req.getSession(false);
        Account ac = (Account) ses.getAttribute("telbelor.Account");
        String user = req.getParameter("us");
        String sdo = req.getParameter("do");
        if (user == null && sdo == null) { ac.toLogin(req, res); return; }
        int uaccess = ac.dologin(req, res); // реальный уровень доступа тек.пользователя
        PrintWriter pw = res.getWriter();
        // dologin reports -2 for a wrong name and -1 for a wrong password; any other non-positive
        // result ends the request without writing a page.
        if (uaccess <= 0) {
            if ( uaccess == -2 ) {
                HPage.show(pw, "Login Error", "Your name is not correct." );
            } else if ( uaccess == -1 ) {
                HPage.show(pw, "Login Error", "Your password is not correct." );                
            }
            return;
        }
        String serCont = req.getContextPath();
        // A target other than "home" becomes a redirect to that path under the servlet, skipping
        // the level check below.
        if (sdo != null && !sdo.equals("home") ) {
            String href = serCont + SC.servletPath + "/" + sdo;
            href = res.encodeRedirectURL(href);
            res.sendRedirect(href); return;
        }
        int aaccess = SECLEVEL;
        // The required level is the one recorded with the page the user came from, unless there is
        // no such page or its URL contains "login"; then SECLEVEL applies.
        if (ac.source_url != null && ac.source_url.indexOf("login")<0) aaccess = ac.source_seclevel;
        if (uaccess < aaccess) {
            HPage.show(pw, "Error", "You do not have rights for this action.");
            return;
        }
        if (ac.source_url == null) Menu.menu(res, req);
        else {
            String href = res.encodeRedirectURL(ac.source_url);
            res.sendRedirect(href);
        }
    }

}
