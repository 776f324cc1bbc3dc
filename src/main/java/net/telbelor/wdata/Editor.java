/*
 * Renders HTML forms for viewing and editing the tables (contents) and attributes of one database,
 * and applies the chosen change. execute copies request parameters into instance fields through
 * getParameters, then executeAccounted checks access, validates the text fields and dispatches on
 * the p command. A null command only lists. A "Rename"-style command renders a confirmation form
 * whose hidden p is an "ok..." code. An "ok..." code performs the change and sets conts or attrs
 * so the finally block redraws the list. Fields such as content, attribute and step1 persist
 * between calls on the same instance, and both entry methods are synchronized so one request at a
 * time uses them.
 */
package net.telbelor.wdata;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sav.outfit.ZC;
import sav.z.Session;
import sav.z.User;
import sav.z.Warning;

/**
 * Base editor for web application.
 */

public class Editor implements SecureAction
{
	/**
	 * Shared by every instance; a user whose access is below this needs a per-database grant, and
	 * a value of 0 or less turns the check off.
	 */
	public static int SECLEVEL = 40;

	/**
	 * Read by the field initializer of dbase, so a change only affects instances created
	 * afterwards.
	 */
	public static String defaultdb;
	public boolean sample;

	/**
	 * Database name; every base call prefixes it with SC.datadir.
	 */
	String dbase = defaultdb;
	Session ss;
	HPage hp;
	String script;
		
	/**
	 * Filled in pairs (script, warning array) by conts and attrs, then reported and emptied in the
	 * finally block of executeAccounted.
	 */
	Vector prevWarnings = new Vector();
	HttpServletRequest req;
	HttpServletResponse res;
	String serPath;
	PrintWriter pw;

	String content;
	String attribute;
	String post;
	String text;

	/**
	 * Step counter guarding against replayed forms: step is the s value received, step0 its copy
	 * on entry, step1 the value embedded in every form and expected next. After a successful
	 * change step1 becomes step0 + 1, so with step1 = 3 an applied "okac" moves it to 4 and a
	 * resent form with s = 3 is only redisplayed.
	 */
	int step0;
	int step;
	int step1;
	
	String homeUrl;
	String homecUrl;
	String data;
	String message;
	String theme;

	/**
	 * Set by the "ok..." actions; the finally block then redraws the table list (conts) or the
	 * attribute list (attrs).
	 */
	boolean conts;
	boolean attrs;


	public Editor() throws IOException {
	}

	public int secLevel() {
		return SECLEVEL;
	}

	/**
	 * A numeric string is taken as the level, any other string is converted by User.access, and
	 * null leaves the level unchanged.
	 */
	static void setSecurityLevel(String value) {
		if (value != null) {
			try {
				SECLEVEL = Integer.parseInt(value);
			} 
			catch (NumberFormatException exc) {
				SECLEVEL = User.access(value);
			}
		}
	}

	/**
	 * Without s the request is an entry call that sets up URLs, database and theme; with s it is a
	 * form submission that may update content, attribute and text.
	 */
	void getParameters(HttpServletRequest req, HttpServletResponse res)
		throws IOException
	{
		String s, db;

		post = req.getParameter("p");	// selected command: Add, Rename, Delete ...
		s = req.getParameter("s");
		if (s == null) {
			// A d value that is not accepted as a database name stays in data, and
			// executeAccounted shows it as a failure page.
			data = req.getParameter("d");
			if (data != null && !data.endsWith(".ass") 
				&& !data.endsWith(".sdb"))
			{
				return;
			}

			// encodeURL lets the servlet container append the session id when the client does not
			// keep cookies.
			serPath =  req.getContextPath() + req.getServletPath();
			serPath = res.encodeURL(serPath);
			
			homeUrl = HPage.local(req.getParameter("h"));
			if (homeUrl == null)
				homeUrl = "menu";
			homeUrl = res.encodeURL(homeUrl);
			
			String homec = HPage.local(req.getParameter("hc"));
			if (homec != null)
				homecUrl = res.encodeURL(homec);
			
			// An explicit db wins; otherwise an accepted d value names the database and is cleared
			// so it is not shown as a failure.
			db = req.getParameter("db");
			if (db != null)
				dbase = db;
			else if (data != null) {
				db =  data;
				dbase = db;
				data = null;
			}
			// On an entry call c is the theme used to pick a table; on later steps the same
			// parameter selects content.
			theme = req.getParameter("c");
			content = null;
			attribute = null;
			// Makes the entry call count as the expected step.
			step = step1;
			return;
		}

		// A non-numeric s throws NumberFormatException out of execute.
		step = Integer.parseInt(s);
		// Any unexpected step drops the command and just redisplays. Example with step1 = 4: s = 3
		// is redisplayed silently, s = 2 (below step1 - 1) also gets the warning message.
		if (step != step1) {
			if (step < step1 - 1)
				message = "Inconsequent act. Try again.";
			post = null;
			step = step1;
			attribute = null;
			return;
		}

		// Parameters only overwrite when present, so content and attribute keep values from
		// earlier requests on this instance.
		s = req.getParameter("c");
		if (s != null)
			content = s;

		s = req.getParameter("a");
		if (s != null)
			attribute = s;

		s = req.getParameter("t");
		if (s != null)
			text = s.trim();
	}

	public synchronized void execute(HttpServletRequest req, HttpServletResponse res) 
		throws IOException 
	{
		getParameters(req, res);
		executeAccounted(req, res);
	}
	
	/**
	 * Can be called without getParameters, working on whatever the fields already hold; it expects
	 * an HTTP session to exist. Returns before the try block skip the finally block, so no footer
	 * or base close happens on those paths.
	 */
	public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res) 
		throws IOException 
	{
		this.req = req;
		this.res = res;
		pw = res.getWriter();

		HttpSession ses = req.getSession(false);
		User u = (User) ses.getAttribute("telbelor.user");
		// A user below SECLEVEL still passes if u.context maps this database name to an Integer of
		// at least 30.
		if (SECLEVEL > 0 && (u == null || u.access() < SECLEVEL)) {
			Integer da = null;
			
			if (u != null)
				da = (Integer) u.context.get(dbase);
			if (da == null) {
				HPage.show(pw, "Error", "Non-authorized access.");
				return;
			}
			else if (da.intValue() < 30) {
				HPage.show(pw, "Error", "Non-authorized 'edit' access.");
				return;
			}
		}
		ss = (Session) ses.getAttribute("telbelor.session");

		// Each check writes its own error page and returns true, so nothing reaches the base when
		// any field contains a forbidden symbol.
		if (parError(text) || parError(content) || parError(attribute) || HPage.pathError(pw, dbase))
			return;

		try {
			hp = new HPage(pw);
			if (data != null) {
				hp.show("Failure", data);
				return;
			}

			// Kept so the finally block can compute step1 = step0 + 1 after the action has run.
			step0 = step;
			
			// Paired with ss.closeBase in the finally block; conts and attrs read the base while
			// it is open.
			ss.exploreBase(SC.datadir + dbase);
			conts = false;
			attrs = false;
			
			// Display only; step1 stays equal to the step just received, so the page can be
			// reused.
			if (post == null) {
				step1 = step0;
				if (content == null)
					conts();
				else
					attrs();
				return;
			}

			// Each action refuses empty or conflicting input with an error page, or sets conts or
			// attrs so the redraw in the finally block follows. An unknown "ok..." code does
			// neither.
			if (post.startsWith("ok")) {
				ss.modifyBase(SC.datadir + dbase);
				if (post.equals("okac"))
					addContent();
				else if (post.equals("okaa"))
					addAttribute();
				else if (post.equals("okrc"))
					renameContent();
				else if (post.equals("okra"))
					renameAttribute();
				else if (post.equals("okdc"))
					deleteContent();
				else if (post.equals("okda"))
					deleteAttribute();
				else if (post.equals("okma"))
					moveAttribute();
				else if (post.equals("okat"))
					attributeType();
				return;
			}

			// The radio choice decides the target: a selected attribute gets the attribute form,
			// otherwise the table form; Move and Type do nothing without an attribute.
			step1 = step0;
			if (post.equals("New") || post.equals("Add")) {
				if (attribute != null)
					toAddAttribute();
				else
					toAddContent();
			}
			else if (post.equals("Rename")) {
				if (attribute != null)
					toRenameAttribute();
				else
					toRenameContent();
			}
			else if (post.equals("Delete")) {
				if (attribute != null)
					toDeleteAttribute();
				else
					toDeleteContent();
			}
			else if (post.equals("Move")) {
				if (attribute != null)
					toMoveAttribute();
			}
			else if (post.equals("Type")) {
				if (attribute != null)
					toAttributeType();
			}
		}
		catch (Exception e) {
			// The query string identifies the failing request in the log; exception text reaches
			// the page only when SC.debug is 1 or more.
			SC.error(req.getQueryString(), e);
			SC.wmail();
			if (SC.debug >= 1)
				hp.println(e.toString() + "<br/>");
			return;
		}
		finally {
			if (ss.getCommutator().isOff())
				hp.println("Process was interrupted by Web server.<br/>");

			// Errors must be read before clearWarnings wipes them.
			sav.z.Error[] errors = ss.errors();
			ss.clearWarnings();
			if (prevWarnings.size() > 0) {
				SC.warn(HPage.message(null, prevWarnings.toArray(), 
						false));
				SC.wmail();
				if (SC.debug >= 1)
					pw.println(HPage.message(null, 
							prevWarnings.toArray(), true));
				prevWarnings.clear();
			}
			if (errors.length > 0) {
				SC.warn(HPage.message(script, errors, false));
				SC.wmail();
				if (SC.debug >= 1)
					pw.println(HPage.message(script, errors, true));
			}

			// Redraw after a change with the step advanced, so resubmitting the confirmation form
			// no longer repeats the change.
			if (conts || attrs) {
				step1 = step0 + 1;
				if (conts)
					 conts();
				else if (attrs)
					attrs();
			}
			ss.closeBase();

			hp.println("<small>");
			// Access keys are numbered in output order: Catalogue gets 1 and Home 2, or Home gets
			// 1 when no catalogue URL is known.
			int n = 0;
			if (post != null && homecUrl != null)
				hp.println("<a href='" + HPage.toHtml(homecUrl) + "' accesskey='" + (++n)
						+ "' method='"+ SC.postas +"'>Catalogue</a><br/>");
						
			if (post != null || homeUrl != null)
				hp.println("<a href='" + HPage.toHtml(homeUrl) + "' accesskey='" + (++n)
						+ "' method='"+ SC.postas +"'>Home</a><br/>");
				
			hp.println("</small>");
			hp.close();
		}
	}

		// Check for security.
	boolean parError(String p) 
		throws IOException
	{
		// Returns true and writes an error page when p holds a forbidden character; null passes.
		// Latin and Cyrillic letters pass, as do characters matched by no branch (digits, spaces,
		// dots). A single colon passes, but two in a row break: "a::b" sets n1 = 1, then at m = 2
		// n1 == m - 1. A quote is accepted only when its next match is the last character, and
		// then the rest is not scanned: "'ab'" gives indexOf = 3 = length - 1. "a'b" gives -1 and
		// is rejected. A listed special symbol, or '@' followed by "po", ends the loop early,
		// which leaves m < n.
		int i = 0;
		char cha = 0;

		if (p == null)
			return false;
		int m, n, n1;

		for (n1 = -2, m = 0, n = p.length(); m < n; m++) {
			if (( (cha = p.charAt(m)) >= 'A' && cha <= 'Z')
				|| (cha >= 'a' && cha <= 'z')
				|| (cha >= '\u0410' && cha <= '\u044f'))
				continue;

			else if (cha == ':') {
				if (n1 == m-1)
					break;
				else
					n1 = m;
			}

			else if (cha == '"' || cha == '\'') {
				
				i = p.indexOf(cha,m + 1);
				if (i == p.length() - 1)
					return false;
				else {
					HPage.show(pw, "Error", "Non-correct quotes "
						+ cha + "..." + cha + " in " + HPage.toHtml(p) + ".");
					return true;
				}	
			}

			else if ( "$*#[{(]})^:/\\|~=,;<>".indexOf(cha) >= 0)
				break;

			else if (cha == '@')
			{
				if (m+1 < n && p.charAt(m+1) == 'p'
					&& m+2 < n && p.charAt(m+2) == 'o') 
				break;
			}
		}
		if (m == n) 
			return false;

		HPage.show(pw, "Error", "Unallowable '" + cha 
			+ "' special symbol in '" + HPage.toHtml(p) + "'.");
		return true;
	}

	/**
	 * Either lists all tables (no theme) or, with a theme, picks one table and hands over to
	 * attrs. It clears the command and selection first, so the page starts a fresh choice.
	 */
	void conts() throws IOException {
		int n = 0;
		String t;

		post = null;
		content = null;
		attribute = null;
			// move warnings aside to be logged and shown later
		Warning[] wn = ss.errors();
		if (wn.length > 0) {
			ss.clearWarnings();
			prevWarnings.add(script);
			prevWarnings.add(wn);
		}

		if (theme == null) {
			int pos;

			script = "$pr($Content:)";
			ss.z(script);
			ss.clearFailures();
			// The page is left unopened; the finally block reports the errors.
			if (ss.hasErrors())
				return;
			
			String report = ss.report();
			hp.setTitle("Database");
			hp.open();
			if (message != null) {
				hp.println(message);
				message = null;
			}
			// The listing starts after the first colon of the report; with no colon indexOf gives
			// -1 and pos becomes 0.
			pos = report.indexOf(':') + 1;

			pw.println("<form action='" + serPath + "'"
				+ " method='"+ SC.postas +"'>");
			pw.println("<input type='hidden' name='s' value='" + step1 
				+ "'/>");

			// content was cleared above, so the marked entry comes from
			// ss.base().last("$Content").
			t = content;
			if (t == null)
				t = ss.base().last("$Content");
			String href = serPath	+ "?s=" +  step1 + "&c=";
			new EContent(pw).print(report, pos, href, t);

			pw.println("<input type='submit' name='p' value='Add'/>");
			
			pw.println("<input type='submit' name='p'"
				+ " value='Rename'/>");
			pw.println("<input type='submit' name='p'"
				+ " value='Delete'/>");
			pw.println("</form>");
			return;
		}
		
		script = "$p($Content/)";
		ss.z(script);
		ss.clearFailures();

		t = ss.report();
		Vector<String> v = ZC.vector(t,'\n');
		int n1 = v.size();
		String cont = null;
		
		// Search from the last line backwards, first for an exact case-insensitive match, then for
		// a suffix match. Example: theme "Book" with lines "Shelf" and "Ebook" has no exact match,
		// and the suffix pass selects "Ebook".
		if (theme != null) {
			String s = theme.toLowerCase();
			for (n = n1-1; n >= 0; n--) {
				cont =  v.get(n);
				cont = cont.toLowerCase();
				if (cont.equals(s))
					break;
				cont = null;
			}
			if (cont == null) {
				for (n = n1-1; n >= 0; n--) {
					cont =  v.get(n);
					cont = cont.toLowerCase();
					if (cont.endsWith(s))
						break;
					cont = null;
				}
			}
		}
		// n still indexes the matching line, so the original case is taken from v.
		if (cont != null)
			content = v.get(n);
		else if (n1 > 0)
			content = v.get(0);
		else if (sample) {
			// Only when the base has no tables and sample is set is a starter table named after
			// the theme created.
			content = createSample(SC.datadir + dbase);
		}

		attrs();
	}

	/**
	 * Lists the attributes of content as radio buttons, the first being the key attribute, each
	 * followed by its type code.
	 */
	void attrs() throws IOException {
		int n;
		String s, t, h;
		boolean oflag;

		post = null;
		attribute = null;

			// move warnings aside to be logged and shown later
		Warning[] wn = ss.errors();
		if (wn.length > 0) {
			ss.clearWarnings();
			prevWarnings.add(script);
			prevWarnings.add(wn);
		}

		if (content != null) {
			script = "$pth(" + content + ")";
			ss.z(script);
		}
		else
			message =  "- Empty database -";
		t = ss.report();
		// An empty report, or one starting with a line break, falls back to the table name alone
		// as the only item.
		if (t.length() == 0 || t.startsWith(HPage.NL)) {
			t = content;
			ss.clearFailures();
		}

		hp.setTitle("Attributes");
		hp.open();
		if (message != null) {
			hp.println(message);
			message = null;
		}
		pw.println("<b>" + HPage.toHtml(theme) + "</b><br/>");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");
		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
		pw.println("<ul>");
		oflag = false;
		Vector<String> v = ZC.vector(t);
		int n1 = v.size();
		for (n = 0; n < n1; n++) {
			s = v.elementAt(n);
			pw.print("<li>");
				pw.print("<input type='radio' name='a' value='"
					+ HPage.toHtml(s) + "' title='" + s);
				// Checks the item equal to text, otherwise the last item. For items [key, a, b],
				// text "a" checks a and text null checks b.
				if (s.equals(text) || n == n1-1 && !oflag) {
					pw.print("' checked='checked'/>");
					oflag = true;
				}
				else
					pw.print("'/>");
			if (n == 0) {
				
				// The key attribute links to the writer servlet for this database and table,
				// passing the home and catalogue URLs along.
				String serWri = req.getContextPath() + SC.servletPath + "/writer" 
					+ "?db=" + HPage.toQuery(dbase)
					+ "&c=" + HPage.toQuery(content)
					+ "&h=" + HPage.toQuery(homeUrl);
				if (homecUrl != null)
					serWri = serWri + "&hc=" + HPage.toQuery(homecUrl);
				serWri = res.encodeURL(serWri);
				
				pw.print("<a href='"	+ serWri + "'"
					+  " method='"+ SC.postas +"'><b>"
					+ s + "</b></a>");

				// A null attribute name asks for the type of the key itself.
				h = ss.base().be().attrType(content,null);
			}
			else {
				pw.print(s);
				h = ss.base().be().attrType(content,s);
			}
			
			pw.print(" (" + h + ")");
			pw.println("</li>");
		}
		pw.println("</ul>");

		pw.println("<input type='submit' name='p' value='Add'/>");
		pw.println("<input type='submit' name='p' value='Rename'/>");
		pw.println("<input type='submit' name='p' value='Delete'/>");
		pw.println("<input type='submit' name='p' value='Move'/>");
		pw.println("<input type='submit' name='p' value='Type'/>");
			
		pw.println("</form>");
	}

	void toAddContent() throws IOException {

		hp.open("Add Key Attribute");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");

		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
			
		// Each confirmation form carries step1 and the "ok..." code, so submitting it runs the
		// change exactly once.
		pw.println("<input type='hidden' name='p' value='okac'/>");

		String s0 = "Key Attribute";
		String s1 = "";
		pw.println(s0 + ":<br/>");
		if (content != null)
			s1 = content;
		pw.println("<input type='text' title='" + s0
			+ "' name='t' value='" + s1 + "'/>");

		pw.println("<br/>");
		pw.println("<input type='submit' value='OK'/>");
		pw.println("</form>");
	}

	void toAddAttribute() throws IOException {

		hp.open("Add Attribute");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");

		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
			
		pw.println("<input type='hidden' name='p' value='okaa'/>");

		String s0 = "Attribute";
		pw.println(s0 + ":<br/>");
		pw.println("<input type='text' title='" + s0
			+ "' name='t'" + " value=''/>");
			
		pw.println("<br/>");

		pw.println("<input type='submit' value='OK'/>");
		pw.println("</form>");
	}

	void toRenameContent() throws IOException {

		if (content == null) {
			hp.open("Error");
			hp.println("Table name is undefined.<br/>");
			return;
		}

		hp.open("Rename Table");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");
		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
		pw.println("<input type='hidden' name='p' value='okrc'/>");
		pw.println("<b>" + HPage.toHtml(content) + "</b><br/>");
		pw.println("<input type='text' title='Table'"
			+ " name='t' value='" + HPage.toHtml(content) + "'/>");
		pw.println("<br/>");
		pw.println("<input type='submit' value='OK'/>");
		pw.println("</form>");
	}

	void toRenameAttribute() throws IOException {

		hp.open("Rename Attr");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");
		
		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
			
		pw.println("<input type='hidden' name='p' value='okra'/>");
		pw.println("<b>" + HPage.toHtml(attribute) + "</b><br/>");
		pw.println("<input type='text' title='Attribute'"
				+ " name='t' value='" + HPage.toHtml(attribute) + "'/>");
			
		pw.println("<br/>");
		pw.println("<input type='submit' value='OK'/>");
		pw.println("</form>");
	}

	void toDeleteContent() throws IOException {
		if (content == null) {
			hp.open("Error");
			hp.println("Table name is undefined.<br/>");
			return;
		}

		hp.open("Delete Table");
		pw.println("<b>" + HPage.toHtml(content) + "</b><br/>");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");
		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
		// The hidden t repeats the table name; deleteContent itself uses the content field.
		pw.println("<input type='hidden' name='t' value='" + HPage.toHtml(content) + "'/>");
		pw.println("<input type='hidden' name='p' value='okdc'/>");
		// An empty table name is announced as deleting every table.
		if (content.length() == 0)
			pw.println("All the tables will be deleted.");
		else
			pw.println("The '" +  HPage.toHtml(content)
				+ "' table and subtables will be deleted.");
		pw.println("<br/>");
		pw.println("<input type='submit' value='OK'/>");
		pw.println("</form>");
	}

	void toDeleteAttribute() throws IOException {
		hp.open("Delete Attr");
		pw.println("<b>" + HPage.toHtml(attribute) + "</b><br/>");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");
		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
		pw.println("<input type='hidden' name='t' value='" + HPage.toHtml(attribute) + "'/>");
		// Choosing the key attribute turns the request into deleting the whole table.
		if (attribute.equals(content)) {
			pw.println("<input type='hidden' name='p' value='okdc'/>");
			pw.println("The '" + HPage.toHtml(attribute)
				+ "' table and subtables will be deleted.");
		}
		else {
			pw.println("<input type='hidden' name='p' value='okda'/>");
			pw.println("The '" +  HPage.toHtml(attribute)
				+ "' attribute will be deleted.");
		}
		pw.println("<br/>");
		pw.println("<input type='submit' value='OK'/>");
		pw.println("</form>");
	}

	void toMoveAttribute() throws IOException {
		// The key must stay first; the text field is prefilled with the key name as the place to
		// insert after.
		if (content.equals(attribute)) {
			hp.setTitle("Error");
			hp.open();
			hp.println("Key attribute '" + HPage.toHtml(attribute) 
					+ "' is not moved.<br/>");
			return;
		}

		hp.open("Move Attribute");
		pw.println("<b>" + HPage.toHtml(attribute) + "</b><br/>");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");
		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
		pw.println("<input type='hidden' name='p' value='okma'/>");
		String s0 =  "Place after"; 
		
		pw.println(s0 + ":<br/>");
		pw.println("<input type='text' title='" + s0 + "' name='t' value='"
				+ HPage.toHtml(content) + "'/>");
			
		pw.println("<br/>");
		
		pw.println("<input type='submit' value='OK'/>");
		pw.println("</form>");
	}

	void toAttributeType() throws IOException {
		String t = null;
		char c1;
		char c2;
		char c3;

		hp.open("Attribute Type");
		pw.println("<form action='" + serPath + "'"
			+ " method='"+ SC.postas +"'>");
		pw.println("<input type='hidden' name='s' value='" + step1 + "'/>");
		pw.println("<input type='hidden' name='p' value='okat'/>");
		
		// The type code is read by position: char 0 is N or C, 1 is R, 2 is Q, 3 is O, and '-'
		// means unset; for example "CRQO" checks Characters plus all three boxes.
		t = ss.base().be().attrType(content,attribute);

		pw.println("<b>" + HPage.toHtml(attribute) + "</b><br/>");
		
		pw.print("<input type='radio' name='at' value='N' title='Number'");
			if (t.startsWith("N"))
				pw.print(" checked='checked'");
		pw.println("/>");
		pw.println("Number<br/>");

		pw.print("<input type='radio' name='at' value='C' title='Char'");
			if (t.startsWith("C"))
				pw.print(" checked='checked'");
		pw.println("/>");
		pw.println("Characters<br/>");

		// The key attribute is always required, so R is sent as a hidden field and no checkbox is
		// offered.
		if (attribute.equals(content)) {
			pw.println("<input type='hidden' name='at1' value='R'/>");
			pw.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		else {
			c1 = t.charAt(1);
			pw.print("<input type='checkbox' name='at1' value='R' title='Required'");
				if (c1 == 'R')
					pw.print(" checked='checked'");
			pw.println("/>");
		}
		
		pw.println("Required<br/>");
		
		c2 = t.charAt(2);
		pw.print("<input type='checkbox' name='at1' value='Q' title='Querying'");
			if (c2 == 'Q')
				pw.print(" checked='checked'");
		pw.println("/>");
		pw.println("Querying<br/>");

		c3 = t.charAt(3);
		pw.print("<input type='checkbox' name='at1' value='O' title='Output'");
			if (c3 == 'O')
				pw.print(" checked='checked'");
		pw.println("/>");
		pw.println("Output<br/>");

			pw.println("<p>");
			pw.println("<input type='submit' value='OK'/>");
			pw.println("</p>");
		pw.println("</form>");
	}

	void addContent() throws IOException {
		if (text == null || text.length() == 0) {
			hp.setTitle("Error");
			hp.open();
			hp.println("Empty text field.<br/>");
			return;
		}

		// The name is wrapped in line breaks inside "$rt()<...>".
		script = "$rt()<" + HPage.NL
			+ text  + HPage.NL + ">";
		ss.z(script);
		conts = true;
	}

	void addAttribute() throws IOException {
		if (text == null || text.length() == 0) {
			hp.setTitle("Error");
			hp.open();
			hp.println("Empty text field.<br/>");
			return;
		}
		// A new name may not repeat the table name or the selected attribute.
		if (text.equals(content) || text.equals(attribute)) {
			hp.setTitle("Error");
			hp.open();
			hp.println("The '" + HPage.toHtml(text)
				+ "' content (key attribute) exists already.<br/>");
			return;
		}

		// Argument order is table, selected attribute, new name; moveAttribute calls the same
		// command with the target and moved attribute in the second and third places.
		script = "$aa(" + content 
			+ "," + attribute + "," + text + ")";
		ss.z(script);
		attrs = true;
	}

	void renameContent() throws IOException {
		if (text == null || text.length() == 0) {
			hp.setTitle("Error");
			hp.open();
			hp.println("Empty text field.<br/>");
			return;
		}

		script = text + " = " + content + ";";
		ss.z(script);
		conts = true;
	}

	void renameAttribute() throws IOException {
		if (text == null || text.length() == 0) {
			hp.setTitle("Error");
			hp.open();
			hp.println("Empty text field.<br/>");
			return;
		}
		if (text.equals(content) || text.equals(attribute)) {
			hp.setTitle("Error");
			hp.open();
			hp.println("The '" + HPage.toHtml(text)
				+ "' content (key attribute) exists already.<br/>");
			return;
		}

			// если переименуется ключ
		if (attribute.equals(content)) {
			// Uses the table rename script and updates content so the redrawn list looks up the
			// table under its new name.
			script = text + " = " + content + ";";
			content = text;
		}
		else
			script = "$ra(" + content + ","
				+ attribute + "," + text + ")";
		ss.z(script);
		attrs = true;
	}

	void deleteContent() throws IOException {
		script = content + " ~;";
		ss.z(script);
		conts = true;
	}

	void deleteAttribute() throws IOException {
		// Uses the name sent in the hidden t field, in both the $da call and the following "~;"
		// statement.
		script = "$da(" + content + "," 
			+text + ");" + HPage.NL
			+text + " ~;";
		ss.z(script);
		attrs = true;
	}

	void moveAttribute() throws IOException {
		if (text == null || text.length() == 0) {
			hp.setTitle("Error");
			hp.open();
			hp.println("Empty text field.<br/>");
			return;
		}
		
		if (text.equals(attribute)) {
			hp.setTitle("Error");
			hp.open();
			hp.println("The same '" + HPage.toHtml(attribute) + "' place.<br/>");
			return;
		}

		script = "$aa(" + content 
			+ "," + text + "," + attribute + ")";
		ss.z(script);
		
		// Sets text so attrs checks the moved attribute again.
		text = attribute;
		attrs = true;
	}

	void attributeType() throws IOException {
		String ret, s;
		
		ret = req.getParameter("at");
		if (ret == null)
			ret = "-";
		// Index 0 is replaced by the at value, so only slots 1 to 3 are filled here. Example: at =
		// C with boxes R and O gives "CR-O"; a missing at gives a leading '-'.
		char[] cha = { '-', '-', '-', '-' };
		String[] saa = req.getParameterValues("at1");
			// no checkbox checked means no flags
		if (saa != null) {
			for (int i = 0; i < saa.length; i++) {
				s = saa[i];
				if (s.equals("R"))
					cha[1] = 'R';
				else if (s.equals("Q"))
					cha[2] = 'Q';
				else if (s.equals("O"))
					cha[3] = 'O';
			}
		}
		ret = ret + cha[1] + cha[2] + cha[3];
		
		ss.base().be().setAttrType(content,attribute,ret);
		text = attribute;
		attrs = true;
	}

	/**
	 * Opens the base for writing, creates a three-column table named after the theme, and closes
	 * the base again before returning the theme as the new content.
	 */
	String createSample(String base) throws IOException
	{
		ss.modifyBase(base);
		String s = "$rt()<" + " \n"
			+  theme + "; name; value" + " \n"
			+  ">";
		// Type codes are set only when ss.z returns zero or more; the theme is returned either
		// way.
		if (ss.z(s) >= 0) {
			ss.base().be().setAttrType(theme,theme,"NR--");
			ss.base().be().setAttrType(theme,"name","CRQO");
			ss.base().be().setAttrType(theme,"value","CR-O");
		}
		ss.closeBase();
		return theme;
	}
}
