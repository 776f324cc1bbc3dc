/*
 * Builds the user's menu page and guards it by a minimum access level. menu reads the User from
 * the session and prints a link for each action whose threshold the user's access meets, comparing
 * against the SECLEVEL of other actions and the fixed values 20, 30 and 40. execute first asks the
 * session's Account to log in at this class's SECLEVEL, while executeAccounted prints the menu
 * without that check. The level is static, so setSecurityLevel, called from servlet init, changes
 * it for every instance.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;

import sav.outfit.Code;
import sav.z.User;

/** Меню пользователя.
 */
class Menu implements SecureAction {
    
    static int SECLEVEL = 10; // уровень безопасности
    
    static void menu(HttpServletResponse res, HttpServletRequest req) throws IOException {
        menu(res, req, null);
    }
    
    static void menu(HttpServletResponse res, HttpServletRequest req, String message) throws IOException {
        PrintWriter pw = res.getWriter();
        HPage hp = new HPage(pw);
        HttpSession ses = req.getSession(false);
        // A User under "telbelor.user" must already be present; the session is not created here.
        User u = (User) ses.getAttribute("telbelor.user");
        hp.open("Telbelor Tools");
        String serCont = req.getContextPath();
        // Appended as the h parameter to every link except Profile, Subscr and Web Site.
        String homeUrl = "menu"; // url домашней страницы после авторизации
        if (u.access()>=Query.SECLEVEL ) {
            hp.printLink(res.encodeURL(serCont + SC.servletPath+"/query?h="+homeUrl), "Query");
            hp.println("<br/>");
        }
        if (u.access() >= Manage.SECLEVEL) {
            hp.printLink(res.encodeURL(serCont + SC.servletPath+"/manage?h="+homeUrl), "Manage");
            hp.println("<br/>");
            }
        if (u.access()>=Profile.SECLEVEL && ! "guest".equals(u.name()) ) {
            hp.printLink(res.encodeURL(serCont + SC.servletPath+"/profile"), "Profile");
            hp.println("<br/>");
        }
        // Subscr appears only at access exactly 30, and only when SC.regrole is 0 and
        // Pay.can_prolong is set.
        if (u.access() == 30 && SC.regrole == 0 && Pay.can_prolong ) {
            hp.printLink(res.encodeURL(serCont + SC.servletPath+"/subscript"), "Subscr");
            hp.println("<br/>");
        }
        if ( u.access() >= Admin.SECLEVEL ) {
            hp.printLink(res.encodeURL(serCont + SC.servletPath+"/adminu?h="+homeUrl), "Users");
            hp.println("<br/>");
            if ( SC.regrole == 0 ) {
                hp.printLink(res.encodeURL(serCont + SC.servletPath+"/adminb?h="+homeUrl), "Bills");
                hp.println("<br/>");
            }
        }
        // Access from 20 to 30 gets the PUBLIC block; at exactly 30 it also links to serCont + "/"
        // + Register.sitedir + "/" + the converted user name + "/", a path not passed through
        // encodeURL.
        if ( u.access() >= 20 && u.access() <= 30 ) {
            hp.println("<p>PUBLIC:");
            if (u.access() == 30) {
                hp.println("<br/>");
                String userdir = Code.rus2eng(u.name());
                String dir = "/" + Register.sitedir +"/"+userdir+"/";
            hp.printLink(serCont + dir, "Web Site");
            }
            hp.println("<br/>");
            hp.printLink(res.encodeURL(serCont + SC.servletPath+"/query?un=guest&h="+homeUrl), "Data Site");
            hp.println("</p>");
        }
        // Both tree links need access 40 or more, so a user who reaches only Table.SECLEVEL sees
        // the TREE heading with no links under it.
        if (u.access() >= 40 || u.access() >= Table.SECLEVEL) {
            hp.println("<p>TREE:<br/>");
            if (u.access()>=40 ) {
                hp.printLink(res.encodeURL(serCont + SC.servletPath+"/manage?m=catalogue_tree&h="+homeUrl), "Catalogue");
                hp.println("<br/>");
            }
            if (u.access()>=40 ) {
                hp.printLink(res.encodeURL(serCont + SC.servletPath+"/manage?m=files_tree&h="+homeUrl), "Files");
                hp.println("<br/>");
            }
            hp.println("</p>");
        }
        if ( u.access() >= Manage.SECLEVEL ) {
            // This link is relative to the current path, unlike the others, which are built from
            // the context path.
            hp.printLink(res.encodeURL("query?t="+SC.help_theme+"&h="+homeUrl), "Help");
            hp.println("<br/>");
        }
        if (message != null) {
            hp.println("<small>"+message+"</small><br/>");
        }
        hp.close();        
    }
    
    public Menu() {}

    public int secLevel() { return SECLEVEL; }
    
    static void setSecurityLevel(String value){
        if (value != null) {
            try {
                // A number such as "15" is used directly; any other text is handed to User.access
                // to turn a level name into a number.
                SECLEVEL = Integer.parseInt(value);
            } catch (NumberFormatException exc) {
                SECLEVEL = User.access(value);
            }
        }
    }
    
    public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
        HttpSession ses = req.getSession(false);
        Account ac = (Account) ses.getAttribute("telbelor.Account");
        // When login fails, execute stops without printing the menu.
        if ( ! ac.login(SECLEVEL,req, res) ) return;
        menu(res,req, null);
    }
    
    public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws IOException {
        menu(res,req, null);
    }
    
}
