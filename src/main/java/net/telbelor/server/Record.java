/*
 * Turns one submitted HTML form into a record in a database file, then shows an error page, a
 * notice that the record exists, a thank-you page or a redirect. execute checks the form through
 * getParameters, which fills the instance fields, then has the Account log in and passes to
 * executeAccounted, which opens the database on the session's Session and runs execute. That
 * method queries the key, writes the record only if nothing came back, and reads the requested
 * $Param values for the redirect. The parsed form lives in fields until clearParameters, so these
 * calls must follow this order on one instance.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;

import sav.outfit.ZC;
import sav.z.Name;
import sav.z.Session;
import sav.z.User;
import sav.z.Warning;

/**
 * This class, implementing SecureAction,
 * called from RecordServlet,
 * records to the database and decides after that
 * which page will be displayed.
 * After successful recording, this page is either some page linked
 * in $Forward or page, thanking to the user and giving possibility to proceed
 * entering data.
 * After unsuccessful recording, "ERROR" message
 * are displayed, giving the rejected record statement
 * and error position.
 *
 */

public class Record implements SecureAction {
	/**
	 * Access level passed to Account.login; being static, one value set from the servlet init
	 * applies to every Record instance.
	 */
	static int SECLEVEL = 21;
	
	HttpServletRequest req;
	HttpServletResponse res;
	PrintWriter pw;
	HPage hp;
	Session ss;

	String database;
	String entityName;
	String entityValue;
	String forward;

	String[] paramNames;
	String[] keyNames;
	String[] keyValues;
	StringBuffer sbAttributes;

	String script;
	
	public int secLevel() {return SECLEVEL;}
	/**
	 * A numeric value is the level itself; any other text is turned into a level by User.access,
	 * and null keeps the current level.
	 */
	static void setSecurityLevel(String value) {
		if(value != null) {
			try {
				SECLEVEL = Integer.parseInt(value);
			} catch(NumberFormatException exc) {
				SECLEVEL = User.access(value);
			}
		}
	}

	/**
	 * Reads the control parameters that begin with $ and gathers the other form fields; on a
	 * developer error it writes an error page and returns false with the fields only partly
	 * filled.
	 */
	boolean getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {
		PrintWriter pw = res.getWriter();

		entityName = req.getParameter("$Table");
		if(entityName == null) {
			HPage.show(pw, "Developer Error", "Missing $Table");
			return false;
		}
		if(entityName.startsWith("$")) {
			HPage.show(pw, "Developer Error", "$Table starts with special $ symbol, which is not possible");
			return false;
		}
		if(HPage.nameError(pw, entityName)) return false;

		// A form field named like the table supplies the key value; numbers stay as written, other
		// text is quoted by Name.toQuote.
		entityValue = req.getParameter(entityName);
		if(entityValue != null && !ZC.isNumber(entityValue))
			entityValue = Name.toQuote(entityValue);

		database = req.getParameter("$Database");
		// $Database is a key into SC.dbfs; without it table Person gives datadir + dbdir +
		// Person.sdb.
		if(database != null) database = SC.datadir + SC.dbfs.get(database);
		else database = new StringBuffer(SC.datadir).append(SC.dbdir).append(entityName).append(".sdb").toString();
		forward = req.getParameter("$Forward");

			// determine $Param
		paramNames = req.getParameterValues("$Param");
		if(paramNames == null) paramNames = new String[0];
		for(int i = 0; i < paramNames.length; i++) if(HPage.nameError(pw, paramNames[i])) return false;

			// determine $PKey
		keyNames = req.getParameterValues("$PKey");
		keyValues = null;
		// $PKey names the fields that form the key; it cannot be combined with a field named like
		// the table, and each named field must be in the form.
		if(keyNames != null) {
			if(entityValue != null) {
				HPage.show(pw, "Developer Error", new StringBuffer("Because $Table points to '").append(
					entityValue
				).append("' field existent in HTML-form, ").append(
					"the $PKey is not necessary. So change $Table or delete $PKey.").toString()
				);
				return false;
			}
			keyValues = new String[keyNames.length];
			for(int i = 0; i < keyNames.length; i++) {
				if(HPage.nameError(pw, keyNames[i])) return false;
				keyValues[i] = req.getParameter(keyNames[i]);
				if(keyValues[i] == null) {
					HPage.show(pw, "Developer Error", new StringBuffer(
						"HTML form must contain '").append(keyNames[i]
					).append("' field, which is pointed by $PKey").toString());
					return false;
				}
				if(!ZC.isNumber(keyValues[i]))
					keyValues[i] = Name.toQuote(keyValues[i]);
			}
		}

			// assemble attribute values
		sbAttributes = new StringBuffer();
		// Each field not starting with $, not named submit and not the table's key field becomes a
		// name:value pair, and empty values are skipped. Fields age=30 and size=5 give '
		// (age:30,size:5)' in the order the request lists them, and no fields give ' ()'.
		Enumeration en = req.getParameterNames();
		sbAttributes.append(" (");
		int attrNum = 0;
		while(en.hasMoreElements()) {
			String name = (String)en.nextElement();
			if( name.charAt(0) != '$' && 
			    !name.equalsIgnoreCase("submit") &&
			    !entityName.equals(name)
			) {
				if(HPage.nameError(pw, name)) return false;
				String[] value = req.getParameterValues(name);
				if(value.length == 0) continue;
				for(int i = 0; i < value.length; i++) {
					if(value[i] == null || value[i].length() == 0) continue;
					if(!ZC.isNumber(value[i]))
						value[i] = Name.toQuote(value[i]);
					if(++attrNum > 1) sbAttributes.append(",");
					sbAttributes.append(
						new StringBuffer(name).append(":").append(value[i]).toString()
					);
				}
			}
		}
		sbAttributes.append(")");
		return true;
	}

	/**
	 * One Record lives in each HTTP session, so synchronizing on it keeps two requests of that
	 * session from overwriting each other's fields; the session already exists because
	 * RecordServlet.act created it.
	 */
	public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if(!getParameters(req, res)) return;
		HttpSession ses = req.getSession(false);
		Account ac = (Account)ses.getAttribute("telbelor.Account");
		if(!ac.login(SECLEVEL, req, res)) return;
		executeAccounted(req, res);
	}

	public void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws IOException {
		this.req = req;
		this.res = res;
		pw = res.getWriter();
		hp = new HPage(pw);
		hp.setTitle("Record Result");
		HttpSession ses = req.getSession(false);
		ss = (Session)ses.getAttribute("telbelor.session");

		boolean berror = false;
		try {
			ss.modifyBase(database);
			execute();
		} catch (Exception e) {
			SC.error(req.getQueryString(), e);
			berror = true;
			if(SC.debug >= 1) pw.println(e.toString() + "<br/>");
		} finally {
			// Errors are read before closeBase and clearWarnings; a non-empty list is logged with
			// the last script and, like an exception, triggers SC.wmail after the page is closed
			// and the fields cleared.
			sav.z.Error[] errors = ss.errors();
			ss.closeBase();
			ss.clearWarnings();
			if(errors.length > 0) {
				SC.warn(HPage.message(script, errors, false));
				berror = true;
				if(SC.debug >= 1) pw.println(HPage.message(script, errors, true));
			}
			hp.close();
			clearParameters();
			if(berror) SC.wmail();
		}
	}

	void clearParameters() {
		req = null; res = null;
		pw = null; hp = null; ss = null;

		database = null; entityName = null; entityValue = null; forward = null;
		paramNames = null; keyNames = null; keyValues = null; sbAttributes = null; script = null;
	}

	/**
	 * Builds the key query: table Person with $PKey id=7 gives '= Person:(id:7)', and a key field
	 * value 12 gives '= Person:12'.
	 */
	public void execute() throws IOException {
		StringBuffer sbKey = new StringBuffer();
		sbKey.append(new StringBuffer(entityName).append(":").toString());
		if(entityValue != null) sbKey.append(entityValue);
		if(keyValues != null) {
			sbKey.append("(");
			for(int i = 0; i < keyNames.length; i++) {
				if(i > 0) sbKey.append(",");
				sbKey.append(new StringBuffer(keyNames[i]).append(":").append(keyValues[i]).toString());
			}
			sbKey.append(")");
		}
		script = new StringBuffer("= ").append(sbKey).toString();

		ss.z(script);
		// An error or an unfinished current statement sends the failed script to error(); a report
		// that is non-empty and does not begin with ';' counts as an existing record.
		if(ss.hasErrors() || ss.curStatement() != null) {error(); return;}
		String report = ss.report();
		if(report.length() != 0 && !report.startsWith(";")) {
				// already something was recorded. warning message
			warnExistent(); return;
		}
			// it is correct, now really write record with all attributes
		if(entityValue == null) entityValue = "#";
		script = new StringBuffer(entityName).append(":").append(entityValue).append(sbAttributes.toString()).toString();
		ss.z(script);
		if(ss.hasErrors() || ss.curStatement() != null) {error(); return;}

			// recorded. now read the requested $Param values for the forward
		String record = new StringBuffer(entityName).append(":").append(
			entityValue.equals("#") ? ss.base().last(entityName) : entityValue).toString();
		// For each $Param the report is split at a comma followed by ZC.NL, and each part is
		// unquoted and query-encoded; param city with values a and b yields 'city=a&city=b'.
		StringBuffer params = new StringBuffer();
		for(int i = 0; i < paramNames.length; i++) {
			script = new StringBuffer("= ").append(paramNames[i]).append("/({").append(record).append("})").toString();
			ss.z(script);
			if(ss.hasErrors() || ss.curStatement() != null) {error(); return;}
			report = ss.report();
			String[] paramValues = report.split(new StringBuffer(",").append(ZC.NL).toString());
			for(int j = 0; j < paramValues.length; j++) {
				if(params.length() > 0) params.append("&");
				params.append(new StringBuffer(paramNames[i]).append("=").append(HPage.toQuery(ZC.noQuotes(paramValues[j]))).toString());
			}
		}
		forward(params);
	}

	/**
	 * Names the field the user must change: the table when its key field was used, otherwise the
	 * $PKey names as 'id', or 'code'.
	 */
	void warnExistent() throws IOException {
		ss.close();
		hp.open();
		hp.printMessage("Data are existent already.");
		StringBuffer sb = new StringBuffer();
		if(entityValue != null) {
			sb.append(new StringBuffer("'").append(entityName).append("'").toString());
		} else if(keyNames != null) {
			sb.append(new StringBuffer("'").append(keyNames[0]).append("'").toString());
			for(int i = 1; i < keyNames.length; i++) {
				sb.append(new StringBuffer(", or '").append(keyNames[i]).append("'").toString());
			}
		}
		hp.printMessage(new StringBuffer("Please, return back and enter new ").append(sb.toString()).append(".").toString());
	}

	/**
	 * Warnings are taken before ss.close(); the page shows the failed script and one position per
	 * warning.
	 */
	void error() throws IOException {
		Warning[] w = ss.warnings();
		ss.close();
		hp.open();
		pw.println("ERROR:<BR />");
		pw.println("Quotation is not correct.<BR />");
		pw.println("STATEMENT:<BR />");
		pw.println(HPage.toHtml(script));
		pw.println("<BR />");
		pw.println("POSITION:<BR />");
		for(int i = 0; i < w.length; i++) {
			pw.println(new StringBuffer(String.valueOf(w[i].position())).append("<BR />").toString());
		}
	}

	void forward(StringBuffer params) throws IOException {
		ss.close();
		if(forward == null) {
			hp.open();
			hp.printMessage("Data recorded. Thanks!");
			hp.printMessage("Please return back and continue.");
			return;
		}
		String context = req.getContextPath();
		if(!forward.startsWith("http://") && !forward.startsWith("/"))
			forward = new StringBuffer(context).append("/").append(forward).toString();
		forward = res.encodeRedirectURL(forward);
		if(params.length() > 0)
			forward = new StringBuffer(forward).append("?").append(params).toString();
		res.sendRedirect(forward);
	}
}
