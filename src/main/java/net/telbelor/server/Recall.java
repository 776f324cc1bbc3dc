/*
 * Turns a form post into query scripts run against a database through the session's sav.z.Session,
 * then redirects to a forward URL with the found values as query parameters. The synchronized
 * execute first validates the form in getParameters, then checks the Account login at SECLEVEL,
 * then runs executeAccounted. That method opens the base, runs the script steps in execute(), and
 * in its finally block reports errors, closes the base and clears every per-request field. One
 * instance is kept per session, and its fields hold request state only for the length of one call.
 */
package net.telbelor.server;

import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;

import sav.z.User;

/**
 * Security warning: if form accepts entityName parameter
 * as $Table and takes entity value through other
 * parameters, user can extract value of element with any name
 * through entity id.
 */
public class Recall implements SecureAction {
    /**
     * SECLEVEL is static, so setting it from one servlet's init changes the level for every Recall
     * instance.
     */
    static int SECLEVEL = 9;

    HttpServletRequest req;
    HttpServletResponse res;
    PrintWriter pw;
    HPage hp;
    sav.z.Session ss;
    String database;
    String entityName;
    String entityValue;
    String forward;
    String[] paramNames;
    StringBuffer sbAttributes;
    String script;
         
    public int secLevel() {
        return SECLEVEL;
    }
    
    /**
     * A numeric value is used directly, and any other text is mapped to a level by User.access.
     */
    static void setSecurityLevel(String value) {
        if (value != null) {
            try {
                SECLEVEL = Integer.parseInt(value);
            } catch (NumberFormatException exc) {
                SECLEVEL = User.access(value);
            }
        }
    }
    
    /**
     * Writes an error page and returns false at the first bad or missing control parameter; on
     * success, it fills the entity, database, forward, parameter-name and attribute fields.
     */
    boolean getParameters(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
        PrintWriter pw = res.getWriter();
        entityName = req.getParameter("$Table");
        if (entityName == null) {
             HPage.show(pw,"Developer Error", "Missing $Table");
             return false;
        }
        // Names starting with $ are control parameters, and the attribute loop below skips them.
        if (entityName.startsWith("$")) {
            HPage.show(pw, "Developer Error", "$Table starts with special $ symbol, which is not possible");
            return false;
         }
        if (HPage.nameError(pw, entityName)) {
            return false;
        }
        
        // The value comes from the parameter named by $Table; for example, $Table=City with
        // City=Minsk gives the quoted form of Minsk, while numbers stay unquoted.
        entityValue = req.getParameter(entityName);
        if (entityValue != null && !sav.outfit.ZC.isNumber(entityValue)) {
            entityValue = sav.z.Name.toQuote(entityValue);
        }

        // A $Database key is looked up in SC.dbfs; without it, City gives SC.datadir + SC.dbdir +
        // "City.sdb".
        database = req.getParameter("$Database");
        if (database != null) {
            database = SC.datadir + SC.dbfs.get(database);
        } else {
            database = new StringBuffer(SC.datadir).append(SC.dbdir).append(entityName).append(".sdb").toString();
        }
        
        forward = req.getParameter("$Forward");
        if (forward == null) {
            HPage.show(pw, "Developer Error", "Missing $Forward");
            return false;
        }

        paramNames = req.getParameterValues("$Param");
        if (paramNames == null) {
            paramNames = new String[0];
        }
        for (int i = 0; i < paramNames.length; i++) {
            if (HPage.nameError(pw, paramNames[i])) {
                return false;
            }
        }
        // Every other non-empty value becomes a name:value filter; for example, color=red and
        // size=3 give " (color:<quoted red>,size:3)".
        Enumeration en = req.getParameterNames();
        int attrNum = 0;
        sbAttributes = new StringBuffer();
        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
             if (name.charAt(0) == '$') {
                continue;
            }
            if (name.equalsIgnoreCase("submit")) {
                continue;
            }
            if (entityName.equals(name)) {
                continue;
            }
            if (HPage.nameError(pw, name)) {
                return false;
            }
            String[] value = req.getParameterValues(name);
            if (value.length == 0) {
                continue;
            }
            for (int i = 0; i < value.length; i++) {
                if (value[i] == null || value[i].length() == 0) {
                    continue;
                }
                if (!sav.outfit.ZC.isNumber(value[i])) {
                    value[i] = sav.z.Name.toQuote(value[i]);
                }
                attrNum++;
                // attrNum counts only the pairs actually appended, so the opening bracket goes
                // before the first one.
                if (attrNum == 1) {
                    sbAttributes.append(" (");
                } else {
                    sbAttributes.append(",");
                }
                sbAttributes.append(name).append(":").append(value[i]);
            }
        }
        // With no pairs, sbAttributes stays empty, which execute() tests to choose the default
        // entity value.
        if (attrNum > 0) {
            sbAttributes.append(")");
        }
        return true;
    }
    
    public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
        if (!getParameters(req, res)) {
            return;
        }

        HttpSession ses = req.getSession(false);
        Account ac = (Account)ses.getAttribute("telbelor.Account");
        // login may write its own response, and a false result ends the request with nothing run.
        if (!ac.login(SECLEVEL, req, res)) {
            return;
        }
        executeAccounted(req, res); 
    }

    public void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
        this.req = req;
        this.res = res;
        pw = res.getWriter();
        hp = new HPage(pw);
        hp.setTitle("Recall Result");
        HttpSession ses = req.getSession(false);
        ss = (sav.z.Session) ses.getAttribute("telbelor.session");
        boolean berror = false;
        try {
            ss.exploreBase(database);
            execute();
        } catch (Exception e) {
            SC.error(req.getQueryString(), e);
            berror = true;
            if (SC.debug >= 1) {
                pw.println(e.toString() + "<br/>");
            }
        } finally {
            // The errors are read before closeBase and clearWarnings run.
            sav.z.Error[] errors = ss.errors();
            ss.closeBase();
            ss.clearWarnings();
            if (errors.length > 0) {
                SC.warn(HPage.message(script, errors, false));
                berror = true;
                if (SC.debug >= 1) {
                    pw.println(HPage.message(script, errors, true));
                }
            }
            hp.close();
            // SC.wmail runs once for an exception, session errors, or both.
            if (berror) {
                SC.wmail();
            }
            // The fields are cleared even after a failure, so the session-held object keeps no
            // request or writer between calls.
            clearParameters();
        }
    }

    void clearParameters() {
        req = null; res = null; pw = null; hp = null; ss = null;
        database = null; entityName = null; entityValue = null; forward = null; paramNames = null;
        sbAttributes = null; script = null;
    }

    /**
     * Looks up the requested parameter values for the entity and
     * redirects to the forward target with them as query parameters.
     */
    public void execute() throws java.io.IOException {
        // With no entity value, "#" is used when there are no attributes, giving the subject
        // "City:#"; otherwise "" is used, giving "City: (color:...)".
        if (entityValue == null) {
            if (sbAttributes.length() == 0) {
                entityValue = "#";
            } else {
                entityValue = "";
            }
        }
        StringBuffer params = new StringBuffer();
        boolean entity = false;
        for (int i = 0; i < paramNames.length; i++) {
            if (paramNames[i].equals(entityName)) {
                entity = true;
                script = new StringBuffer("= ").append(entityName).append("/").append(entityValue).append(sbAttributes).toString();
                // For example, this runs "= City/Minsk (size:3)" when City is among the $Param
                // names.
                ss.z(script);
                if (ss.hasErrors() || ss.curStatement() != null) {
                    error();
                    return;
                }
                String report = ss.report();
                // An empty report, or one starting with ";", counts as no match and ends with the
                // missing-data page instead of a redirect.
                if (report.length() == 0 || report.startsWith(";")) {
                    warnMissing();
                    return;
                }
                // The report lists values separated by a comma and ZC.NL; each value is unquoted,
                // query-encoded and appended as name=value.
                String[] paramValues = report.split("," + sav.outfit.ZC.NL);
                for (int j = 0; j < paramValues.length; j++) {
                    if (params.length() > 0) {  
                        params.append("&");
                    }
                    params.append(paramNames[i]).append("=").append(HPage.toQuery(sav.outfit.ZC.noQuotes(paramValues[j])));
                }
                // Only the first $Param entry equal to the entity name is queried, and the entity
                // flag records that the existence check is done.
                break;
            }
        }
        String subject = new StringBuffer(entityName).append(":").append(entityValue).append(sbAttributes).toString();
        if (!entity) {
            // Without that entity step, $first(subject) checks that a matching entity exists
            // before the per-parameter queries.
            script = new StringBuffer("= $first(").append(subject).append(")").toString();
            ss.z(script);
            if (ss.hasErrors() || ss.curStatement() != null) {
                error();
                return;
            }
            String report = ss.report();
            if (report.length() == 0 || report.startsWith(";")) {
                warnMissing();
                return;
            }
        }
        for (int i = 0; i < paramNames.length; i++) {
            if (paramNames[i].equals(entityName)) { // already checked at prev. step if there
                continue;
            }
            // For example, size with subject City:#, gives "= size/(City:#)"; unlike the earlier
            // checks, an empty report still adds a size= entry.
            script = new StringBuffer("= ").append(paramNames[i]).append("/(").append(subject).append(")").toString();
            ss.z(script);
            if (ss.hasErrors() || ss.curStatement() != null) {
                error();
                return;
            }
            String report = ss.report();
            String[] paramValues = report.split("," + sav.outfit.ZC.NL);
            for (int j = 0; j < paramValues.length; j++) {
                if (params.length() > 0) {
                    params.append("&");
                }
                params.append(paramNames[i]).append("=").append(HPage.toQuery(sav.outfit.ZC.noQuotes(paramValues[j])));
            }
        }
        forward(params);
    }

    void error() throws java.io.IOException {
        sav.z.Warning[] w = ss.warnings();
        // The session is closed before the page is written, since error() ends the request without
        // a redirect.
        ss.close();
        PrintWriter pw = hp.getWriter();
        hp.open();
        pw.println("ERROR:<BR />");
        pw.println("Query is not correct.<BR />");
        pw.println("STATEMENT:<BR />");
        pw.println(HPage.toHtml(script));
        pw.println("<BR />");
        pw.println("POSITION:<BR />");
        for (int i = 0; i < w.length; i++) {
            pw.println(w[i].position() + "<BR />");
        }
    }

    void warnMissing() throws java.io.IOException {
        ss.close();
        hp.open();
        hp.printMessage("Data are not recognized.");
        StringBuffer sb = new StringBuffer();
        sb.append("Please return back and enter new values");
        hp.printMessage(sb.toString());
    }

    void forward(StringBuffer params) throws java.io.IOException {
        ss.close();
        String context = req.getContextPath();
        // A relative target such as show.jsp with context /tb becomes /tb/show.jsp.
        if (!forward.startsWith("http://") && !forward.startsWith("/")) {
            forward = new StringBuffer(context).append("/").append(forward).toString();
        }
        // The URL is encoded before the parameters are added, so any session id goes on the path
        // ahead of "?".
        forward = res.encodeRedirectURL(forward);
        if (params.length() > 0) {
            forward = new StringBuffer(forward).append("?").append(params).toString();
        }
        res.sendRedirect(forward);
    }
}
