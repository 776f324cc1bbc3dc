/*
 * Runs a step-by-step query browser over a catalogue of themes and the database tables they point
 * to, writing every page as HTML through HPage. Each request is parsed into fields by
 * getParameters, passes the login check in execute, and is then dispatched by executeAccounted on
 * the "g" (link) or "p" (form) parameter to one rendering method. Those methods build script text,
 * run it with Session.z, and read results either from named variables or from the ReportString
 * attached as report printer. Each narrowing of the object set advances a step number and keeps
 * its result in session variables $ts<step> and $fs<step>. step() and stepHome() close these
 * variables when the user moves back or restarts.
 */
package net.telbelor.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.ReportString;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;

import sav.outfit.Fielder;
import sav.outfit.ZC;
import sav.z.Session;
import sav.z.User;
import sav.z.Variable;

/**
 * Fields keep their values from one request to the next, so step0, stepHome, vfp and serPath carry
 * navigation history between pages; the synchronized entry points run one request at a time on an
 * instance.
 */
class Query implements SecureAction {
	/** Security level*/
    static int SECLEVEL = 10;
    /** Limit of reply size*/
    static int outlimit = 100000;
    /** The number of objects above which the resolving form is shown instead of the list*/
    static int objlimit = 8;
    /** The default number of objects displayed on the page*/
    static int objpage = 8;
    /**
     * The limit of objects on which string values are loading
     */
    static int strpage = 20;
    /**
     * Minimum length of each word typed into the search and value fields; one shorter word rejects
     * the whole request.
     */
    static int searchsym = 3;
    /**
     * Value count above which attribute() shows the resolving form of toResolveAttributes instead
     * of the value list.
     */
    static int vallimit = 20;
    /**
     * Symbol count above which toValues() offers query symbols in place of designations, and its
     * form posts p=fs so the choice goes to symbols().
     */
    static int valsymlimit = 100;
    /**
     * The Select button of the resolving form is offered only while the value count is below this
     * limit.
     */
    static int selectlimit = 5000;
    /**
     * Sample input printed beside the object search field; valuexample plays the same part for the
     * value field.
     */
    static String objexample = "mov theat, cin";
    static String valuexample = "sou CA, north";
    /** The limit level on attributes and its values*/
    static int valuelevel = 0;
    /** The length of the theme prefix in the catalogue*/
    static int tbegin = "Theme:".length();
	/**
	 * Reassigned on every request from the HttpSession attribute telbelor.session.
	 */
	Session ss;
    HttpServletRequest req;
    HttpServletResponse res;
    PrintWriter pw;
    String serPath;
    HPage hp;
    /**
     * Step of the previous request, which is the highest step whose $ts and $fs variables may
     * still be open.
     */
    int step0;
    /**
     * Current step taken from parameter "s"; 0 or absent means stepHome.
     */
    int step;
    /**
     * Link action ("t", "h", "f", "no") and form action ("fv", "fs", "rt", "rf"), read by
     * executeAccounted to pick a method.
     */
    String get;
    String post;
    String dbase;
    String theme;
    /**
     * Parent attribute path (parameter "fd"), selected attribute (parameter "f") and their
     * colon-joined combination used in scripts.
     */
    String attrDef;
    String attribute;
    String[] values;
    String resolveThemes;
    String resolveAttributes;
    String attrPath;
    String bodyAttrs;
    String styleFont;
    String style;   
    String curObject;
    String nextObject;
    String outdbase;
    /**
     * Collects output of the $p and $pth scripts; each take() returns the text gathered since the
     * last one.
     */
    ReportString rs;
    /**
     * Names of the object-set and value-set variables of the current step, set by step().
     */
    String ts;
    String fs;
    /**
     * Attribute path last used at each step, indexed by step number; step() loads the entry of the
     * current step into fp.
     */
    Vector vfp = new Vector();
    /**
     * Attribute path recorded for the current step, or null when vfp has no entry for it.
     */
    String fp;
    User u;
    String home;
    String homeUrl;
    /**
     * First step after the latest return home; steps below it belong to pages that are no longer
     * valid.
     */
    int stepHome;
    /**
     * Set when the response was redirected, so the finally block of executeAccounted writes
     * nothing more; reset there.
     */
    boolean close;
    /**
     * Error text set by getParameters and shown by executeAccounted before any other work.
     */
    String message;
    /**
     * Display name of the current theme, the part after its last colon.
     */
    String sobject;
    String title;
    /**
     * Name used in access checks; "guest" when chosen through parameter "un", otherwise the
     * logged-in user's name.
     */
    String uname;

    /**
     * The empty entry at index 0 lets step() read vfp.get(0) without an exception.
     */
    Query() throws IOException {	
        vfp.add("");
    }

    public int secLevel() {
        return SECLEVEL;
    }

    /**
     * A numeric value is used as the level itself; any other text is turned into a level by
     * User.access; null leaves the level unchanged.
     */
    static void setSecurityLevel(String value) {
        if(value != null) {
            try {
                SECLEVEL = Integer.parseInt(value);
            }
            catch(NumberFormatException exc) {
                SECLEVEL = User.access(value);
            }
        }
    }

    /**
     * Copies the request parameters into fields and aligns the step variables; later methods read
     * only these fields. The early return on an outdated step leaves the theme, database and
     * attribute fields holding the previous request's values, but message makes executeAccounted
     * show only the error. For example, with stepHome 3 a link carrying s=2 is rejected, while s=0
     * is read as step 3.
     */
    void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {
        pw = res.getWriter();
        hp = new HPage(pw);
        // The servlet URL and home link are built once per instance and reused for every later
        // page.
        if(serPath == null) {
            serPath = new StringBuffer(req.getContextPath()).
                append(req.getServletPath()).toString();
            serPath = res.encodeURL(serPath);
            homeUrl = new StringBuffer(serPath).append("?g=h").toString();
        }
        message = null;
        get = req.getParameter("g");
        // Returning home must run before the step is read, so the comparison below already uses
        // the new stepHome.
        if("h".equals(get)) {
            HttpSession ses = req.getSession(false);
            ss = (Session)ses.getAttribute("telbelor.session");
            stepHome();
        }
        post = req.getParameter("p");
        String s = req.getParameter("s");
        step = 0;
        if(s  != null) {
            // A non-numeric "s" throws NumberFormatException, which leaves getParameters and
            // execute before the try block of executeAccounted.
            step = Integer.parseInt(s);
        }
        if(step == 0) step = stepHome;
        if(step < stepHome) {
            message = "Inconsequent act. Go back home.";
            return;
        }
        // Closes variables of later steps when the user went back, and sets ts, fs and fp for this
        // step.
        step();
        dbase = req.getParameter("db");
        String t = req.getParameter("t");
        sobject = "";
        if(t == null) {
            theme = "Theme";
        }
        else {
            theme = t;
            // For example, t=Theme:Movies:Cinemas gives sobject "Cinemas"; a name without a colon
            // other than "Theme" is used whole, and no t at all gives theme "Theme" with an empty
            // sobject.
            int p = theme.lastIndexOf(':');
            if(p >= 0) sobject = theme.substring(p + 1);
            else if(!"Theme".equals(theme)) sobject = theme;
        }
        attrDef = req.getParameter("fd");
        attribute = req.getParameter("f");
        // For example, fd=Address and f=City give attrPath "Address:City"; with only one of them
        // present, that one is the path.
        if(attrDef == null) attrPath = attribute;
        else if(attribute == null) attrPath = attrDef;
        else attrPath = new StringBuffer(attrDef).append(":").
            append(attribute).toString();
        values = req.getParameterValues("fv");
        resolveThemes = req.getParameter("rt");
        resolveAttributes = req.getParameter("rf");
        styleFont = req.getParameter("sf");
        // A non-empty size becomes a CSS font-size rule, an empty one removes the style, and an
        // absent parameter leaves the new HPage without a setStyle call.
        if(styleFont != null) {
            if(styleFont.length() > 0) {
                style = new StringBuffer("* {font-size: ").
                    append(HPage.toHtml(styleFont)).append("}").toString();
            }
            else style = null;
            hp.setStyle(style);
        }
        curObject = req.getParameter("co");
        outdbase = req.getParameter("odb");
        s = req.getParameter("h");
        // A new home URL also clears uname, so executeAccounted takes the logged-in user's name
        // again.
        if(s != null) home = HPage.local(s);
        if(s != null) uname = null;
        // The guest name can be chosen only on a request without a theme, that is on the
        // catalogue's first page.
        if(t == null) {
            s = req.getParameter("un");
            if("guest".equals(s)) {
                uname = s;
            }
        }
    }
	
    /**
     * Reads the Account from the session and, while SECLEVEL is positive, calls admit for a
     * missing user or one with no access and then login with the required level. When login
     * returns false nothing is rendered here.
     */
    public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
        getParameters(req, res);
        HttpSession ses = req.getSession(false);
        Account ac = (Account)ses.getAttribute("telbelor.Account");
        if(SECLEVEL > 0) {
            u = (User)ses.getAttribute("telbelor.user");
            if(u == null || u.access() <= 0) ac.admit(req, this);
            if(!ac.login(SECLEVEL, req, res)) return;
        }
        executeAccounted(req, res);
    }

    /**
     * Re-binds the writer, user and Session for this request and dispatches: without "p", g absent
     * or "t" lists themes, "h" redirects home or lists themes, "f" shows an attribute and "no"
     * shows the next page of objects; with "p", fv, fs, rt and rf go to values, symbols,
     * resolveThemes and resolveAttributes. Other keys render only the page footer.
     */
    public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws IOException {
        this.req = req;
        this.res = res;
        pw = res.getWriter();
        hp.setWriter(pw);
        HttpSession ses = req.getSession(false);
        u = (User)ses.getAttribute("telbelor.user");
        // uname keeps "guest" when getParameters set it; otherwise the logged-in user's name is
        // used.
        if(uname == null) uname = u.name();
        ss = (Session)ses.getAttribute("telbelor.session");
        try {
            if(message != null) {
                hp.show("Error", message);
                return;
            }
            // The theme, attribute path and database names are checked before any script is built
            // from them; a failed check returns at once.
            if(HPage.nameError(pw, theme) || HPage.nameError(pw, attrPath) || HPage.pathError(pw, dbase)) return;
            // A fresh report printer per request keeps text from earlier requests out of
            // rs.take().
            rs = new ReportString(outlimit);
            ss.setReportPrinter(rs);
            if(post == null) {
                if(get == null || get.equals("t")) theme();
                else if(get.equals("h")) {
                    if(home != null) {
                        res.sendRedirect(res.encodeRedirectURL(home));
                        close = true;
                    }
                    else theme();
                }
                else if(get.equals("f")) attribute();
                else if(get.equals("no")) toNextObjects();
            }
            else if(post.equals("fv")) values();
            else if(post.equals("fs")) symbols();
            else if(post.equals("rt")) resolveThemes();
            else if(post.equals("rf")) resolveAttributes();
        }
        catch(Exception e) {
            // Any failure is logged with the query string and mailed, and is shown on the page
            // only when SC.debug is 1 or more.
            SC.error(req.getQueryString(), e);
            SC.wmail();
            if(SC.debug >= 1) hp.println(e.toString() + "<br/>");
            return;
        }
        finally {
            // The base is closed on every path, including after a redirect.
            ss.closeBase();
            if(close) {
                close = false;
                return;
            }
			
            // A switched-off commutator means a long retrieval was stopped, so the page warns that
            // the list may be incomplete.
            if(ss.getCommutator().isOff()) hp.println("Process was interrupted and retrieval is not complete possibly.<br/>");
            // Errors are read before the warnings and report printer are cleared, and are reported
            // like exceptions: logged, mailed and shown only in debug mode.
            sav.z.Error[] errors = ss.errors();
            ss.clearWarnings();
            ss.clearReportPrinter();
            if(errors.length > 0) {
                SC.warn(HPage.message(req.getQueryString(), errors, false));
                SC.wmail();
                if(hp.isOpened() && SC.debug >= 1) pw.println(HPage.message(req.getQueryString(), errors, true));
            }
            // Every page that was not a redirect ends with a Home link that leads back to stepHome
            // through g=h.
            if(homeUrl != null) {
                hp.println(new StringBuffer("<p><a href='").
                    append(homeUrl).append("' accesskey='1' method='").
                    append(SC.postas).append("'><small>Home</small></a></p>").toString());
            }
            hp.close();
        }
    }
	
    /**
     * Lists the entries of the current catalogue theme, or acts on a leaf theme according to its
     * Type and Value. Users with access below 40 see only entries whose Access matches their name,
     * plus "member" for anyone not a guest. Other users get the full listing through $p. A listing
     * prints each entry as a link back to this method, except entries of type ITEM, which are
     * plain text.
     */
    void theme() throws IOException {
        // Every listing starts from the catalogue base; database themes switch to their own base
        // further down.
        ss.exploreBase(SC.catalogue);
        Vector items = null;
        String script;
        if(u != null && u.access() < 40) {
            if(theme.equals("Theme")) {
                String script1;
                if(uname.equals("guest")) {
                    script1 = new StringBuffer("$x = %Theme:(Access:['").
                        append(uname).append("']:)").toString();
                }
                else {
                    script1 = new StringBuffer("$x = %Theme:(Access:['").
                        append(uname).append("','member']:)").toString();
                }
                ss.z(script1);
                Variable x = ss.var("$x");
                Variable x1 = ss.var("$x1");
                // The filtered set is taken through $x1; $x is cleared and $x1 closed so neither
                // outlives this request.
                x.generalizeTo(x1);
                items = x1.values();
                x.clear();
                ss.closeVar("$x1");
                // With exactly one visible top-level theme, its first character is dropped and its
                // content is listed at once instead of a one-item menu.
                if(items.size() == 1) {
                    theme = (String)items.get(0); 
                    theme = theme.substring(1);
                    script1 = new StringBuffer("$p(%").
                        append(theme).append(":*)").toString();
                    ss.z(script1);
                    String report = rs.take();
                    items = ZC.vector(report, '\n');
                }
            }
            else {
                // Inside the catalogue, the theme itself must carry Access for the user's name, or
                // for "member" when the user is not a guest; otherwise only an error page is
                // shown.
                String saccess = ss.base().attrValue(
                    new StringBuffer("%").append(theme).toString(),
                    new StringBuffer("Access:'").append(uname).append("'").toString());
                if(saccess == null && !uname.equals("guest")) {
                    saccess = ss.base().attrValue(
                        new StringBuffer("%").append(theme).toString(), "Access:'member'");
                }
                if(saccess == null) {
                    HPage.show(pw, "Error",
                        new StringBuffer("Non-authorized access to the '").
                        append(tview(theme)).append("'.").toString());
                    return;
                }
                String script1;
                if(uname.equals("guest")) {
                    script1 = new StringBuffer("$x = %").append(theme).
                        append(":(Access:['").append(uname).append("']:)").toString();
                }
                else {
                    script1 = new StringBuffer("$x = %").append(theme).
                        append(":(Access:['").append(uname).
                        append("','member']:)").toString();
                }
                ss.z(script1);
                Variable x = ss.var("$x");
                Variable x1 = ss.var("$x1");
                x.generalizeTo(x1);
                items = x1.values();
                x.clear();
                ss.closeVar("$x1");
            }
        }
        else {
            script =  new StringBuffer("$p(%").append(theme).append(":*)").toString();
            ss.z(script);
            String report = rs.take();
            items = ZC.vector(report, '\n');
        }
        // An empty listing ends here only for an interrupted retrieval or the top level; any other
        // theme falls through to the leaf handling below.
        if(items.isEmpty()) {
            if(ss.getCommutator().isOff()) return;
            if(theme.equals("Theme")) {
                if(u.access() >= 40) {
                    hp.show("Failure", "The catalogue is empty.");
                }
                else hp.show("Failure", "The catalogue is empty or not accessible.");
                return;
            }
        }
        int size = items.size();
        if(size > 0) {
            if(sobject.length() == 0) hp.open("Query");
            else {
                hp.open("List");
                hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
            }
            // The base link ends in "?" or "&" so that t= can be appended for each entry.
            String href = serPath;
            if(styleFont != null) {
                href = new StringBuffer(href).append("?sf=").append(styleFont).append("&").toString();
            }
            else {
                href = new StringBuffer(href).append("?").toString();
            }
            for(int i = 0; i < size; i++) {
                String item = (String)items.get(i);
                // td is everything after the first character up to and including the last colon
                // and becomes the t parameter of the link; t is the rest and becomes the link
                // text.
                int p = item.lastIndexOf(':');
                String td = item.substring(1, p + 1);
                String t = item.substring(p + 1);
                String type = ss.base().attrValue(item, "%Type");
                if(FV.typeCode(type) == FV.ITEM) {
                    pw.println(HPage.toHtml(t) + "<br/>");
                }
                else {
                    String ahref = HPage.link(
                        new StringBuffer(href).append("t=").append(HPage.toQuery(td)).toString(), t);
                    pw.println(ahref + "<br/>");
                }
            }
            return;
        }
        // A leaf theme is handled only when both Type and Value are present; the first and last
        // characters of the value, its quotes, are removed.
        String type = ss.base().attrValue(new StringBuffer("%").append(theme).toString(), "%Type");
        String value = ss.base().attrValue(new StringBuffer("%").append(theme).toString(), "Value");
        if(type != null && value != null) {
            value = value.substring(1, value.length() - 1);
            if(type.equals("Reply")) {
                hp.show("Reply", value);
                hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
                return;
            }
            // URL, HTML and Anyfile leaves redirect instead of printing, so close is set to skip
            // the page footer.
            if(type.equals("URL")) {
                String href = res.encodeRedirectURL(value);
                res.sendRedirect(href);
                close = true;
                return;
            }
            // The text file under the data directory is read in HPage.fcharset in 1024-character
            // chunks, each escaped before it is written inside one paragraph.
            if(type.equals("Text")) {
                hp.setOpened(true);
                hp.open("Text");
                hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
                File f = new File(new StringBuffer(SC.rootPath).
                    append(SC.datadir).append(value).toString());
                InputStreamReader fr = new InputStreamReader(new FileInputStream(f), HPage.fcharset);
                char[] cs = new char[1024];
                pw.println("<p>");
                for(int num; (num = fr.read(cs)) > 0;) {
                    pw.print(HPage.toHtml(cs, num, true));
                }
                pw.println();
                pw.println("</p>");
                fr.close();
                return;
            }
            if(type.equals("HTML")) {
                String href;
                // Backslashes in the stored path are turned into slashes so the value forms a URL
                // below the context path.
                String path = value.replace('\\', '/');
                href = new StringBuffer(req.getContextPath()).
                    append("/").append(SC.datadir).append(path).toString();
                href = res.encodeRedirectURL(href);
                res.sendRedirect(href);
                close = true;
                return;
            }
            if(type.equals("Anyfile")) {
                String href;
                href = new StringBuffer(req.getContextPath()).
                    append("/").append(SC.datadir).append(value).toString();
                href = res.encodeRedirectURL(href);
                res.sendRedirect(href);
                close = true;
                return;
            }
            // Switches to the named database, lists its $Content and picks the table whose name
            // equals sobject ignoring case, searching from the last entry. Failing that, it picks
            // the last one ending with sobject, and failing that the first. For example, sobject
            // "Cinemas" matches an entry "movies:cinemas" by its ending. An empty content list
            // leaves theme unchanged.
            if(type.equals("DB Table") || type.equals("Database")) {
                ss.closeBase();
                dbase = value;
                ss.exploreBase(new StringBuffer(SC.datadir).append(dbase).toString());
                script =  "$p($Content/)";
                ss.z(script);
                String report = rs.take();
                items = ZC.vector(report, '\n');
                String th1 = null;
                size = items.size();
                int i;
                String th0 = sobject.toLowerCase();
                for(i = size - 1; i >= 0; i--) {
                    th1 = (String)items.get(i);
                    if(th1.toLowerCase().equals(th0)) break;
                }
                if(i < 0) {
                    for(i = size - 1; i >= 0; i--) {
                        th1 = (String)items.get(i);
                        if(th1.toLowerCase().endsWith(th0)) break;
                    }
                }
                if(i >= 0) theme = th1;
                else if(size > 0) theme = (String)items.get(0);
                // The table's size chooses the page: 0 is a failure, more than objlimit (8) gives
                // the resolving form, otherwise the objects are listed.
                int tsn = ss.base().size(theme);
                if(tsn == 0) {
                    hp.show("Failure",
                        new StringBuffer("Database of '").append(sobject).append("' is undeterminable.").toString());
                }
                else if(tsn > objlimit) {
                    toResolveThemes(tsn, null);
                }
                else toObjects();
                return;
            }
            hp.show("Failure",
                new StringBuffer("Data type of '").append(sobject).append("' is unknown.").toString());
            return;
        }
        // With no Type and Value, a theme the catalogue does not hold is reported as a charset
        // problem, and one it does hold as undeterminable.
        if(!ss.base().has(null, new StringBuffer("%").append(theme).toString())) {
            hp.show("Failure",
                new StringBuffer("Problem with ").append(HPage.charset).
                append(" encoding for '").append(theme).append("'.").toString());
        }
        else {
            hp.show("Failure",
                new StringBuffer("Data of '").append(sobject).append("' are undeterminable.").toString());
        }
    }

    /**
     * For example "Theme:Movies" gives "Movies"; the six characters are removed whatever they are,
     * and a shorter name gives an empty string.
     */
    String tview(String theme) {
        if(theme.length() < tbegin) return  "";
        return theme.substring(tbegin);
    }

    /**
     * Closes $ts and $fs of every step from step0 down to the old stepHome, then starts a new home
     * one step above step0 and pads vfp so an entry exists at it. For example, step0 4 and
     * stepHome 2 close steps 4, 3 and 2 and leave step0 and stepHome at 5.
     */
    void stepHome() throws IOException {
        for(int i = step0; i >= stepHome; i--) {
            ss.closeVar(new StringBuffer("$ts").append(i).toString());
            ss.closeVar(new StringBuffer("$fs").append(i).toString());
        }
        stepHome = ++step0;
        while(vfp.size() <= stepHome) vfp.add("");
    }

    /**
     * When a page of an earlier step is submitted, variables of all later steps are closed and the
     * matching vfp entries removed while each is the last one. For example, step0 5 and step 3
     * close $ts5, $fs5, $ts4 and $fs4. The step then becomes step0 and names its own variables.
     */
    void step() throws IOException {
        if(step < step0) {
            for(int i = step0; i > step; i--) {
                ss.closeVar(new StringBuffer("$ts").append(i).toString());
                ss.closeVar(new StringBuffer("$fs").append(i).toString());
                if(vfp.size() == i + 1) vfp.remove(i);
            }
        }
        step0 = step;
        ts = new StringBuffer("$ts").append(step).toString();
        fs = new StringBuffer("$fs").append(step).toString();
        try {
            fp = (String)vfp.get(step);
        }
        catch(Exception exc) {
            // A step past the end of vfp has no recorded attribute path yet.
            fp = null;
        }
    }
	
    /**
     * Offers the choices for a set of nmt objects larger than objlimit: View lists them, Query
     * lists querying attributes and Search narrows by name. The message reads "N objects" without
     * a pattern, "N objects with 'x'." for a pattern starting with "with", or else "N 'x'
     * objects.". The form posts p=rt with the current step, database and theme, so resolveThemes
     * continues in the same step.
     */
    void toResolveThemes(int nmt, String pattern) throws IOException {
        hp.open("DB Table");
        hp.println(new StringBuffer("<b>").append(HPage.toHtml(theme)).append("</b><br/>").toString());
        if(pattern == null) {
            hp.printMessage(new StringBuffer(String.valueOf(nmt)).append(" objects").toString());
        }
        else if(pattern.startsWith("with")) {
            hp.printMessage(new StringBuffer(String.valueOf(nmt)).
                append(" objects ").append(pattern).append(".").toString());
        }
        else {
            hp.printMessage(new StringBuffer(String.valueOf(nmt)).
                append(" ").append(pattern).append(" objects.").toString());
        }
        String href = serPath;
        pw.print("<form action='");
        pw.print(href);
        pw.println(new StringBuffer("' method='").append(SC.postas).append("'>").toString());
        if(styleFont != null) {
            pw.println(new StringBuffer("<input type='hidden' name='sf' value='").
                append(HPage.toHtml(styleFont)).append("' />").toString());
        }
        pw.println("<input type='hidden' name='p' value='rt' />");
        pw.println(new StringBuffer("<input type='hidden' name='s' value='").
            append(step).append("' />").toString());
        pw.println(new StringBuffer("<input type='hidden' name='db' value='").
            append(HPage.toHtml(dbase)).append("' />").toString());
        pw.println(new StringBuffer("<input type='hidden' name='t' value='").
            append(HPage.toHtml(theme)).append("' />").toString());
        pw.println("<input type='submit' name='rt' value='View' />");
        pw.println("<br/>");
        pw.println("<input type='submit' name='rt' value='Query' />");
        // The name search field is offered only when the table has notation 36 for this theme.
        if(ss.base().be().hasNotation(theme, 36)) {
            pw.println("<br/>");
            pw.println("Objects:");
            pw.println(new StringBuffer("<small>(<i>").append(objexample).
                append("</i>)</small><br/>").toString());
            pw.println("<input type='text' name='pt' />");
            pw.println("<br/>");
            pw.println("<input type='submit' name='rt' value='Search' />");
        }
        pw.println("</form>");
    }

    /**
     * A missing button name is treated as Search.
     */
    void resolveThemes() throws IOException {
        ss.exploreBase(new StringBuffer(SC.datadir).append(dbase).toString());
        if(resolveThemes == null) resolveThemes = "Search";
        if(resolveThemes.equals("View")) toObjects();
        else if(resolveThemes.equals("Query")) toAttributes();
        else if(resolveThemes.equals("Search")) search();
    }
	
    /**
     * Looks for an output database next to the table, first "%" plus the table's file name in the
     * same folder and then "%out.ass" there. For example, dbase "dir/cinemas" tries "dir/%cinemas"
     * and then "dir/%out.ass" under the data directory. The first that exists becomes outdbase and
     * selects the string-based listing in toNextObjects.
     */
    void toObjects() throws IOException {
        File dbf = new File(dbase);
        String fname = dbf.getName();
        String db1 = new StringBuffer("%").append(fname).toString();
        String fparent = dbf.getParent();
        if(fparent != null) db1 = new StringBuffer(fparent).
            append(File.separatorChar).append(db1).toString();
        String rootPath = ss.rootPath();
        File dbf1 = new File(rootPath, new StringBuffer(SC.datadir).
            append(db1).toString());
        if(!dbf1.exists()) {
            db1 = "%out.ass";
            if(fparent != null) db1 = new StringBuffer(fparent).
                append(File.separatorChar).append(db1).toString();
            dbf1 = new File(rootPath, new StringBuffer(SC.datadir).append(db1).toString());
        }
        if(dbf1.exists()) outdbase = db1;
        toNextObjects();
    }
	
    /**
     * Shows one page of objects, starting after the position held in curObject. On the home step
     * they come from the table itself; on later steps they come from the step's $ts variable,
     * whose names carry a "theme:" prefix that is cut off. One object more than objpage is fetched
     * to learn whether a Next link is needed.
     */
    void toNextObjects() throws IOException {
        String[] obj = null;
        ss.exploreBase(new StringBuffer(SC.datadir).append(dbase).toString());
        if(outdbase == null) {
            if(step != stepHome) {
                obj = ss.var(ts).nextArray(curObject, objpage + 1);
                // For example, with objpage 8 and nine objects fetched, curObject becomes the
                // eighth and nextObject the ninth; fewer than nine leave both null and no Next
                // link.
                if(obj.length > objpage) {
                    curObject = obj[objpage - 1];
                    nextObject = obj[objpage];
                }
                else {
                    curObject = null;
                    nextObject = null;
                }
                int n = theme.length() + 1;
                // strip the "theme:" prefix from the object names
                for(int i = 0; i < obj.length; i++) {
                    obj[i] = obj[i].substring(n);
                }
            }
            else {
                obj = ss.base().nextArray(theme, curObject, objpage + 1);
                if(obj.length > objpage) {
                    curObject = obj[objpage - 1];
                    nextObject = obj[objpage];
                }
                else {
                    curObject = null;
                    nextObject = null;
                }
            }
            toNextObjectsN(obj);
            return;
        }
		
        if(step != stepHome) {
            if(curObject == null) {
                obj = ss.var(ts).nextArray(curObject, objpage + 1);
            }
            else {
                // With an output database, the resume position must be prefixed with the theme
                // because the step variable holds prefixed names.
                obj = ss.var(ts).nextArray(
                    new StringBuffer(theme).append(":").append(curObject).toString(),
                    objpage + 1);
            }
            int n = theme.length() + 1;
            for(int i = 0; i < obj.length; i++) {
                obj[i] = obj[i].substring(n);
            }
        }
        else {
            obj = ss.base().nextArray(theme, curObject, objpage + 1);
        }
        // The %Out strings of each object are read from the output database. The loop stops at
        // index objpage or once nm, the count of strings loaded, reaches strpage (20). The object
        // where it stops becomes curObject and the one after it, if fetched, nextObject.
        ss.exploreBase(new StringBuffer(SC.datadir).append(outdbase).toString());
        int nm = 0;
        curObject = null;
        nextObject = null;
        Vector v = new Vector();
        int i = 0;
        while(i < obj.length) {
            if(nm < strpage && i != objpage) {
                String obj0 = obj[i];
                String[] obj1 = ss.base().be().attrArray2(
                    new StringBuffer("%Theme:").append(obj0).toString(), "%Out", 3);
                StringBuffer sb = new StringBuffer();
                for(int j = 0; j < obj1.length; j++) {
                    String s = obj1[j];
                    // For example "'-Main st'" becomes "Main st" and "'Rex'" becomes "Rex";
                    // several strings of one object are joined with line breaks.
                    if(s.startsWith("' ") || s.startsWith("'-")) {
                        s = s.substring(2, s.length() - 1);
                    }
                    else if(s.startsWith("'")) {
                        s = s.substring(1, s.length() - 1);
                    }
                    if(j > 0) sb.append(new StringBuffer("<br/>").append(HPage.NL).toString());
                    sb.append(s);
                    nm++;
                }
                if(sb.length() > 0) v.add(sb.toString());
                else {
                    v.add(obj[i]);
                    nm++;
                }
                i++;
                continue;
            }
            curObject = obj[i];
            if(obj.length > i + 1) nextObject = obj[i + 1];
            break;
        }
        int size = v.size();
        obj = new String[size];
        for(int i1 = 0; i1 < size; i1++) obj[i1] = (String)v.get(i1);
        toNextObjectsQ(obj);
    }

    /**
     * Prints at most objpage items as list entries, removing the surrounding quotes of quoted
     * items, then adds the Next link if one is due.
     */
    void toNextObjectsQ(String[] items) throws IOException {
        hp.open("View");
        hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
        int length = objpage;
        if(items.length < objpage) length = items.length;
        for(int i = 0; i < length; i++) {
            String item = items[i];
            if(item.startsWith("'")) item = item.substring(1, item.length() - 1);
            pw.println(new StringBuffer("<li>").append(item).append("</li>").toString());
        }
        pw.println("<br/>");
        toNextButton();
    }

    /**
     * The Next link repeats the step, theme, database and output database with co set to
     * nextObject, so the following request resumes the listing through g=no and toNextObjects.
     */
    void toNextButton() {
        if(nextObject != null) {
            StringBuffer sb = new StringBuffer(serPath);
            if(styleFont != null) {
                sb.append(new StringBuffer("?sf=").append(HPage.toQuery(styleFont)).append("&g=no").toString());
            }
            else sb.append("?g=no");
            sb.append(new StringBuffer("&s=").append(step).toString());
            sb.append(new StringBuffer("&t=").append(HPage.toQuery(theme)).toString());
            if(outdbase != null) {
                sb.append(new StringBuffer("&odb=").append(HPage.toQuery(outdbase)).toString());
            }
            sb.append(new StringBuffer("&db=").append(HPage.toQuery(dbase)).toString());
            sb.append(new StringBuffer("&co=").append(HPage.toQuery(nextObject)).toString());
            pw.println(new StringBuffer("<p><a href='").append(sb.toString()).
                append("' accesskey='1' method='").append(SC.postas).
                append("'><b>Next</b></a></p>").toString());
        }
    }
	
    /**
     * Prints each object as one line built from the columns whose type string has 'O' at index 3,
     * skipping empty cells and joining the rest with "; ". For example, shown cells "'Rex'" and
     * "'Main St','North'" give "Rex; Main St,North". Each type string is read at index 3, so every
     * one must be at least four characters long.
     */
    void toNextObjectsN(String[] items) throws IOException {
        hp.open("View");
        hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
        int length = objpage;
        if(items.length < objpage) length = items.length;
        int n = ss.base().headerSize(theme);
        String[] row = new String[n];
        String[] head = ss.base().header(theme);
        String[] types = ss.base().be().attrTypes(theme, head);
        boolean[] btypes = new boolean[types.length];
        for(int i = 0; i < types.length; i++) {
            btypes[i] = types[i].charAt(3) == 'O';
        }
        for(int i = 0; i < length; i++) {
            String item = items[i];
            row = ss.base().row(new StringBuffer(theme).append(":").append(item).toString());
            StringBuffer sb = new StringBuffer();
            for(int j = 0; j < row.length; j++) {
                if(btypes[j]) {
                    String field = row[j];
                    if(field == null || field.length() == 0) continue;
                    if(sb.length() > 0) sb.append("; ");
                    field = toField(field);
                    sb.append(field);
                }
            }
            pw.println(new StringBuffer("<li>").append(sb).append("</li>").toString());
        }
        pw.println("<br/>");
        toNextButton();
    }

    /**
     * Splits the field on commas with Fielder, removes the first and last character of each part
     * that starts with a single or double quote, and joins the parts with commas. For example
     * "'a',\"b\",c" gives "a,b,c"; null gives "".
     */
    public String toField(String field) {
        if(field == null) return "";
        Fielder values = new Fielder(field, ',');
        StringBuffer sb = new StringBuffer();
        while(values.hasNext()) {
            if(sb.length() != 0) sb.append(",");
            String value = values.nextField();
            if(value.startsWith("'") || value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            sb.append(value);
        }
        return sb.toString();
    }
	
    /**
     * Lists the attributes of the table that can be queried. t is the theme up to its first colon;
     * the column set built from it is printed through $pth, one name per report item. A type
     * string with 'Q' at index 2 marks a querying attribute, and each one becomes a g=f link that
     * names it in f, handled by attribute().
     */
    void toAttributes() throws IOException {
        int pos = theme.indexOf(':');
        String t;
        if(pos < 0) t = theme;
        else t = theme.substring(0, pos);
        String script = new StringBuffer("$fs = $Column:").
            append(t).append("/*").toString();
        ss.z(script);
        script = new StringBuffer("$pth(").append(theme).append(",$fs)").toString();
        ss.z(script);
        String report = rs.take();
        // $fs is cleared as soon as its report is taken, because later steps reuse the same
        // variable name.
        ss.var("$fs").clear();
        Vector itemsn = ZC.vector(report);
        if(itemsn.isEmpty()) {
            hp.show("Failure", new StringBuffer("Attributes of '").
                append(sobject).append("' are missing.").toString());
            return;
        }
        String[] head = new String[itemsn.size()];
        head = (String[])itemsn.toArray(head);
        String[] types = ss.base().be().attrTypes(theme, head);
        boolean[] btypes = new boolean[types.length];
        for(int i = 0; i < types.length; i++) {
            btypes[i] = types[i].charAt(2) == 'Q';
        }
        itemsn = new Vector();
        for(int i = 0; i < btypes.length; i++) {
            if(btypes[i]) itemsn.add(head[i]);
        }
        if(itemsn.isEmpty()) {
            hp.show("Failure", new StringBuffer("Attributes of '").
                append(sobject).append("' are not querying.").toString());
            return;
        }
        hp.open("Attributes");
        hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
        String href = serPath;
        if(styleFont != null) {
            href = new StringBuffer(href).append("?sf=").
                append(styleFont).append("&g=f&s=").append(step).
                append("&db=").append(HPage.toQuery(dbase)).
                append("&t=").append(HPage.toQuery(theme)).append("&f=").toString();
        }
        else href = new StringBuffer(href).append("?g=f&s=").
            append(step).append("&db=").append(HPage.toQuery(dbase)).
            append("&t=").append(HPage.toQuery(theme)).append("&f=").toString();
        hp.printLinks(href, itemsn);
    }
	
    /**
     * Turns the typed text into a name pattern and narrows the object set in a new step.
     * Comma-separated groups are split into words, and each group becomes "*" followed by each
     * quoted word and "*". For example "mov theat, cin" gives [*'mov'*'theat'*,*'cin'*]. A single
     * group is used without brackets, and single quotes in words become backquotes.
     */
    void search() throws IOException {
        String pattern = req.getParameter("pt");
        if(pattern == null || pattern.length() == 0) {
            hp.show("Failure", "Field is empty. Go back and type text.");
            return;
        }
        StringBuffer sb = new StringBuffer();
        String[] strs =  pattern.split(",");
        int i;
        for(i = 0; i < strs.length; i++) {
            strs[i] = strs[i].trim();
            if(strs[i].length() == 0) continue;
            String[] strs1 =  strs[i].split(" +");
            StringBuffer sb1 = new StringBuffer("*");
            for(int j = 0; j < strs1.length; j++) {
                String s = strs1[j];
                if(s.length() == 0) continue;
                if(s.length() < searchsym) {
                    hp.show("Failure", "Name is very short. Enter more symbols.");
                    return;
                }
                sb1.append(new StringBuffer("'").
                    append(s.replace('\'', '`')).append("'*").toString());
            }
            if(i > 0) sb.append(",");
            String s = sb1.toString();
            sb.append(s);
        }
        String script1;
        if(i == 1) script1 = sb.toString();
        else script1 = new StringBuffer("[").append(sb.toString()).append("]").toString();
        String script;
        // The previous step's variable name is kept before step() renames ts for the new step.
        String ts0 = ts;
        step++;
        step();
        // The first narrowing step applies the pattern to the theme alone; later steps build the
        // script from the previous step's set ts0.
        if(step == stepHome + 1) {
            script = new StringBuffer(ts).append(" = ").append(theme).
                append(":").append(script1).toString();
        }
        else {
            script = new StringBuffer(ts).append(" = [").append(ts0).
                append("=").append(theme).append(":").append(script1).append("]").toString();
        }
        ss.z(script);
        // The size of the new set chooses the page: 0 fails, more than objlimit gives the
        // resolving form again, otherwise the objects are listed.
        int tsn = ss.var(ts).size();
        if(tsn == 0) {
            hp.show("Failure",
                new StringBuffer("The '").append(pattern).append("' objects are not found.").toString());
        }
        else if(tsn > objlimit) {
            toResolveThemes(tsn, new StringBuffer("'").append(pattern).append("'").toString());
        }
        else toObjects();
    }
	
    /**
     * Shows the chosen attribute either as a list of sub-attributes or as its values. A first
     * script gathers the columns under attrPath; when there are any, their names, cut after the
     * last colon and trimmed, become links. Otherwise the values are fetched, from the table on
     * the home step or from the step's object set on later steps. Values that are denotations
     * become selectable, the rest links.
     */
    void attribute() throws IOException {
        ss.exploreBase(new StringBuffer(SC.datadir).append(dbase).toString());
        Vector itemsn = new Vector();
        Vector itemsv = new Vector();
        int pos = theme.indexOf(':');
        String t;
        if(pos < 0) t = theme;
        else t = theme.substring(0, pos);
        String script = new StringBuffer("$fs = [$Column:").
            append(t).append("/=").append(attrPath).append(":*]").toString();
        ss.z(script);
        int fsn0 = ss.var("$fs").size();
        if(fsn0 > 0) {
            // On a narrowed step the column set is replaced by a script restricted to the step's
            // objects; on the home step the first script is simply run again.
            if(step > stepHome && step > 0) {
                script = new StringBuffer("$fs = [\\").append(attrPath).
                    append(":(").append(ts).append(")").append(" = $fs]").toString();
            }
            ss.z(script);
            script = new StringBuffer("$pth(").
                append(theme).append(",$fs)").toString();
            ss.z(script);
            String report = rs.take();
            ss.var("$fs").clear();
            itemsn = ZC.vector(report);
            int sizen = itemsn.size();
            if(sizen > 0) {
                Vector items = new Vector();
                for(int i = 0; i < sizen; i++) {
                    String item = (String)itemsn.get(i);
                    int p = item.lastIndexOf(':');
                    if(p >= 0) item = item.substring(p + 1);
                    items.add(item.trim());
                }
                itemsn = items;
            }
            toValues(itemsn, itemsv);
            return;
        }
        int fsn;
        if(step == stepHome) {
            fsn = ss.base().size(attrPath);
            // On the home step more than vallimit (20) values give the resolving form instead of a
            // list.
            if(fsn > vallimit) {
                toResolveAttributes(fsn);
                return;
            }
            if(valuelevel != 0) script = new StringBuffer("$p(").append(attrPath).append("/*)").toString();
            else script = new StringBuffer("$p(").append(attrPath).append("/)").toString();
        }
        else {
            // The value set $fs<step> is rebuilt only when the attribute differs from the one
            // recorded for this step; vfp gets a new entry when the step has none, otherwise its
            // entry is replaced.
            if(!attrPath.equals(fp)) {
                if(fp == null) vfp.add(attrPath);
                else vfp.set(step, attrPath);
                if(valuelevel != 0) {
                    script = new StringBuffer(fs).
                        append(" = [\\").append(attrPath).append(":(").append(ts).
                        append(")").append(" = ").append(attrPath).append(":*]|").toString();
                }
                else {
                    script = new StringBuffer(fs).
                        append(" = ").append(attrPath).
                        append("/(").append(ts).append(")").toString();
                }
                ss.z(script);
            }
            fsn = ss.var(fs).size();
            if(fsn > vallimit) {
                toResolveAttributes(fsn);
                return;
            }
        }
        if(fsn > 0) {
            Vector items;
            if(step == stepHome) {
                if(valuelevel != 0) script = new StringBuffer("$p(").append(attrPath).append("/*)").toString();
                else script = new StringBuffer("$p(").append(attrPath).append("/)").toString();
                ss.z(script);
                String report = rs.take();
                items = ZC.vector(report, '\n');
            }
            else items = ss.var(fs).values();
            int size = items.size();
            for(int i = 0; i < size; i++) {
                String item = (String)items.get(i);
                if(ZC.isDenotation(item)) itemsv.add(item);
                else itemsn.add(item);
            }
        }
        // With nothing found, a sub-attribute is offered as a single value of its parent, and
        // attrPath goes back to the parent, which then names the attribute in the page heading.
        if(itemsn.isEmpty() && itemsv.isEmpty()) {
            if(attrDef == null) {
                hp.show("Failure",
                    new StringBuffer("Objects '").append(sobject).append("' with '").
                    append(attribute).append("' is not found.").toString());
                return;
            }
            itemsv.add(attribute);
            attrPath = attrDef;
            attribute = null;
        }
        toValues(itemsn, itemsv);
    }

    /**
     * Shows the lists with a form that posts p=fv, so selected values go to values().
     */
    void toValues(Vector itemsn, Vector itemsv) throws IOException {
        toValues(itemsn, itemsv, false);
    } 

    /**
     * Prints sub-attribute links and a value form under a heading built from the last segment of
     * attrPath. Each link carries fd=attrPath and ends in f=, so clicking a name makes the next
     * attrPath "attrPath:name". The form sends fd=attrPath, which values() reads as attrDef. It
     * posts p=fs when bqsymbols is set and p=fv otherwise.
     */
    void toValues(Vector itemsn, Vector itemsv, boolean bqsymbols) throws IOException {
        if(attribute == null) {
            int i = attrPath.lastIndexOf(':');
            if(i < 0) attribute = attrPath;
            else attribute = attrPath.substring(i + 1);
        }
        if(itemsn.isEmpty()) hp.open("Values");
        else hp.open("Attributes");
        hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
        hp.println(new StringBuffer(HPage.toHtml(attribute)).append(":<br/>").toString());
        String href = serPath;
        if(!itemsn.isEmpty()) {
            String href1;
            if(styleFont != null) {
                href1 = new StringBuffer(href).append("?sf=").
                    append(styleFont).append("&").toString();
            }
            else href1 = new StringBuffer(href).append("?").toString();
            href1 = new StringBuffer(href1).append("g=f&s=").
                append(step).append("&db=").append(HPage.toQuery(dbase)).
                append("&t=").append(HPage.toQuery(theme)).
                append("&fd=").append(HPage.toQuery(attrPath)).
                append("&f=").toString();
            hp.printLinks(href1, itemsn);
        }
        if(!itemsv.isEmpty()) {
            pw.print("<form action='");
            pw.print(href);
            pw.println(new StringBuffer("' method='").append(SC.postas).append("'>").toString());
            if(styleFont != null) {
                pw.println(new StringBuffer("<input type='hidden' name='sf' value='").
                    append(HPage.toHtml(styleFont)).append("' />").toString());
            }
            if(bqsymbols) pw.println("<input type='hidden' name='p' value='fs' />");
            else pw.println("<input type='hidden' name='p' value='fv' />");
            // Without an "s" field the next request falls back to stepHome, which is the step this
            // form was built on.
            if(step > stepHome) {
                pw.println(new StringBuffer("<input type='hidden' name='s' value='").
                    append(step).append("' />").toString());
            }
            pw.println(new StringBuffer("<input type='hidden' name='db' value='").
                append(HPage.toHtml(dbase)).append("' />").toString());
            pw.println(new StringBuffer("<input type='hidden' name='t' value='").
                append(HPage.toHtml(theme)).append("' />").toString());
            pw.println(new StringBuffer("<input type='hidden' name='fd' value='").
                append(HPage.toHtml(attrPath)).append("' />").toString());
            hp.printList("fv", itemsv, 0, true);
            pw.println("<br/>");
            pw.println("<input type='submit' value='Query' />");
            pw.println("</form>");
        }
    }
	
    /**
     * Offers the choices for an attribute with nmf values, too many to list: Select lists them
     * anyway when nmf is below selectlimit (5000), and Query takes typed value patterns. The form
     * posts p=rf with the step, database, theme and whichever of fd and f are set, so
     * getParameters rebuilds the same attrPath.
     */
    void toResolveAttributes(int nmf) throws IOException {
        hp.open("Attribute");
        hp.println(new StringBuffer("<b>").append(HPage.toHtml(sobject)).append("</b><br/>").toString());
        hp.printMessage(attribute);
        hp.printMessage(new StringBuffer(String.valueOf(nmf)).append(" values.").toString());
        String href = serPath;
        pw.print("<form action='");
        pw.print(href);
        pw.println(new StringBuffer("' method='").append(SC.postas).append("'>").toString());
        if(styleFont != null) {
            pw.println(new StringBuffer("<input type='hidden' name='sf' value='").
                append(HPage.toHtml(styleFont)).append("' />").toString());
        }
        pw.println("<input type='hidden' name='p' value='rf' />");
        pw.println(new StringBuffer("<input type='hidden' name='s' value='").
            append(step).append("' />").toString());
        pw.println(new StringBuffer("<input type='hidden' name='db' value='").
            append(HPage.toHtml(dbase)).append("' />").toString());
        pw.println(new StringBuffer("<input type='hidden' name='t' value='").
            append(HPage.toHtml(theme)).append("' />").toString());
        if(attrDef != null) {
            pw.println(new StringBuffer("<input type='hidden' name='fd' value='").
                append(HPage.toHtml(attrDef)).append("' />").toString());
        }
        if(attribute != null) {
            pw.println(new StringBuffer("<input type='hidden' name='f' value='").
                append(HPage.toHtml(attribute)).append("' />").toString());
        }
        if(nmf < selectlimit) pw.println("<input type='submit' name='rf' value='Select' /><br/>");
        pw.println("Values:");
        pw.println(new StringBuffer("<small>(<i>").
            append(valuexample).append("</i>)</small><br/>").toString());
        pw.println("<input type='text' name='pt' />");
        pw.println("<br/>");
        pw.println("<input type='submit' name='rf' value='Query' />");
        pw.println("<br/>");
        pw.println("</form>");
    }
	
    /**
     * A missing button name is treated as Query.
     */
    void resolveAttributes() throws IOException {
        ss.exploreBase(new StringBuffer(SC.datadir).append(dbase).toString());
        if(resolveAttributes == null) resolveAttributes = "Query";
        if(resolveAttributes.equals("Select")) toValues();
        else if(resolveAttributes.equals("Query")) enter();
    }

    /**
     * Lists the attribute's values for a form: from the table on the home step, from the step's
     * $fs<step> set otherwise. When the count under notation 37 exceeds valsymlimit (100), query
     * symbols replace designations and the form posts p=fs so a choice is refined through
     * symbols(); denotations become links.
     */
    void toValues() throws IOException {
        Vector itemsn;
        Vector itemsv;
        boolean bqsymbols = false;
        if(step == stepHome) {
            int fsn = ss.base().be().size(attrPath, 37);
            if(fsn > valsymlimit) {
                bqsymbols = true;
                itemsv = ss.base().be().qsymbols(attrPath);
            }
            else {
                itemsv = ss.base().be().designations(attrPath);
            }
            itemsn = ss.base(45).be().denotations(attrPath);
            toValues(itemsn, itemsv, bqsymbols);
        }
        else {
            int fsn = ss.var(fs).ve().size(37);
            if(fsn > valsymlimit) {
                bqsymbols = true;
                itemsv = ss.var(fs).ve().qsymbols();
            }
            else {
                itemsv = ss.var(fs).ve().designations();
            }
            itemsn = ss.var(fs).ve().denotations();
            toValues(itemsn, itemsv, bqsymbols);
        }
    }

    /**
     * Turns typed value patterns into a narrowed object set in a new step. The pattern is built as
     * in search, except that words are not skipped when empty. The matching values go into $fs
     * first: from attrPath on the first narrowing step, or from the previous step's value set fs0
     * after that. A second script selects the objects holding those values, from the theme or from
     * ts0. Both counts are checked before the page is chosen.
     */
    void enter() throws IOException {
        String pattern = req.getParameter("pt");
        if(pattern == null || pattern.length() == 0) {
            hp.show("Failure", "Field is empty. Go back and type text.");
            return;
        }
        StringBuffer sb = new StringBuffer();
        String[] strs =  pattern.split(",");
        int i;
        for(i = 0; i < strs.length; i++) {
            strs[i] = strs[i].trim();
            if(strs[i].length() == 0) continue;
            String[] strs1 =  strs[i].split(" +");
            StringBuffer sb1 = new StringBuffer("*");
            for(int j = 0; j < strs1.length; j++) {
                String s = strs1[j];
                if(s.length() < searchsym) {
                    hp.show("Failure", "Name is very short. Enter more symbols.");
                    return;
                }
                sb1.append(new StringBuffer("'").
                    append(s.replace('\'', '`')).append("'*").toString());
            }
            if(i > 0) sb.append(",");
            String s = sb1.toString();
            sb.append(s);
        }
        String script1;
        if(i == 1) script1 = sb.toString();
        else script1 = new StringBuffer("[").append(sb.toString()).append("]").toString();
        String script;
        String ts0 = ts;
        String fs0 = fs;
        step++;
        step();
        if(step == stepHome + 1) {
            script = new StringBuffer("$fs = ").append(attrPath).
                append(":").append(script1).toString();
        }
        else {
            script = new StringBuffer("$fs = ").append(attrPath).append(":[").append(fs0).
                append("\\").append(script1).append("]").toString();
        }
        ss.z(script);
        int fsn = ss.var("$fs").size();
        if(fsn == 0) {
            hp.show("Failure",
                new StringBuffer("The '").append(pattern).append("' values are not found.").toString());
            return;
        }
        if(step == stepHome + 1) {
            script = new StringBuffer(ts).append(" = ").append(theme).append(":($fs)").toString();
        }
        else {
            script = new StringBuffer(ts).append(" = ").append(ts0).append("($fs)").toString();
        }
        ss.z(script);
        // $fs is only a scratch variable here; the step's result is kept in ts.
        ss.var("$fs").clear();
        int tsn = ss.var(ts).size();
        if(tsn == 0) {
            hp.show("Failure",
                new StringBuffer("The objects with '").append(pattern).append("' are not found.").toString());
        }
        else if(tsn > objlimit) {
            toResolveThemes(tsn, new StringBuffer("with '").append(pattern).append("'").toString());
        }
        else toObjects();
    }
	
    /**
     * Prints the given value set through $p and shows the lines as selectable values with no
     * links.
     */
    void toValues(String fs) throws IOException {
        String script = new StringBuffer("$p(").append(fs).append("|)").toString();
        ss.z(script);
        String report = rs.take();
        Vector itemsv = ZC.vector(report, '\n');
        toValues(new Vector(), itemsv);
    }

    /**
     * Narrows the objects to those whose attribute holds one of the checked values, in a new step.
     * attrDef holds the full path here because the value form sends it in fd. For example, a first
     * narrowing step runs "$ts<n> = theme:(path:$fs)", and later ones put ts0 in place of the
     * theme.
     */
    void values() throws IOException {
        ss.exploreBase(new StringBuffer(SC.datadir).append(dbase).toString());
        if(values == null) {
            hp.show("Failure", "Values are not selected. Please go back and select.");
            return;
        }
        // The selected values are stored before step() renames ts, and the script refers to them
        // as $fs.
        ss.var("$fs").set(values);
        String ts0 = ts;
        step++;
        step();
        String script;
        if(step == stepHome + 1) {
            script = new StringBuffer(ts).append(" = ").append(theme).
                append(":(").append(attrDef).append(":$fs)").toString();
        }
        else {
            script = new StringBuffer(ts).append(" = ").append(ts0).
                append("(").append(attrDef).append(":$fs)").toString();
        }
        ss.z(script);
        ss.var("$fs").clear();
        int tsn = ss.var(ts).size();
        // The size of the new set chooses the page: more than objlimit gives the resolving form, 0
        // fails, otherwise the objects are listed.
        if(tsn > objlimit) {
            toResolveThemes(tsn, null);
        }
        else if(tsn == 0) {
            hp.show("Failure", "The objects are not found.");
        }
        else toObjects();
    }
	
    /**
     * Handles a form of query symbols; at least one must be checked.
     */
    void symbols() throws IOException {
        ss.exploreBase(new StringBuffer(SC.datadir).append(dbase).toString());
        if(values == null) {
            hp.show("Failure", "Values are not selected. Please go back and select.");
            return;
        }
        toSValues();
    }
	
    /**
     * Expands the checked symbols into the values they match and shows those as an ordinary value
     * form that posts p=fv. For example, symbols "Nor" and "Sou" give the pattern ['Nor'*,'Sou'*],
     * applied to attrPath on the home step and to the step's value set fs otherwise; single quotes
     * become backquotes.
     */
    void toSValues() throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for(int i = 0; i < values.length; i++) {
            if(i > 0) sb.append(",");
            sb.append(new StringBuffer("'").append(values[i].replace('\'', '`')).append("'*").toString());
        }
        sb.append("]");
        String vs = sb.toString();
        String script;
        if(step == stepHome) script = new StringBuffer("$fs = ").append(attrPath).
            append("/").append(vs).toString();
        else script = new StringBuffer("$fs = ").append(fs).append("|").append(vs).toString();
        ss.z(script);
        Vector itemsv = ss.var("$fs").ve().designations();
        ss.var("$fs").clear();
        toValues(new Vector(), itemsv);
    }
	
}
