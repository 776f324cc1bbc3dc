/*
 * Runs a self-service hosting sign-up over HTTP. It renders a registration form, checks the
 * submitted fields and writes user and site records into an account base through a Session
 * scripting interface. It then creates a password, copies sample site files, adds catalogue
 * entries and can mail the login data. execute is the synchronized entry point: it either takes a
 * free registration or follows an order path (pay_register or extend) that is checked against a
 * payment base. Per-request state lives in instance fields shared by the helpers, so every helper
 * relies on getParameters having run first in the same execute call.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.Sender;

import sav.outfit.Code;
import sav.z.Name;
import sav.z.Session;
import sav.z.User;

/**
Hosting registration.
*/

class Register {

	static final int SECLEVEL= 0;
	/**
	 * Field names used three ways: as request parameter names in the form, as column headers in
	 * the account-base script and, through the index constants below, as slots in par, row and the
	 * control arrays.
	 */
	static final String[] HEAD= {"User", "First Name", "Last Name", "Email", "Telephone"
	, "Job Title", "Company", "Address"};
	/**
	 * Parallel to HEAD: fromHtmlTerm uses the first character to choose a check ('N' numeric, 'C'
	 * quoted text, anything else numbers kept bare and other text quoted), and a second character
	 * 'R' marks the field as required, which also makes toRegister print a star.
	 */
	static final String[] TYPES= {"CR--", "CR--", "CR--", "CR--", "C----"
	, "C----", "C----", "C----"};
	static final int USER= 0;
	static final int FIRST_NAME= 1;
	static final int LAST_NAME= 2;
	static final int EMAIL= 3;
	static final int TELEPHONE= 4;
	static final int JOB_TITLE= 5;
	static final int COMPANY= 6;
	static final int ADDRESS= 7;

	/**
	 * Label shown for the user field in the form and in parError messages instead of HEAD[0].
	 */
	static String ausername= "Site/User Name";

	static String regpage= "/tariff.html";
	/**
	 * Ending of the welcome page: 2 always thanks the user, 1 thanks only when the login mail was
	 * sent, and any other case shows a prefilled login form.
	 */
	static int mailtouser= 1;
	static String sitedir= "site";
	/**
	 * Role written with the password in registerUPassword.
	 */
	static String role= "edit";

	Session ss;
	Account ac;
	User u;
	String script;
	String[] par;
	String[] row;
	/**
	 * Per-field flags filled by fromHtmlTerm: econtrol marks required fields left empty, tcontrol
	 * marks bad numbers or text over 250 characters; gcontrol is set whenever any flag is, and
	 * parError reports the flagged fields.
	 */
	boolean[] tcontrol;
	boolean[] econtrol;
	boolean gcontrol;
	HttpServletRequest req;
	HttpServletResponse res;
	PrintWriter pw;
	HPage hp;
	String serPath;
	/**
	 * Set when the login mail was sent; execute's finally block resets it and then sends the event
	 * mail.
	 */
	boolean bmail;
	/**
	 * Raised on some rejected requests; once it exceeds hitmax, execute returns before touching
	 * the response.
	 */
	int hitcount;
	/**
	 * Builds a label list such as "User:, First Name:, ..." from HEAD in its order.
	 */
	static String head() {
		StringBuffer sb= new StringBuffer();
		sb.append(HEAD[0] + ":");
		for(int i= 1; i < HEAD.length; i++)
			sb.append(", " + HEAD[i] + ":");
		return sb.toString();
	}
	int hitmax= 10;
	String act;
	String torder;
	String status;
	String order;
	String user;
	String passw;
	String site;
	String rhost;
	String service= SC.service;
	String edate;

	/**
	 * Sizes every per-field array to HEAD.length so that the index constants address the same
	 * field in each.
	 */
	public Register() throws IOException {
		par= new String[HEAD.length];
		tcontrol= new boolean[HEAD.length];
		econtrol= new boolean[HEAD.length];
		row= new String[HEAD.length];
	}
	
	/**
	 * act comes from the submit button 'p', or from 'g' when 'p' is absent; order is read from 'o'
	 * only when SC.regrole is 0, and otherwise keeps its current value.
	 */
	void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {
		this.req= req;
		this.res= res;
		pw= res.getWriter();
		serPath= req.getContextPath()+ req.getServletPath();
		act= req.getParameter("p");
		if(act == null) act= req.getParameter("g");
		if(SC.regrole == 0) 
			order= req.getParameter("o");
	}

	/**
	 * Synchronized because all request state sits in shared instance fields, so two requests at
	 * once would overwrite each other's parameters and writer.
	 */
	synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if(hitcount > hitmax) return;
		getParameters(req, res);
		// With regrole 0 an order is mandatory, and a request without one returns before any page
		// is opened.
		if(SC.regrole == 0 && order== null) return;

		hp= new HPage(pw);
		try{
		if(order == null && act == null) toRegister();
		else {
			// The session is created on first use and kept for later calls; each base is opened
			// and closed around the work that needs it.
			if(ss == null) ss= new Session(SC.rootPath);
			if(order == null) {
			if(act.equals("Register")) register();
			}
			else {
			// On the order path the payment base is opened for reading so that the order's
			// existence and status can be checked.
			ss.exploreBase(Pay.payment);
			if(!ss.base().has("Order", "'" + order + "'")) {
				hitcount++;
				hp.show("Error", "You had not subscribed to this service.<br/>"); 
			}
			else {
				// torder is the quoted order term that pay_register and extend reuse for their
				// attribute lookups.
				torder= "Order:" + Name.toQuote(order);
				status= ss.base().attrTerm(torder, "Status");
				// Only orders in STATUS[3] may act; STATUS[8], which pay_register and extend write
				// on success, sends the user to the menu instead.
				if(!Pay.STATUS[3].equals(status)) {
					hitcount++;
					if(Pay.STATUS[8].equals(status)) {
						String url= req.getContextPath() + SC.servletPath + "/menu";
						url= res.encodeRedirectURL(url);
						res.sendRedirect(url);
					}
					else hp.show("Error", "You do not have right for registration now.<br/>"); 
				}
				else if(act.equals("Register")) pay_register();
				else if(act.equals("subscribe")) { ss.closeBase(); toRegister(); }
				else if(act.equals("extend")) extend();
				else hitcount++;
			}
			}
		}
		}
		catch(Exception e) {
            // Failures are logged with the query string; the exception text is echoed into the
            // page only in debug mode.
            SC.error(req.getQueryString(), e);
			SC.wmail();
			if(SC.debug >= 1)
				hp.println(e.toString() + "<br/>");
		}
		finally{
			// The base is closed even on failure, and the session's collected errors are read
			// before the warnings are cleared, then logged and, in debug mode, printed.
			if(ss != null) {
				ss.closeBase();
				sav.z.Error[] errors= ss.errors();
				ss.clearWarnings();
				if(errors.length > 0) {
					SC.warn(HPage.message(script, errors, false));
					SC.wmail();
					if(SC.debug >= 1)
						pw.println(HPage.message(script, errors, true));
				}
			}
			hp.close();
			// bmail is reset before the event mail is sent, and that mail goes out only after the
			// page is closed.
			if(bmail) {
				bmail= false;
				if(SC.eventto != null)
					eventMail();
			}
		}
	}
	/**
	 * Input names equal the HEAD entries so register reads them back with getParameter(HEAD[n]);
	 * the submit value 'Register' matches execute's act check, and the hidden 'o' field keeps a
	 * posted form on the order path.
	 */
	void toRegister() throws IOException {
		hp.open("Register");
		pw.println("<h3>" + SC.service + "</h3>");
		pw.println("<form action='" + serPath + "' method='" + SC.postas + "'>");
		pw.print("*");
		pw.println(ausername + ":<br/>");
		pw.println("<input type='text' title='" + ausername + "' name='" + HEAD[0] + "'/>");
		for(int i= 1; i < HEAD.length; i++) {
			pw.println("<br/>");
			if(TYPES[i].charAt(1) == 'R') pw.print("*");
			pw.println(HEAD[i] + ":<br/>");
			pw.println("<input type='text' title='" + HEAD[i] + "' name='" + HEAD[i] + "'/>");
		}
		pw.println("<br/>");
		if(order != null)
			pw.println("<input type='hidden' name='o' value='" + order + "'/>");
		pw.println("<p>");
		pw.println("<input type='submit' name='p' value='Register'/>");
		pw.println("</p>");
		pw.println("</form>");
		pw.println("<small>All * fields are required.</small><br/>");
	}

	/**
	 * Free registration: reads and converts the fields, opens the account base (parError queries
	 * it), validates, writes the user row and a service row, sets the password, then creates the
	 * site and sends mail; any session error returns early with the later steps undone.
	 */
	void register() throws IOException, ServletException {
		int n;

		gcontrol= false;
		for(n= 0; n < HEAD.length; n++) {
			par[n]= req.getParameter(HEAD[n]);
			row[n]= fromHtmlTerm(n);
		}
		user= par[USER];
		// The site name is derived from the user name and serves as the directory name under
		// sitedir and as a uniqueness key in parError.
		site= Code.rus2eng(user);
		rhost= req.getRemoteAddr();

		ss.modifyBase(SC.account);

		if(parError()) return;
		StringBuffer rhead= new StringBuffer();
		rhead.append(HEAD[0]);
		for(n= 1; n < HEAD.length; n++)
			rhead.append(";" + HEAD[n]);

		StringBuffer rline= new StringBuffer();
		rline.append(row[0]);
		// A null or empty cell appends only the ';' separator, so the data line keeps one column
		// for each header.
		for(n= 1; n < HEAD.length; n++) {
			rline.append(";");
			if(row[n] == null || row[n].length() == 0) continue;
			rline.append(row[n]);
		}

		// The insert script is "$rt()" followed by a block in angle brackets holding a header line
		// and a data line separated by HPage.NL; every table write in this class uses this form.
		script= "$rt()" + '<' + HPage.NL
		+ rhead.toString() + HPage.NL
		+ rline.toString() + HPage.NL
		+ '>';
		ss.z(script);
		if(ss.hasErrors()) return;

		Date today= new Date();
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String rdate= sdf.format(today);
		// The second row, keyed by user, records the site, the remote address and the registration
		// time as "yyyy-MM-dd HH:mm".
		String shead= HEAD[USER] + "; Site; RHost; Reg Date";
		String srow= "'" + user + "'; '" + site
		+ "'; '" + rhost + "'; '" + rdate + "'"
		;

		// An end date is added only when SC.reg_days is positive, counted from now by SC.enddate.
		if(SC.reg_days > 0) {
		Date ed= SC.enddate(today, SC.reg_days);
		edate= sdf.format(ed);
		shead += "; End Date"; srow += "; '" + edate + "'";
		}

		// The " DB" suffix matters later: pay_register and extend choose space and price by
		// checking endsWith("DB").
		service= SC.service + " DB";
		shead += "; Service"; srow += "; '" + service + "'";

		int space= 1;
		shead += "; Space"; srow += "; '" + space + "'";

		script= "$rt()" + '<' + HPage.NL
		+ shead + HPage.NL
		+ srow + HPage.NL
		+ '>';

		ss.z(script);

		if(ss.hasErrors()) return;
		// The password is written while the account base is still open; the base is closed before
		// registerSite, which opens the catalogue itself.
		registerUPassword();
		ss.closeBase();
		registerSite();
		if(SC.mhost != null)
			bmail= sendMail();

		hp.open("Welcome");
		pw.println("Dear " + HPage.toHtml(par[FIRST_NAME]) + " " + HPage.toHtml(par[LAST_NAME]) + ",<br/>");
		pw.println("you have registered at " + SC.service + ",<br/>");
		pw.println("email with login data is sent to '" + HPage.toHtml(par[EMAIL]) + "'.<br/>");

		if(mailtouser == 2 || (mailtouser == 1 && bmail))
			pw.println("Thank you and come again.<br/>");
		else toLogin();
	}
	/**
	 * Keeps at most the last six characters of a random int's decimal text: -123456789 gives
	 * "456789", and -12345 (six characters) loses the sign to give "12345", so the result is
	 * always digits.
	 */
	void registerUPassword() throws IOException, ServletException {
		SecureRandom r= new SecureRandom();
		int n= r.nextInt();

		passw= Integer.toString(n);
		if(passw.length() > 6) 
			passw= passw.substring(passw.length() - 6);
		else if(passw.startsWith("-"))
			passw= passw.substring(1);

		String script= "User:'" + user + "'" + "("
		+ "Role:'" + role + "'" + ", "
		+ "Password:'" + passw + "'"
		+ ");";

		ss.z(script);
	}
	/**
	 * Copies the sample index.html and code.gif into sitedir/<site>/, then adds four catalogue
	 * rows (site folder, index page, images folder, image), each with access 'user':30 and the
	 * user as creator.
	 */
	void registerSite() throws IOException, ServletException {
		String fileh0= sitedir + "/sample/index.html";
		String fileh1= sitedir + "/" + site + "/index.html";
		FV.copyFile(SC.rootPath + SC.datadir + fileh0, SC.rootPath + SC.datadir + fileh1);
		String filei0= sitedir + "/sample/images/code.gif";
		String filei1= sitedir + "/" + Code.rus2eng(user) + "/images/code.gif";
		FV.copyFile(SC.rootPath + SC.datadir + filei0, SC.rootPath + SC.datadir + filei1);

		ss.closeBase();
		ss.modifyBase(SC.catalogue);
		script= "$rt()" + '<' + HPage.NL
		+ "%Theme; Access; %Type; Value; Creator" + HPage.NL
		+ sitedir + ":" + user + "; '" + user + "':" + 30 + "; ; ;" + user + HPage.NL
		+ sitedir + ":" + user + ":index.html; '" + user + "':" + 30
		+ "; HTML; '" + fileh1 + "'; " + user + HPage.NL
		+ sitedir + ":" + user + ":images; '" + user + "':" + 30
		+ "; ; ;" + user + HPage.NL
		+ sitedir + ":" + user + ":images:code.gif; '" + user + "':" + 30
		+ "; Anyfile; '" + filei1 + "'; " + user + HPage.NL
		+ '>';
		ss.z(script);
		if(ss.hasErrors()) return;
	}
	/**
	 * Order-based registration: Service, Sum, In and Date are read from the order before the
	 * payment base is closed, because later steps switch to the account base and back to payment.
	 */
	void pay_register() throws IOException, ServletException {
		service= ss.base().attrTerm(torder, "Service");
		String sum= ss.base().attrTerm(torder, "Sum");
		String in= ss.base().attrTerm(torder, "In");
		String date= ss.base().attrTerm(torder, "Date");
		ss.closeBase();

		int n;

		gcontrol= false;

		for(n= 0; n < HEAD.length; n++) {
			par[n]= req.getParameter(HEAD[n]);
			row[n]= fromHtmlTerm(n);
		}
		user= par[USER];
		site= Code.rus2eng(user);
		rhost= req.getRemoteAddr();

		ss.modifyBase(SC.account);

		if(parError()) return;

		StringBuffer rhead= new StringBuffer();
		rhead.append(HEAD[0]);
		for(n= 1; n < HEAD.length; n++)
			rhead.append(";" + HEAD[n]);

		StringBuffer rline= new StringBuffer();
		rline.append(row[0]);
		for(n= 1; n < HEAD.length; n++) {
			rline.append(";");
			if(row[n] == null || row[n].length() == 0) continue;
			rline.append(row[n]);
		}

		script= "";

		boolean buser= ss.base().has(HEAD[USER], row[USER]);
		if(buser) script	= HEAD[USER] + ":" + row[USER] + " ~;" + HPage.NL;

		script	+= "$rt()" + '<' + HPage.NL
		+ rhead.toString() + HPage.NL
		+ rline.toString() + HPage.NL
		+ '>';

		ss.z(script);
		if(ss.hasErrors()) return;

//calculate end date by date, in, sum, service
		Date today= new Date();
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String rdate= sdf.format(today);
		String shead= HEAD[USER] + "; Site; RHost; Reg Date";
		String srow= "'" + user + "'; '" + site
		+ "'; '" + rhost + "'; '" + rdate + "'"
		;

		// The end date comes from the order date, sum and In value through Pay.enddate, with In
		// treated as 0 when absent; space follows the DB suffix of the ordered service.
		Date d= sdf.parse(date, new ParsePosition(0));
		float nsum= Float.parseFloat(sum);
		int nin= 0;
		if(in != null) nin= Integer.parseInt(in);
		Date ed= Pay.enddate(d, nsum, nin, service);
		edate= sdf.format(ed);
		int space= Pay.fsserv_space;
		if(service.endsWith("DB")) space= Pay.dbserv_space;

		// Storing the order on the user row is what lets extend find the user from an order later.
		shead += "; End Date; Service; Space; Order"; 
		srow += "; '" + edate + "'; '" + service + "'; '" + space + "'; '" + order + "'";

		script= "$rt()" + '<' + HPage.NL
		+ shead + HPage.NL
		+ srow + HPage.NL
		+ '>';
		ss.z(script);
		if(ss.hasErrors()) return;

		registerUPassword();
		ss.closeBase();
		// Marks the order STATUS[8], so a later visit with the same order is redirected to the
		// menu instead of registering again.
		ss.modifyBase(Pay.payment);
		shead= "Order; Status";
		srow= Name.toQuote(order) + "; '" + Pay.STATUS[8] + "'";
		script= torder + " ~ (Status:);" + HPage.NL
		+ "$rt()" + '<' + HPage.NL
		+ shead + HPage.NL
		+ srow + HPage.NL
		+ '>';
		ss.z(script);
		if(ss.hasErrors()) return;

		ss.closeBase();

		if(!buser) registerSite();
		if(SC.mhost != null)
			bmail= sendMail();

		hp.open("Welcome");
		pw.println("Dear " + HPage.toHtml(par[FIRST_NAME]) + " " + HPage.toHtml(par[LAST_NAME]) + ",<br/>");
		pw.println("you have registered at " + SC.service + ",<br/>");
		pw.println("email with login data is sent to '" + HPage.toHtml(par[EMAIL]) + "'.<br/>");
		pw.println("Nevertheless, you can login even now.<br/>");
		toLogin();
	}
	/**
	 * Posts to /login with the new username and password prefilled; the local serPath hides the
	 * field that points back to this form.
	 */
	void toLogin() throws IOException {
		String serPath= req.getContextPath()+ SC.servletPath + "/login";
		pw.println("<p><form action='" + serPath + "' method='" + SC.postas + "'>");
		pw.println("Username:<br/>");
		pw.println("<input type='text' title='Username' name='us' value='" + user + "'/>");
		pw.println("<br/>");
		pw.println("Password:<br/>");
		pw.println("<input type='password' title='Password' name='ps' value='" + passw + "'/>");
		pw.println("<p>");
		pw.println("<input type='submit' value='Login'/>");
		pw.println("</p>");
		pw.println("</form></p>");
		hp.close();
	}
	/**
	 * Extends a subscription: orders with In equal to "1" are refused, and the user is found
	 * through the Order column in the account base.
	 */
	void extend() throws IOException, ServletException {
		String in= ss.base().attrTerm(torder, "In");
		if(in.equals("1")) {
			hitcount++;
			hp.show("Error", "You do not have right to extend subscription.<br/>");
			return;
		}
		service= ss.base().attrTerm(torder, "Service");
		String sum= ss.base().attrTerm(torder, "Sum");
		String date= ss.base().attrTerm(torder, "Date");
		ss.closeBase();

		ss.modifyBase(SC.account);

		String user= ss.base().attrTerm("Order:'" + order + "'", "User");
		if(user == null) {
			hitcount++;
			hp.show("Error", "You are not registered yet.<br/>");
			return;
		}
		String tuser= "User:'" + user + "'";

		String service0= ss.base().attrTerm(tuser, "Service");
		edate= ss.base().attrTerm(tuser, "End Date");
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d= sdf.parse(date, new ParsePosition(0));
		Date ed= sdf.parse(edate, new ParsePosition(0));
		// The new order's date must not lie after the old end date; otherwise the old subscription
		// counts as expired.
		if(d.after(ed)) {
			hitcount++;
			hp.show("Error", "Your old subscription is expired already.<br/>");
			return;
		}

		// The unused time is turned into money: the base price plus the DB price (if the old
		// service had DB), multiplied by whole segments left. Because time0/time_segment is long
		// division, 2.5 segments count as 2. The new end date is then computed from the order date
		// with this credit added to the paid sum.
		long time0= ed.getTime() - d.getTime();
		float nsum0= Pay.fs_price;
		if(service0.endsWith("DB")) nsum0 += Pay.db_price;
		nsum0 *= time0/Pay.time_segment;
		float nsum= Float.parseFloat(sum);
		nsum += nsum0;
		ed= Pay.enddate(d, nsum, 0, service);
		edate= sdf.format(ed);

		int space= Pay.fsserv_space;
		if(service.endsWith("DB")) space= Pay.dbserv_space;

		String shead= HEAD[USER] + "; End Date; Service; Space";
		String srow= "'" + user + "'; '" + edate + "'; '" + service + "'; '" + space + "'";

		// Rewrites the user's End Date, Service and Space (the statement also names Rest), then
		// marks the order STATUS[8] and redirects to the menu home.
		script= tuser + " ~ (End Date:, Service:, Space:, Rest:);" + HPage.NL
		+ "$rt()" + '<' + HPage.NL
		+ shead + HPage.NL
		+ srow + HPage.NL
		+ '>';
		ss.z(script);

		if(ss.hasErrors()) return;
		ss.closeBase();

		ss.modifyBase(Pay.payment);
		shead= "Order; Status";
		srow= Name.toQuote(order) + "; '" + Pay.STATUS[8] + "'";
		script= torder + " ~ (Status:);" + HPage.NL
		+ "$rt()" + '<' + HPage.NL
		+ shead + HPage.NL
		+ srow + HPage.NL
		+ '>';
		ss.z(script);

		if(ss.hasErrors()) return;

		ss.closeBase();

		String url= req.getContextPath() + SC.servletPath + "/menu?do=home";
		url= res.encodeRedirectURL(url);
		res.sendRedirect(url);
	}
	/**
	 * Checks in order: field flags, then reuse limits when regrole is not 0, then email, name
	 * characters, reserved names, existing user and existing site. Each failure shows a page and
	 * returns true, and the callers then stop.
	 */
	boolean parError() throws IOException {
		if(gcontrol) {
			hp.open("Error");

			StringBuffer sbe= new StringBuffer();
			StringBuffer sbt= new StringBuffer();
			int nt= 0;
			int ne= 0;
			for(int i= 0; i < tcontrol.length; i++) {
				if(econtrol[i]) {
					ne++;
					if(ne > 1)
						sbe.append(", ");

					if(i == 0) sbe.append("'" + ausername + "'");
					else sbe.append("'" + HEAD[i] + "'");
				}
				if(tcontrol[i]) {
					nt++;
					if(nt > 1)
						sbt.append(", ");

					if(i == 0) sbt.append("'" + ausername + "'");
					else sbt.append("'" + HEAD[i] + "'");
				}
			}

			if(sbe.length() > 0) {
				pw.print("Empty fields: ");
				pw.print(sbe);
				pw.println(".<br/>");
			}

			if(sbt.length() > 0) {
				pw.print("Insufficient data (type or size) in fields: ");
				pw.print(sbt);
				pw.println(".<br/>");
			}

			pw.println("Please, go back and enter correct values. <br/>");

			return true;
		}

		if(SC.regrole != 0){
		if(ss.base().has(HEAD[EMAIL], row[EMAIL])) {
			hp.show("Error", "You had tested this hosting already. Sorry.<br/>");
			return true;
		}
		if(ss.base().has("RHost", "'" + rhost + "'")) {
			// A negative result from ss.z means the query failed, and this refuses the request
			// without its own message; otherwise four or more users from the same remote address
			// are refused.
			int n= ss.z("$x = User:(RHost:'" + rhost +"')");
			if(n < 0) return true;
			n= ss.var("$x").size();
			if(n >= 4) {
				hp.show("Error", "You had tested this hosting already. Sorry.<br/>");
				return true;
			}
		}
		}

		// Email is a required field, so par[EMAIL] cannot be null here; only the presence of '@'
		// is checked.
		if(par[EMAIL].indexOf('@') < 0) {
			hp.show("Error", "The email '" + HPage.toHtml(par[EMAIL]) + "' is not correct.<br/>");
			return true;
		}
		if(uparError(par[USER]))
			return true;
		if("sysowner".equals(par[USER])
		|| "member".equals(par[USER])
		|| "guest".equals(par[USER])
		) {
			hp.show("Error", "The user '" + par[USER] + "' exists. Try to enter another name.<br/>");
			return true;
		}

		if(ss.base().has("User", row[USER])) {
			hp.show("Error", "The user '" + par[USER] + "' exists. Try to enter another name.<br/>");
			return true;
		}

		// Distinct user names can map to the same site name, so the derived site is checked
		// separately.
		if(ss.base().has("Site", "'" + site + "'")) {
			hp.show("Error", "The user like '" + user + "' exists. Try to enter another name.<br/>");
			return true;
		}

		return false;
	}
	boolean sendMail() {
		String smto= par[EMAIL];
		String serverName = req.getServerName();
		String login= "http://" + serverName;
		int port= req.getServerPort();
		if(port != 80)
			login += ":" + port;
		String contextPath = req.getContextPath();
		login += contextPath + SC.servletPath + "/menu";
		String mailContent= "You have registered at " + SC.service +".\n"
		+ "Please login using the following data:\n\n"
		+ "Username: " + user + "\n"
		+ "Password: " + passw + "\n\n"
		+ "Menu Address:\n" + login;
		String subject= "Feedback: "+ SC.service + " Registration";
		Sender sender= new Sender(SC.mhost, SC.mfrom, smto, null
		, subject, mailContent
		, SC.debug >= 2);
		sender.setAuthentication(SC.muser, SC.mpassw);
		String sError= "host= " +  SC.mhost + ", to= " + smto
		+ ", from= " + SC.mfrom;
		try {
			sender.send();
			return true;
		}catch(MessagingException exc) {
			SC.error(sError, exc);
			SC.wmail();
			return false;
		}catch(IOException exc) {
			SC.error(smto, exc);
			SC.wmail();
			return false;
		}
	}
	/**
	 * Tells SC.eventto who registered, with name, email, host plus context path, and user name.
	 */
	boolean eventMail() {
		String serverName = req.getServerName();
		String contextPath = req.getContextPath();
		String telbelorName= serverName + contextPath;

		String mailContent= par[FIRST_NAME] + " " + par[LAST_NAME]
		+ " with '" + par[EMAIL] + "' has been registered at " + telbelorName
		+ " as '" + user + "'";
		String subject= SC.service + ": New Registration";
		Sender sender= new Sender(SC.mhost, SC.mfrom, SC.eventto, null
		, subject, mailContent
		, SC.debug >= 2);
		sender.setAuthentication(SC.muser, SC.mpassw);
		String sError= "host= " +  SC.mhost + ", to= " + SC.eventto
		+ ", from= " + SC.mfrom;
		try {
			sender.send();
			return true;
		}catch(MessagingException exc) {
			SC.error(sError, exc);
			SC.wmail();
			return false;
		}catch(IOException exc) {
			SC.error(SC.eventto, exc);
			SC.wmail();
			return false;
		}
	}
	/**
	 * Returns true after writing an error page. A colon is rejected when it directly follows
	 * another colon or stands first, since lastColon starts at -1: for "ab::c" the second colon at
	 * index 3 meets lastColon 2, and ":a" fails at index 0.
	 */
	boolean uparError(String parameter) throws IOException {
// Allows small Latin letters, digits, "_- " and single ':' separators.
		if(parameter == null) return false;
		int length= parameter.length();
		int p;
		int lastColon= -1;
		char c= 0;
		for(p= 0; p < length; p++) {
			c= parameter.charAt(p);

			if((c < 'a' || c > 'z') && (c < '0' || c > '9')) {
				if(c == ':') {
					if(lastColon == p - 1) {
						HPage.show(pw, "Error", "Unallowable '" + c + "' in '" + parameter + "'.");
						return true;
					}
					lastColon= p;
				}
				else {
					int n= "_- ".indexOf(c);
					if(n < 0) {
						HPage.show(pw, "Error", "Unallowable symbols (like '" + c + "') in '" + parameter + "'. Use small Latin letters.");
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Returns the field as it should appear in a script cell, with apostrophes turned into
	 * backticks inside single quotes: "O'Neil" becomes "'O`Neil'". A required field left empty
	 * returns null instead.
	 */
	String fromHtmlTerm(int i) {
		String term= par[i];
		tcontrol[i]= false;
		econtrol[i]= false;
		if(TYPES[i].charAt(1) == 'R'
		&& (term == null || term.length() == 0)) {
			gcontrol= true;
			econtrol[i]= true;
			return null;
		}

		// Optional fields get here even when empty; an empty 'C' value becomes "''".
		term= term.trim();
		if(TYPES[i].startsWith("N")) {
			if(!Name.isNumber(term) && !term.equals("#")) {
				gcontrol= true;
				tcontrol[i]= true;
			}
		}
		else if(TYPES[i].startsWith("C")) {
			if(term.length() > 250) {
				gcontrol= true;
				tcontrol[i]= true;
			}
			term= "'" + term.replace('\'', '`') + "'";
		}
		else {
			if(term.length() > 250) {
				gcontrol= true;
				tcontrol[i]= true;
			}
			if(!Name.isNumber(term))
				term= "'" + term.replace('\'', '`') + "'";
		}

		return term;
	}
}
