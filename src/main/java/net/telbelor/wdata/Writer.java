/*
 * Shows one record of a content as an HTML form and applies navigation or modification commands to
 * it. execute reads request parameters into fields through getParameters, then executeAccounted
 * checks the session user's access level and opens the base through the session. It then
 * dispatches to init, toGo, go, insert, update or delete. Its finally block does one of three
 * things: shows a handler error, lists fields that failed validation, or renders the record page
 * with recr and footer links. All request state lives in instance fields, so both entry points are
 * synchronized and an instance runs one request at a time.
 */
package net.telbelor.wdata;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sav.outfit.Fielder;
import sav.outfit.ZC;
import sav.z.Name;
import sav.z.Session;
import sav.z.User;
import sav.z.Warning;

/** The <code>Writer</code> class services 
all content maintenance operations (insert, update, delete).<br/>
It presents single record as an HTML form with parameters: <br/>
<code>g</code> for navigation commands (<code>first,back,next,last,go,tg</code>).
<code>p</code> for modification commands (<code>Insert,Update,Delete</code>).
<code>hc</code> for catalog. 
<code>h</code> for home.
<code>db</code> for data base name.
<code>c</code> for current content name (default is the first content name).
<code>r</code> for current record name (default is the first record).
<code>t</code> for the search text.
<br/>
The session must hold the objects 'telbelor.user' and 'telbelor.session' 
before the service is invoked.<br/> 

@see net.telbelor.wdata.HPage
*/
public class Writer implements SecureAction {

 /** Minimum user access level required by the service.<br/> 
*/
 public static int SECLEVEL = 40;

/** Default data base name.<br/>
*/
 public static String defaultdb;

 /** Operation codes. */
 static int INSERT = 1, UPDATE = 2, DELETE = 3;
 
/** Current data triple store name or alias.<br/>
*/ 
 String dbase = defaultdb;
 
 /**
  * Session taken from the 'telbelor.session' attribute; every base lookup and script goes through
  * it, and each branch of executeAccounted's finally block calls closeBase on it.
  */
 Session ss; 
 /**
  * Page writer created for each request over pw; recr, toGo and help open it with a title, and
  * executeAccounted closes it.
  */
 HPage hp; 
 /**
  * Last script passed to ss.z; it labels the warnings queued by recr and the errors reported at
  * the end of executeAccounted.
  */
 String  script;
 /**
  * Filled by recr with pairs of entries (script, then its warning array); flushed and cleared at
  * the end of executeAccounted.
  */
 Vector prevWarnings = new Vector();

 /**
  * Kept so insert, update and delete can read form fields and the session without extra
  * parameters.
  */
 HttpServletRequest  req;
 HttpServletResponse res;
 PrintWriter pw;

/** Current servlet path.
*/
 String serPath,

/** Link to the help page.
*/
helpUrl,

/** Request commands: <code>g</code> for navigation and <code>p</code> for modification.<br/>
Has default values:<br/>
get=<code>null</code>, post=<code>null<code>
*/ 
get,post,

/** Current content name, record name and search text.<br/>
Has default values:<br/>
content=<code>null</code>, text=<code>null</code>, record=<code>null</code>
*/
content,record,text,

/**  Url of the catalog. 
 */ 
 homecUrl,

/**  Url of the home page.
 */ 
 homeUrl;
 
 /**
  * Mark the current record as first or last in ntype order; handlers set them when they already
  * know, recr completes them and resets both after drawing the navigation bar.
  */
 boolean first, last;
 /**
  * Type number of the content from attrTypeN, passed to every firstN, nextN, backN and lastN call;
  * go switches to numeric search when it equals 37.
  */
 int ntype;
 /**
  * Parallel arrays indexed by column: head[0] is the key attribute. The first character of a
  * schema code selects N, C or default handling, and a second character 'R' marks a required
  * field.
  */
 String[] head, row, schema; // header, record, attr schema
 /**
  * Per-column validation flags set by fromHtmlField and fromHtmlTerm: econtrol marks a required
  * field left empty, tcontrol a value failing the number check or the 250-character limit.
  */
 boolean[] tcontrol, econtrol;
 /**
  * True when any column failed validation; executeAccounted clears it before dispatch and, when
  * set, replaces the record page with the list of failing fields.
  */
 boolean gcontrol;

/** Attribute name values.<br/>
When not <code>null</code>, provide the corresponding user's account
maintenance to control the data entry.<br/>
<code>auser</code> must match the indexed attribute (<code>head[0]</code>), 
otherwise it is ignored.
<code>apassw</code> names the password attribute and 
<code>arole</code> names the role attribute; both are hidden from the common fields.
 */
String  auser, arole, apassw; 
/**
 * Account values of the shown or submitted user: key value, password and role, read from the auser
 * entry when navigating and from the form on insert or update.
 */
String vuser, vpassw, vrole;

/**
 * Confirmation text printed once in red by executeAccounted, then set back to null.
 */
String done;
/**
 * Effective access level of this request; a value above 10 shows the edit form and permits p
 * commands.
 */
int access;
/**
 * Message set by a handler; when non-null, the finally block shows only this message, closes the
 * base and clears it.
 */
String serror;

 public Writer() throws IOException {}


/** Returns security level.<br/>
*/
public int secLevel() {
 return SECLEVEL;
}
 

 /** Defines security level as an integer or the security role
 name to look in the user data. 
 */ 
 static void setSecurityLevel(String value) {
  // A null value leaves the level unchanged; a value that is not an integer is taken as a role
  // name and mapped through User.access.
  if (value != null) {
   try { SECLEVEL = Integer.parseInt(value); } 
   catch(NumberFormatException exc) { SECLEVEL = User.access(value); }
  }
 }  


/** Sets the user account control attribute names.
*/
public void setAControl(String auser, String arole, String apassw) { 
 // auser is dropped again by init when it does not match the key attribute of the content.
 this.auser=auser;
 this.arole=arole;
 this.apassw=apassw;
}

/** Defines data base name.
*/
public void setDataBase(String dbase) {
 this.dbase = dbase;
}

 /**
  * Catalog, home, db and c are read only on a plain request with neither g nor p, so later
  * navigation and posts keep the content and links held in the fields; r and t are read on every
  * request and trimmed, and a missing r keeps the previous record.
  */
 void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {
 
  serPath = req.getContextPath() + req.getServletPath();
  // Encoding keeps the session id in generated form actions and links when cookies are not used.
  serPath = res.encodeURL(serPath);
  helpUrl = serPath + "?g=Help";

  get  = req.getParameter("g");
  post = req.getParameter("p");

  if (get == null && post == null) {
    
   homecUrl = HPage.local(req.getParameter("hc")); 	
   homecUrl = res.encodeURL(homecUrl);
   
   homeUrl = HPage.local(req.getParameter("h")); 
   // Without h the home link falls back to the relative path 'menu'.
   if (homeUrl == null) homeUrl = "menu";
   homeUrl = res.encodeURL(homeUrl);

   String s = req.getParameter("db");
   if (s != null) dbase = s;
   
   content = req.getParameter("c");
  }
  
  String s = req.getParameter("r");
  if (s != null) {
   record = s;
   record = record.trim();
  }
  text = req.getParameter("t");
  if (text != null) text = text.trim();
 }

 /**
  * Parameters must be read before executeAccounted, which relies on get, post, content, record and
  * text already being set.
  */
 public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
  getParameters(req,res);
  executeAccounted(req,res);
 }

/** Runs the request with the parameters already read.<br/>
*/
public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws IOException {
 
  this.req = req;
  this.res = res; 

  pw = res.getWriter();
  // No session is created here; the user and session attributes must already be stored in it.
  HttpSession ses=req.getSession(false);
  User u = (User)ses.getAttribute("telbelor.user");
  // A user below SECLEVEL can still pass with a per-database level stored in u.context under the
  // dbase name, which must be at least 10; for example a context value of 10 passes but allows
  // reading only, since writes need more than 10.
  if (SECLEVEL > 0 && (u == null || u.access() < SECLEVEL)) { 
   Integer da = u!=null? (Integer)u.context.get(dbase): null;
   if (da == null || da.intValue() < 10) {   
    HPage.show(pw, "Error", "Non-authorized access."); 
    return;
   }
   access = da.intValue();
  }
  else access = u.access();
  // Modification commands need a level above 10, so a level of exactly 10 is read-only.
  if (post != null && access <= 10) {
   HPage.show(pw, "Error", "Non-authorized 'write' access.");
   return;
  }
  // nameError and pathError print their own message when they reject the content or base name.
  if (HPage.nameError(pw, content) || HPage.pathError(pw, dbase)) return;
// Session for the triple:
  ss = (Session)ses.getAttribute("telbelor.session"); 
  // The instance is reused across requests, so a stale true would show the previous validation
  // report again.
  gcontrol=false;
  try {
   hp = new HPage(pw); 
   // The base under SC.datadir plus dbase is opened with exploreBase before any command;
   // modifyBase is called in addition only for p commands.
   ss.exploreBase(SC.datadir + dbase);
   
   if (post == null) {
    // A request without g loads the first record through init; 'tg' shows the go form and any
    // other g value goes to go.
    if (get == null) init();
    else if (get.equals("tg")) toGo();
    else go();
   }
   else {
    ss.modifyBase(SC.datadir + dbase);
    
    // A p value other than Insert, Update or Delete runs no handler, and the page is still
    // rendered by the finally block.
    if (post.equals("Insert")) insert();
    else if (post.equals("Update")) update();
    else if (post.equals("Delete")) delete();
   }
  }
  catch (Exception e) {
   // The exception goes to SC.error with the query string, then SC.wmail; it is printed on the
   // page only when SC.debug is at least 1, and the finally block still renders afterwards.
   SC.error(req.getQueryString(),e); 
   SC.wmail();
   if (SC.debug >=1) hp.println(e.toString() + "<br/>");
  }
  finally {
   // The return inside finally ends the request here, so neither the record page nor the footer
   // links are written.
   if (serror != null) {
    ss.closeBase();
    HPage.show(pw, "Error", serror);
    serror=null;
    return;
   }
   
   // Validation failures replace the record page; the page asks the user to go back and re-enter
   // the values.
   if (gcontrol) {
    ss.closeBase();
    hp.open("Error");
    StringBuffer sbe = new StringBuffer();
    StringBuffer sbt = new StringBuffer();
    int nt=0, ne=0;
    // A column flagged in econtrol is listed only as empty. For example, with head {name, age}, a
    // required name left empty and age 'x' under an N schema, the page lists 'name' under Empty
    // fields and 'age' under Insufficient data.
    for (int i=0; i < tcontrol.length; ++i) {
     if (econtrol[i]) {
      if (++ne > 1) sbe.append(", ");
      sbe.append("'"+head[i]+"'");
     }
     else if (tcontrol[i]) {
      if (++nt > 1) sbt.append(", ");
      sbt.append("'"+head[i]+"'");
     }
    }
    if (sbe.length() > 0) {
     pw.print("Empty fields: ");
     pw.print(sbe);
     pw.println(".<br/>");
    }
    if (sbt.length() > 0) {
     pw.print("Insufficient data (type or size) in fields: ");
     pw.print(sbt);
     pw.println(".<br/>");
    }
   
    pw.println("Please, go back and enter correct values. <br/>");

    hp.close(); return;
   }
   // The record page is built before closeBase so warnings raised by recr's neighbour lookups are
   // queued; it is skipped when errors are pending, when no content is set, and for 'tg', whose
   // form is already the whole page.
   if (!ss.hasErrors() && content != null && (get == null || !get.equals("tg"))) 
    recr(); // build page first for warning report

   ss.closeBase();
   if (ss.getCommutator().isOff()) hp.println("Process was interrupted by Web server.<br/>"); 
   // The errors are read before clearWarnings is called.
   sav.z.Error[] errors = ss.errors();
   ss.clearWarnings();
// Send warnings/errors:
   if (prevWarnings.size() > 0) {
    SC.warn(HPage.message(null, prevWarnings.toArray(), false) );
    SC.wmail();
    if (SC.debug >=1) pw.println(HPage.message(null, prevWarnings.toArray(), true));
    prevWarnings.clear();
   }
   if (errors.length > 0) {
    SC.warn(HPage.message(script, errors, false) );
    SC.wmail();
    if (SC.debug >=1) pw.println(HPage.message(script, errors, true));
   }
   if (done != null) {
    pw.println("<small><font color='red'>" + HPage.toHtml(done) + ".</font></small><br/>");                         
    done=null;
   }
   hp.println("<small>");
   // Access keys are numbered from 1 over the links present, so when only Home is shown it gets
   // key 1.
   int n = 0;
   if (homecUrl != null) 
    hp.println("<a href='" + HPage.toHtml(homecUrl) + "' accesskey='" + (++n) + "' method='" + SC.postas + "'>Catalogue</a><br/>");
   if (homeUrl != null) 
    hp.println("<a href='" + HPage.toHtml(homeUrl) + "' accesskey='" + (++n) + "'>Home</a><br/>");
   hp.println("</small>");
   hp.close(); 
  }
 }

 /**
  * Sets up head, schema, the two control arrays, ntype and the first record, which every other
  * handler relies on. It runs only on a plain request, so later requests reuse these fields;
  * without c it takes the first '$Content' entry.
  */
 void init() throws IOException {
  if (content == null) {
   content = ss.base().first("$Content");
   if (content == null) {
    hp.show("Error", "Undetermined content."); return;
   }
  }
  head   = ss.base().header(content);
  // A header lookup error means the content does not exist; the other fields stay unset and recr
  // is skipped because errors are pending.
  if (ss.hasErrors()) return; // Content doesn't exist

  // Single-column content has an empty header, so the content name itself becomes the only column.
  if (head.length == 0) { 
// It's single column content:
   head = new String[1];
   head[0] = content;
  }
  // Account control applies only when the key attribute is the auser attribute, compared ignoring
  // case; once cleared it stays cleared for this instance.
  if (auser != null && !auser.equalsIgnoreCase(head[0])) auser = null;
  schema = ss.base().be().attrTypes(content, head);

// Element has index correspoding to head[], 1-state element is a problem for the element:
  tcontrol = new boolean[schema.length]; // tcontrol[i] == false be default
  econtrol = new boolean[schema.length]; // econtrol[i] == false be default
  
  ntype = ss.base().be().attrTypeN(content, content);
  // first is set only when the content has a record at all.
  record = ss.base().be().firstN(content, ntype);
  vuser = null;
  vrole = null;
  if (record != null) first = true; 
  row = ss.base().row(content + ":" + record, head);
  // Account values are read from the auser entry whose name is the key value of the shown row.
  if (auser != null && row[0] != null) {
   vuser = row[0];
   if (apassw != null) vpassw = ss.base().attrValue(auser+":"+vuser, apassw);
   if (arole != null) {
    vrole = ss.base().attrValue(auser+":"+vuser, arole);
    vrole = User.pureRole(vrole);
   }
  }
 }
 
 /**
  * Search form posting g=go with the current record as the initial text; it clears helpUrl.
  */
 void toList() throws IOException {
  hp.open("List");
  pw.println("<form action='" + serPath + "' method='" + SC.postas + "'>");
  pw.println("<input type='hidden' name='g' value='go'/>"); 
  String title = HPage.toHtml(content);
  pw.println(title + ":<br/>");
  pw.println("<input type='text' title='" + title + "' name='t' value='" + HPage.toHtmlTerm(record) + "'/>");         
  pw.println("<br/>");
  pw.println("<input type='submit' value='OK'/>");
  pw.println("</form>");
  helpUrl = null;
 }
 
 /**
  * Renders the record page: navigation bar, record title, and the fields. Users above level 10
  * also get the edit form with Insert, Update and Delete buttons, and role radios are added under
  * account control. first and last are completed here by comparing the record with firstN and
  * probing nextN.
  */
 void recr() throws IOException {
  
  if (!first) {
   String record1 = ss.base().be().firstN(content, ntype);
   if (record1 != null && record1.equals(record)) first=true;
  }
  if (!last)  {
   String record1 = ss.base().be().nextN(content, record, ntype);
   last = record1==null;
  }
  
  // Warnings from these lookups are queued with the current script instead of being printed, since
  // the page body is being written.
  Warning[] warnings = ss.errors(); 
  if (warnings.length > 0) { 
   ss.clearWarnings();
   prevWarnings.add(script);
   prevWarnings.add(warnings);
  }
  
  hp.open("Record");

  // The bar appears only when a record exists and is not the only one; on the first of several
  // records the << and < cells are blank and only go, > and >> are links.
  if (record != null && !(first && last)) {
  
   pw.println("<table>");
   pw.println("<tr><td width='20' align='left'>");
   if (!first) {
    String href = serPath + "?g=first" + "&r=" + HPage.toQuery(record);
    pw.println("<a href='" + href + "'>&lt;&lt;</a>");         
    pw.println("</td><td width='8' align='left'>");
    href = serPath + "?g=back" + "&r=" + HPage.toQuery(record);
    pw.println(" <a href='" + href + "'>&lt;</a>");         
   }
   else pw.println("&nbsp;&nbsp;</td><td width='8' align='left'>&nbsp;");
   pw.println("</td><td width='16' align='center'>");
   if (first && last) pw.println("&nbsp;&nbsp;");
   else {
    String href = serPath + "?g=tg" + "&r=" + HPage.toQuery(record);
    pw.println(" <a href='" + href + "'>go</a>");
   }  
   pw.println("</td><td width='8' align='right'>");
   if (!last) {
    String href = serPath + "?g=next" + "&r=" + HPage.toQuery(record);
    pw.println(" <a href='" + href + "'>&gt;</a>");         
    pw.println("</td><td width='20' align='right'>");
    href = serPath + "?g=last" + "&r=" + HPage.toQuery(record);
    pw.println(" <a href='" + href + "'>&gt;&gt;</a>");         
   }
   else pw.println("&nbsp;</td><td width='20' align='right'>&nbsp;&nbsp;");
    
   // Reset so the flags do not carry over to the next request of this instance.
   first = false; last = false; 
   pw.println("</td></tr>");    
   pw.println("</table>");
  }
  
  if (record != null) {
   pw.println(HPage.toHtmlTerm(record));
   pw.println("<br/>");
  }

  if (access > 10) {
   pw.println("<form action='" + serPath + "' method='" + SC.postas + "'>");
   // The hidden r carries the original key, which lets update detect a changed key.
   if (record != null) pw.println("<input type='hidden' name='r' value='" + HPage.toHtml(record) + "'/>");
  }

  for (int i = 0; i < head.length; ++i) { 
   // Under account control the password and role columns are skipped here and drawn below; column
   // 0 is always drawn.
   if (auser == null || i == 0 || 
       (!head[i].equalsIgnoreCase(apassw) && !head[i].equalsIgnoreCase(arole))) 
   {
    if (schema[i].charAt(1) == 'R') pw.print("*");
    if (i == 0) pw.println("<b>" + head[i] + ":" + "</b>");
    else pw.println(head[i] + ":");
    pw.println("<br/>");
    // The key value is escaped with toHtmlTerm, other columns with toHtmlField; the 250 maxlength
    // matches the server-side limit.
    if (row[i] == null) 
     pw.println("<input type='text' title='" + head[i] + "' maxlength='" + 250 + "' name='" + head[i] + "'/>"); 
    else if (i == 0)   
     pw.println("<input type='text' title='" + head[i] + "' maxlength='" + 250 + "' name='" + head[i] + "' value='" + HPage.toHtmlTerm(row[i]) + "'/>"); 
    else   
     pw.println("<input type='text' title='" + head[i] + "' maxlength='" + 250 + "' name='" + head[i] + "' value='" + HPage.toHtmlField(row[i]) + "'/>"); 
   
    pw.println("<br/>");
   }
  }
  if (apassw != null) {
   pw.println(apassw + ":<br/>");
   pw.println("<input type='text' title='" + apassw + "' maxlength='" + 250 + "' name='" + apassw + "' value='" + HPage.toHtmlField(vpassw) + "'/>");
   pw.println("<br/>");
  }  
  if (arole != null) {
   pw.println(arole + ":<br/>");
   pw.print("<input type='radio' title='" + arole + "' name='" + arole + "' value='none'");
   if ("none".equals(vrole)) pw.print("  checked='checked'");
   pw.println("/> None<br/>");

   pw.print("<input type='radio' title='" + arole + "' name='" + arole + "' value='read'");
   if ("read".equals(vrole)) pw.print("  checked='checked'");
   pw.println("/> Reader<br/>");
   // The 'guest' account, whose key is stored quoted, is offered only the None and Reader roles;
   // insert and update reject any higher role for it.
   if (!"'guest'".equals(vuser)) {
    pw.print("<input type='radio' title='" + arole + "' name='" + arole + "' value='write'");
    if ("write".equals(vrole)) pw.print("  checked='checked'");
    pw.println("/> Writer<br/>");
    pw.print("<input type='radio' title='" + arole + "' name='" + arole + "' value='edit'");
    if ("edit".equals(vrole)) pw.print("  checked='checked'");
    pw.println("/> Editor<br/>");

    pw.print("<input type='radio' title='" + arole + "' name='" + arole + "' value='manage'");
    if ("manage".equals(vrole)) pw.print("  checked='checked'");
    pw.println("/> Manager<br/>");

    pw.print("<input type='radio' title='" + arole + "' name='" + arole + "' value='admin'");
    if ("admin".equals(vrole)) pw.print("  checked='checked'");
    pw.println("/> Administrator<br/>");
   }
  }
  if (access > 10) {
   pw.println("<p>");
   pw.println("<input type='submit' name='p' value='Insert'/>");         
   pw.println("<input type='submit' name='p' value='Update'/>");         
   pw.println("<input type='submit' name='p' value='Delete'/>");         
   pw.println("</p>");
   pw.println("</form>");
  }
  else pw.println("<br/>");
  pw.println("<small>All * fields are required.</small><br/>");
 }

 /**
  * Builds a row from the form and validates it, rejecting duplicate keys and a '#' user name. It
  * then passes a $rt() script holding a header line and a value line to ss.z. After that aControl
  * runs and '#' placeholders in numeric columns are replaced with values from ss.base().last.
  */
 void insert() throws IOException {
  first = false; last = false; 
  vuser = null; vpassw=null;  vrole=null; 
  for (int i = 0; i < head.length; ++i) {
   row[i] = req.getParameter(head[i]);
   // Each column converter may set gcontrol; the check comes only after the loop, so every failing
   // field is reported together.
   if (i == 0) row[i] = fromHtmlTerm(i);
   else row[i] = fromHtmlField(i);
  }
  if (auser != null) vuser = row[0];
  
  if (arole != null) {
   vrole = req.getParameter(arole);
   if ("'guest'".equals(vuser) && User.access(vrole) > 10) {
    serror = "Excessive role for the 'guest'.";
    return;
   } 
  }
  if (apassw != null) {
   vpassw = req.getParameter(apassw); 
   vpassw = HPage.fromHtmlTerm(vpassw);
  }
  // Returning with gcontrol set lets the finally block list the failing fields.
  if (gcontrol) return;
  if ( ss.base().has(content, row[0]) ) {
   serror = "The '" + HPage.toHtmlTerm(row[0]) + "' exists already.<br/>";
   return;
  }
  if (auser != null && row[0].equals("#")) {
   serror = "Undefinite '#' user name.<br/>";
   return;
  }  
  // Empty values leave an empty slot so positions stay aligned with the header; for example, row
  // {'ann', null, 5} gives 'ann';;5 under the header line name;mail;age.
  StringBuffer sb = new StringBuffer();
  sb.append(row[0]);
  for (int i = 1; i < head.length; ++i) {
   sb.append(";");
   if (row[i] != null && row[i].length() != 0) sb.append(row[i]);
  }
// and send script:
  StringBuffer sb0 = new StringBuffer();
  sb0.append(head[0]);
  for (int i = 1; i < head.length; ++i) {
   sb0.append(";"+head[i]);
  }
  
  script = "$rt()<" + HPage.NL + sb0.toString() + HPage.NL +
                  sb.toString() + HPage.NL + ">";
  ss.z(script);
  if (ss.hasErrors()) return;
  aControl();
// fix record value for the correct return:
  record = row[0];

  // A '#' key in a numeric column is read back with ss.base().last so the page shows the actual
  // number, and the new record is marked last.
  if (row[0].equals("#") && schema[0].startsWith("N")) {
   row[0] = ss.base().last(content);
   last = true;
   record = row[0];
  }
  for (int i=1; i < row.length; ++i) {
   if ("#".equals(row[i]) && schema[i].startsWith("N")) row[i] = ss.base().last(head[i]);
  } 
  
  if (!ss.hasErrors()) done = "- Inserted: " + record;
 }

 /**
  * Handles the form like insert, then passes content:record ~ ; for the original key from r to
  * ss.z before sending the same $rt() script. A changed key is accepted only when no record
  * already has it.
  */
 void update() throws IOException {
  first = false; last = false; 
  vuser = null; vpassw=null;  vrole=null;

  for (int i = 0; i < head.length; ++i) {
   row[i] = req.getParameter(head[i]);
   if (i == 0) row[i] = fromHtmlTerm(i);
   else row[i] = fromHtmlField(i);
  }
  if (auser != null) vuser = row[0];
  if (arole != null) vrole = req.getParameter(arole);
  if ("'guest'".equals(vuser) && User.access(vrole) > 10) {
   serror = "Excessive role for the 'guest'.";
   return;
  }

  if (apassw != null) {
   vpassw = req.getParameter(apassw); 
   vpassw = HPage.fromHtmlTerm(vpassw);
   // An empty password is treated as absent, so aControl adds no password line.
   if (vpassw != null && vpassw.length() == 0) vpassw = null;
  }
  if (gcontrol) return;

  // The duplicate check applies only when the key was changed from the original record.
  if ( !row[0].equals(record) && ss.base().has(content, row[0]) ) {
   serror ="The '" + HPage.toHtmlTerm(row[0]) + "' exists already.<br/>";
   return;
  }
  if (auser != null && row[0].equals("#")) {
   serror = "Undefinite '#' user name.<br/>";
   return;
  }
  
  // The signed-in user's own entry is refused here; vuser is compared with the user name wrapped
  // in quotes.
  if (auser != null) {
   User u; HttpSession ses=req.getSession(false);
   if ((u = (User)ses.getAttribute("telbelor.user")) != null &&
        vuser.equals("'"+u.name()+"'")) {
    serror = "Use 'profile' service to edit yourself data.<br/>";
    return;
   }
  }
  // When the original record is not in the base, its unquoted name must pass nameError, which
  // prints its own message.
  if (record != null && !ss.base().has(content, record) && HPage.nameError(pw, ZC.noQuotes(record))) return;
  script = content + ":" + record + " ~ ;";
  ss.z(script);
  if (ss.hasErrors()) return;
  ss.clearFailures(); // false confirmation if any

  StringBuffer sb = new StringBuffer();
  sb.append(row[0]);
  for (int i = 1; i < head.length; ++i) {
   sb.append(";");
   if (row[i] != null && row[i].length() != 0) sb.append(row[i]);
  }
// and send script:
  StringBuffer sb0 = new StringBuffer();
  sb0.append(head[0]);
  for (int i = 1; i < head.length; ++i) {
   sb0.append(";"+head[i]);
  }
  
  script = "$rt()<" + HPage.NL + sb0.toString() + HPage.NL +
                  sb.toString() + HPage.NL + ">";
  ss.z(script);
  if (ss.hasErrors()) return;
  aControl();

  if (row[0].equals("#") && schema[0].startsWith("N")) {
   row[0] = ss.base().last(content);
   last = true;
  }  
  for (int i=1; i < row.length; ++i) {
   if ("#".equals(row[i]) && schema[i].startsWith("N")) row[i] = ss.base().last(head[i]);
  }  
  record = row[0];
  
  if (!ss.hasErrors()) done = "- Updated: " + record;
 }

/** Sets the account control attributes of the written user the way Cancel sets a role.
*/
 void aControl() throws IOException {
  // Does nothing without account control. For the auser:vuser entry it builds a first line with
  // '~' naming the role and password attributes. It adds a role line only when vrole is non-null
  // and a password line only when vpassw is non-null, so a 'read' role with no password gives two
  // lines.
  if (auser == null) return;
  script = auser + ":" + vuser + " ~ (" + arole + ":, " + apassw + ":);" + HPage.NL;
  if (vrole != null) script += auser + ":" + vuser + " (" + arole + ":" + Name.toQuote(vrole) + ");" + HPage.NL;
  if (vpassw != null) script += auser + ":" + vuser + " (" + apassw + ":" + vpassw + ");";
  ss.z(script);
  ss.clearFailures();
 }

 void delete() throws IOException {
  first = false; last = false; 
  vuser = null; vpassw=null;  vrole=null; 
  
  // Only the key field is read; the other columns are not needed to identify the record.
  row[0] = req.getParameter(head[0]);
  row[0] = fromHtmlTerm(0);
  if (auser != null) vuser = row[0];
  
  if (gcontrol) return;
  record = row[0];

  if (auser != null) {
   User u; HttpSession ses=req.getSession(false);
   if ((u = (User)ses.getAttribute("telbelor.user")) != null  &&
        vuser.equals("'"+u.name()+"'")) {
    serror = "You can delete only other users.<br/>";
    return;
   }
  }
  // The following record is found before the script runs, so the page can move to it after the
  // delete.
  String record1 = ss.base().be().nextN(content, record, ntype);
  script = content + ":" + record + " ~";
  ss.z(script);
  if (ss.hasErrors()) return;
  done = "- Deleted: " + record;
  ss.clearFailures(); // drop failures left by the delete
// show the next record, or the last one when none follows:
  if (record1 == null) {
   // When the deleted record was the last one, the new last record is shown and flagged.
   record = ss.base().be().lastN(content, ntype);
   if (record != null) last = true;
  }
  else record = record1;
  row = ss.base().row(content + ":" + record, head);

  // The account values shown for the next record are read from its auser entry.
  if (auser != null) { // fetch values for inactive controls
   vuser = row[0];
   if (vuser != null) {
    if (apassw != null) vpassw = ss.base().attrValue(auser+":"+vuser, apassw);
    if (arole != null) {
     vrole = ss.base().attrValue(auser+":"+vuser, arole);
     vrole = User.pureRole(vrole);
    }
   }  
  }

  // Any error suppresses the deletion notice.
  if (ss.hasErrors()) done=null;
 }

  /**
   * Converts a submitted non-key value into script form; each comma-separated part from the
   * Fielder is checked and the parts are rejoined with commas. N columns keep parts as they are
   * and flag non-numbers; C columns always quote; other columns quote only non-numbers. Quotes
   * inside a value become backquotes, so O'Neil becomes 'O`Neil'. A required empty field sets
   * econtrol and returns null.
   */
  String fromHtmlField(int i) {
   String field = row[i];
   tcontrol[i]=false; econtrol[i]=false;
   if (schema[i].charAt(1) == 'R' && (field == null || field.length() == 0)) { 
    gcontrol = true; econtrol[i] = true; return null;
   }
   Fielder values = new Fielder(field, ',');
   values.passComment = false; // exclude for ',' value
   StringBuffer sb = new StringBuffer();
   while (values.hasNext()) {
    if (sb.length() != 0) sb.append(","); // for fields except the first one
    String value = values.nextField();
    if (schema[i].startsWith("N")) { // CUT NUMBERS
     if (!Name.isNumber(value)) { gcontrol=true; tcontrol[i]=true; }
     sb.append(value);
    }
    else if (schema[i].startsWith("C")) { // CUT CHARS:
     if (value.length() > 250) { gcontrol=true; tcontrol[i]=true; }
     sb.append("'"+value.replace('\'','`')+"'");
    }
    else { // CUT TERMS (default):
     if (value.length() > 250) { gcontrol=true; tcontrol[i]=true; }
     if (!Name.isNumber(value)) sb.append("'"+value.replace('\'','`')+"'");
     else sb.append(value);
    }   
   }
   return sb.toString();
  }  

  /**
   * Converts the key value after trimming. N columns accept a number or the '#' placeholder; C
   * columns always quote; other columns quote unless Name.isNumber, so ' Ann ' becomes 'Ann' in
   * quotes. A required empty key sets econtrol and returns null.
   */
  String fromHtmlTerm(int i) {

   String term = row[i];
   tcontrol[i]=false; econtrol[i]=false;
   if (schema[i].charAt(1) == 'R' && (term == null || term.length() == 0)) { 
    gcontrol = true; econtrol[i] = true; return null;
   } 
   term = term.trim();
   if (schema[i].startsWith("N")) { // ACCEPT '#':
    if (!Name.isNumber(term) && !term.equals("#")) { gcontrol=true; tcontrol[i]=true;}
   }
   else if (schema[i].startsWith("C")) { // CUT CHARS:
    if (term.length() > 250) { gcontrol=true; tcontrol[i]=true; }
    term = "'"+term.replace('\'','`')+"'";
   }
   else { // CUT TERMS (default):
    if (term.length() > 250) { gcontrol=true; tcontrol[i]=true; }
    if (!Name.isNumber(term)) term = "'"+term.replace('\'','`')+"'";
   }   
   return term;
  } 
 
 /**
  * Prints the go form posting g=go; executeAccounted skips recr for 'tg', so this form is the
  * whole page.
  */
 void toGo() throws IOException {
  hp.setTitle("Go");
  hp.open();
  pw.println("<form action='" + serPath + "' method='" + SC.postas + "'>");
  pw.println("<input type='hidden' name='g' value='go'/>"); 
  String title = HPage.toHtml(content);
  pw.println(title + ":<br/>");
  pw.println("<input type='text' title='" + title + "' name='t' value='" + HPage.toHtmlTerm(record) + "'/>");         
  pw.println("<br/>");
  pw.println("<input type='submit' value='OK'/>");
  pw.println("</form>");
  helpUrl = null;
 }

 /**
  * Prints editing instructions and clears helpUrl.
  */
 void help() throws IOException {
  hp.open("Help");
  pw.println("Before <i>Submit</i>:<br/>");
  pw.println("To <b>delete</b> record, it is enough to clear only first (key) attribute."); 
  pw.println("To <b>add</b> new record, first attribute value must be another.<br/>");
  pw.println("To <b>edit</b> current record, modify attributes besides first.<br/>");
  helpUrl=null;
 }

 /**
  * Handles navigation. For 'go' it searches for the typed text, quoted as fromHtmlTerm would quote
  * it, or as a number when ntype is 37; on a miss it shows the last record. first, back, next and
  * last move in ntype order from the current record. Any other g value just reloads the current
  * row, and account values are refreshed for the record shown.
  */
 void go() throws IOException {
  String s;
  if ("go".equals(get)) { // by "t" text field
   if (text != null && text.length() != 0) {
    s = null;
    if (ntype != 37) {
     // The text is quoted with backquotes in place of quotes, as fromHtmlTerm does, so O'Neil is
     // looked up as 'O`Neil'.
     if (ss.base().has(content, "'"+text.replace('\'','`')+"'")) s = Name.toQuote(text);
    }
    else { // search by natural number value: 
     if (!Name.isNumber(text)) { 
      serror = "Non recognizable number '" + HPage.toHtml(text) + "'<br/>";
      return;
     }
     if (ss.base().has(content, text)) s = text;
    }
    if (s != null) record = s;
    else { // set search results (last in the case):
     record = ss.base().be().lastN(content, ntype);
     last = true;
    }  
    row = ss.base().row(content + ":" + record, head);

    if (auser != null) { // fetch values for inactive controls
     vuser = row[0];
     if (vuser != null && apassw != null) vpassw = ss.base().attrValue(auser+":"+vuser, apassw);
     if (vuser != null && arole != null) {
      vrole = ss.base().attrValue(auser+":"+vuser, arole);
      vrole = User.pureRole(vrole);
     }
    }
    return;
   }
   else { serror = "Empty text field.<br/>"; return; }
  }
  else if ("first".equals(get)) {
   record = ss.base().be().firstN(content, ntype);
   first = true;
  } 
  else if ("back".equals(get)) { 
   // back and next move from the record taken from r, or from the one this instance last showed.
   record = ss.base().be().backN(content, record, ntype);
  } 
  else if ("next".equals(get)) {
   record = ss.base().be().nextN(content, record, ntype);
  }
  else if ("last".equals(get)) { 
   record = ss.base().be().lastN(content, ntype);
   last = true;
  }
  row = ss.base().row(content + ":" + record, head);
  if (auser != null) { // fetch values for inactive controls
   vuser = row[0];
   if (vuser != null && apassw != null) vpassw = ss.base().attrValue(auser+":"+vuser, apassw);
   if (vuser != null && arole != null) {
    vrole = ss.base().attrValue(auser+":"+vuser, arole);
    vrole = User.pureRole(vrole);
   }
  }  
 }
 
}
