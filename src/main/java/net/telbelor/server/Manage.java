/*
 * Serves catalogue management requests: getParameters copies request parameters into instance
 * fields, then executeAccounted dispatches on p, g and m. Plain p values such as Create render a
 * form whose hidden p starts with "ok"; posting it runs the matching change on the catalogue base
 * and on data files under SC.rootPath plus SC.datadir. The finally block of executeAccounted
 * reports errors, draws the catalogue when the catalogue flag survived, and closes the base and
 * the page, unless a handler set close after redirecting. Request state lives in fields, so both
 * entry points are synchronized and handlers rely on getParameters having run.
 */
package net.telbelor.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.MultipartInputStreamHandler;
import net.telbelor.wdata.MultipartRequest;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;

import sav.outfit.Code;
import sav.outfit.Dir;
import sav.outfit.Zipper;
import sav.z.Name;
import sav.z.Session;
import sav.z.User;
import sav.z.Variable;

/**
Document management.
*/

public class Manage implements SecureAction {

/**
 * Level passed to Account.login in execute, 20 unless setSecurityLevel changed it; being static, a
 * change applies to every instance at once.
 */
static int SECLEVEL = 20;
/**
 * Seven, the length of "%Theme:", so substring(POS) turns a full reference such as "%Theme:a:b"
 * into the path "a:b".
 */
static int POS = ("%Theme:").length();

Session ss;
User u;
HPage hp;
/**
 * Last script handed to ss.z; the finally block of executeAccounted uses it as the header when
 * reporting session errors.
 */
String script;
Vector prevWarnings = new Vector();

HttpServletRequest req;
HttpServletResponse res;
/**
 * Context path plus servlet path, passed through encodeURL; every form on every page posts back to
 * it.
 */
String serPath;
 PrintWriter pw;

String subject; // received subject
 String subject1; //second received subject
 String theme;
 String get;
 String post;
 String userName;
 boolean catalogueTree;
 boolean filesTree;
 boolean catalogue;
 /**
  * Set by handlers that have already sent a redirect, so the finally block leaves the response
  * alone; it is reset there for the next request on this instance.
  */
 boolean close;

 String rtheme;     //  rtheme begins with %Theme alvays
 String rsubject;   //  rsubject begins with %Theme always
/**
 * Either "%Theme:" plus the cx parameter, or null until rcontext() derives it from rtheme and the
 * user's Access entries.
 */
String rcontext;
 String rcontext1; // may be parent of rcontext
String rsubject1;
 String dtheme; // begins with %Theme alvays

String dfile;
/**
 * Flags indexed by FNAME and FLENGTH that preset the checkboxes of the info forms; null leaves
 * both unchecked.
 */
boolean[] bfile;
final int FNAME = 0;
final int FLENGTH = 1;
String[] buser;

/**
 * Kept across requests on this instance: a new h parameter replaces it, otherwise the earlier
 * value stays, and "menu" is used only when none was ever given.
 */
String homeUrl;
/**
 * Set by depends or interdepends; while true, delList and copyList skip any child missing from the
 * session variable $xs.
 */
boolean depends;
boolean overwrite;
boolean help;

public Manage() throws IOException {
  }

/** The security level has granted value.
*/

public int secLevel() {
  return SECLEVEL;
  }

 /**
  * Accepts a number such as "30" directly; any other text is treated as a role and converted by
  * User.access. Null leaves the level as it was.
  */
 static void setSecurityLevel(String value) {
  if(value!=null) {
    try {
      SECLEVEL = Integer.parseInt(value);
      }
    catch(NumberFormatException exc) {
      SECLEVEL = User.access(value);
      }
    }
  }

/** Gets GET and POST parameters.
  */

 void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {

  // Reset here because the instance is reused; only an m parameter on a request without g and p
  // turns them back on.
  catalogueTree = false;
  filesTree = false;

  serPath = req.getContextPath() + req.getServletPath();
  serPath = res.encodeURL(serPath);

  String ctheader = req.getHeader("Content-Type");
  // The upload and import forms post multipart bodies; any multipart request is routed straight to
  // uploadFile by setting post to "okuf". The remaining fields keep their previous values, and
  // uploadFile reads s from the parsed body itself.
  if(ctheader!=null && ctheader.toLowerCase().startsWith("multipart/form-data")) {
    post = "okuf";
    return;
    }

  get = req.getParameter("g");
  post = req.getParameter("p");

  // Tree views are chosen only when the request has neither g nor p; "catalogue_tree" and
  // "files_tree" are the only m values recognised.
  if(get==null && post==null) {
    String mode = req.getParameter("m");
      if(mode!=null) {
        if(mode.equals("catalogue_tree")) {
          catalogueTree = true;
          }
        else if(mode.equals("files_tree")) {
          filesTree = true;
          }
        }
      }

  theme = req.getParameter("t");
  // t "a:b" gives rtheme "%Theme:a:b"; without t the root "%Theme" is used. adaptSubject may
  // replace both right after.
  if(theme!=null) rtheme = "%Theme:"+theme;
    else rtheme = "%Theme";
  subject = req.getParameter("s");
  adaptSubject();
  rcontext = req.getParameter("cx");
  if(rcontext!=null) rcontext = "%Theme:"+rcontext;
  rcontext1 = req.getParameter("cx1");
  // cx1 falls back to cx, so rsubject1 below is placed in the current context unless another one
  // was picked.
  if(rcontext1 != null) rcontext1 = "%Theme:"+rcontext1;
    else if(rcontext != null) rcontext1 = rcontext;
  subject1 = req.getParameter("s1");
  if(subject1 != null) {
    subject1 = subject1.trim();
    // A new name ending in a colon borrows the last name of the subject: subject "a:b:c" with s1
    // "x:" gives "x:c", and subject "c" gives the same.
    if(subject1.endsWith(":") && subject != null) {
      int p = subject.lastIndexOf(':');
      if(p < 0) {
        subject1 = subject1 + subject;
        }
      else {
        subject1 = subject1 + subject.substring(p+1);
        }
      }
    // With cx "a" and s1 "x:c" this yields "%Theme:a:x:c"; with no context, "%Theme:x:c".
    if(rcontext1 != null) rsubject1 = rcontext1+":"+subject1;
      else rsubject1 = "%Theme:"+subject1;
      }
    else rsubject1 = null;

  String home = req.getParameter("h");
  // The home link is encoded once here and reused in the page footer and in the redirect built by
  // toDatabase.
  if(home!=null) homeUrl = res.encodeURL(home);
      else if(homeUrl==null) homeUrl = "menu";
  }


/**Converts the subject parameter.
*/

 void adaptSubject() {
  // rsubject is cleared first so a request without s leaves no reference from an earlier request.
  rsubject = null;
  if(subject!=null) {
    // A subject starting with "%" is already a full reference: "%Theme:a:b" sets theme "a:b" and
    // both rtheme and rsubject to itself, while "%Theme" alone leaves theme untouched.
    if(subject.startsWith("%")) {
      if(subject.length()>POS) {
        theme = subject.substring(POS);
        }
      rtheme = subject;
      rsubject = subject;
      }
    else {
      // A plain path "a:b:c" makes "a:b" the theme and "%Theme:a:b:c" the subject; a single name
      // such as "c" keeps the theme taken from t.
      int p = subject.lastIndexOf(':');
      if(p>=0) { // name is deleted from subject
        theme = subject.substring(0, p);
        rtheme = "%Theme:"+theme;
        }
      rsubject = "%Theme:"+subject;
      }
    }
  }

 public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
  // Parameters are read before login so s1 can be checked first; parError writes its own error
  // page and the request ends there.
  getParameters(req, res);
  pw = res.getWriter();
  if(parError(subject1)) return;

  // Expects a session created earlier that holds the Account under "telbelor.Account"; when login
  // refuses at SECLEVEL nothing more is written here.
  HttpSession ses = req.getSession(false);
  Account ac = (Account)ses.getAttribute("telbelor.Account");

  if(!ac.login(SECLEVEL, req, res)) return;
  executeAccounted(req, res);
  }

  public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws IOException {
  // Request and response are kept in fields because later handlers read further parameters and
  // send redirects without receiving them as arguments.
  this.req = req;
  this.res = res;

  pw = res.getWriter();

   HttpSession ses = req.getSession(false);
   // ss and u come from the session attributes "telbelor.session" and "telbelor.user"; every
   // handler below relies on both.
   ss = (Session)ses.getAttribute("telbelor.session");
   u = (User)ses.getAttribute("telbelor.user");


    // Handlers that print their own page set catalogue back to false so the finally block does not
    // append the tree; depends must start false so copy and delete see all children.
    catalogue = false;
    depends = false;

   // Both tree views need access of at least 40; lower users fall back to the normal listing.
   if(catalogueTree && u.access()<40) catalogueTree = false;
   if(filesTree && u.access()<40) filesTree = false;

  try {

    // exploreBase is called on the catalogue before any handler runs; the confirming branch below
    // adds modifyBase before making changes.
    ss.exploreBase(SC.catalogue);
    hp = new HPage(pw);

    // No p and no g shows the listing; g=Value opens the value of the theme named by t. A p that
    // does not start with "ok" renders a form, and an unknown one renders nothing but the footer.
    if(post == null) {
      if(get == null) {
        catalogue = true;
        }
      else if(get.equals("Value")) {
        toValue();
        }
      }
    else if(!post.startsWith("ok")) {
      if(post.equals("Create")) toCreate();
      else if(post.equals("Copy")) toCopy();
      else if(post.equals("Name")) toName();
      else if(post.equals("Del")) toDelete();
      else if(post.equals("Type")) toType();
      else if(post.equals("File")) {
        toFile(null);
        }
      else if(post.equals("Download")) downloadFile();
      else if(post.equals("Export")) exportTable();
      else if(post.equals("User")) toUser();
      else if(post.equals("Append")) toAppendUser();
      else if(post.equals("Append1")) toAppendUser1();
      else if(post.equals("Correct")) toCorrectUser();
      else if(post.equals("Remove")) toRemoveUser();
      else if(post.equals("Info")) toInfo();
      else if(post.equals("See")) {
        see(null, null);
        }
      }
    else {
      // Confirming actions end by redrawing the catalogue unless the handler resets the flag, for
      // example after showing an error or its own page.
      catalogue = true;
      ss.modifyBase(SC.catalogue);
      // "okea" creates, "okec" copies, moves or renames, "oked" deletes; "oktp" is the first pass
      // of a type change and "oktp1" the confirmed one that passes true to type.
      if(post.startsWith("oke")) {
        if(post.equals("okea")) create();
        else if(post.equals("okec")) copy();
        else if(post.equals("oked")) delete();
        }
      else if(post.startsWith("okt")) {
        if(post.equals("oktp")) {
          type(false);
          }
        else if(post.equals("oktp1")) {
          type(true);
          }
        }
      else if(post.equals("okuf")) {
        uploadFile();
        }
      else if(post.equals("okaca")) appendUser();
      else if(post.equals("okacc")) correctUser();
      else if(post.equals("okacr")) removeUser();
      else if(post.equals("okvrp")) {
        reply();
        }
      else if(post.equals("okvur")) {
        url();
        }
      else if(post.startsWith("okv")) {
        // The HTML and text savers run after another exploreBase call on the catalogue.
        ss.exploreBase(SC.catalogue);
        if(post.equals("okvht")) {
          html();
          }
        else if(post.equals("okvtx")) {
          text();
          }
        }
        else if(post.equals("oknewc")) renewCatalogue();
      }
    } // try
  catch(Exception e) {
    // Any exception goes to SC.error with the query string, then SC.wmail; its text is shown on
    // the page only when SC.debug is at least 1.
    SC.error(req.getQueryString(), e);
    SC.wmail();
    if(SC.debug>=1) {
      hp.println(e.toString()+"<br/>");
      }
    }
  finally {
    // A handler that redirected has set close, so no footer or tree is written after the redirect.
    if(close) {
      close = false;
      return;
      }

    // Session variables used by the scripts of this class are emptied so values from one request
    // are not seen by the next.
    ss.var("$x").clear();
    ss.var("$xs").clear();
    ss.var("$xa").clear();

    if(ss.getCommutator().isOff()) hp.println("Process was interrupted by Web server.<br/>");

    // Errors are read before the warnings are cleared, and are reported with the last script as
    // their header.
    sav.z.Error[] errors = ss.errors();
    ss.clearWarnings();


    String strHeader = null;
    if(prevWarnings.size()>0) {
      SC.warn(HPage.message(strHeader, prevWarnings.toArray(), false));
      SC.wmail();
      if(SC.debug>=1) pw.println(HPage.message(strHeader, prevWarnings.toArray(), true));
      }

    if(errors.length>0) {
      SC.warn(HPage.message(script, errors, false));
      SC.wmail();
      if(SC.debug>=1) pw.println(HPage.message(script, errors, true));
      }

    // The tree is drawn while the base is still open; the base is closed only after all lookups
    // are done.
    if(catalogue) showTree();
    ss.closeBase();
    if(homeUrl!=null) {
      hp.println("<p><a href='"+homeUrl+"' accesskey='1' " +
              "method='"+SC.postas+"'><small>Home</small></a></p>");
      }

    hp.close();
    } //finally

  }

  boolean parError(String parameter) throws IOException {
    if(parameter==null) return false;

    int length = parameter.length();
    int prevColon = -1;
    char c = 0;
    int p = 0;
    for(p=0; p<length; p++) {
      c = parameter.charAt(p);
      if(c>='A'&&c<='Z'||c>='a'&&c<='z'||c>='\u0410'&&c<='\u044f'||c>='0'&&c<='9') continue;
      if(c==':') {
        // A colon directly after another colon, or one at the very start since prevColon begins at
        // -1, is refused: "a::b" fails at the second colon and ":x" at the first.
        if(prevColon==p-1) {
          HPage.show(pw, "Error", "Unallowable '"+c+"' in '"+ parameter +"'.");
          return true;
          }
        prevColon = p;
        continue;
        }
      // Any other character produces an error page naming it; true tells execute to stop.
      int n = "_- .".indexOf(c);
      if(n<0) {
        HPage.show(pw, "Error", "Unallowable '"+c+"' special symbol in '"+ parameter +"'. Better is ' ', '-' or '_'.");
        return true;
        }
    }
    return false;
  }

/** Show the catalogue.
*/

 void showTree() throws IOException {

    // After a create, copy or rename the listing moves to the new node: rsubject1 "%Theme:a:x"
    // becomes subject "a:x", so theme "a" is listed with "x" preselected.
    if(subject1!=null) {
      subject = rsubject1.substring(POS);
      adaptSubject();
      }

  if(catalogueTree) {
    showCatalogueTree();
    return;
    }
  else if(filesTree) {
    showFileSysTree();
    return;
    }

  // For a non-root theme and a user below 40, the effective level is the theme's Access entry for
  // the user's name, else for "member", capped at the user's own level; with neither entry it
  // stays 0 and access is refused.
  int access = 0;
  if(theme!=null && u.access()<40) {
    String saccess = ss.base().attrValue(rtheme, "Access:'"+u.name()+"'");
    if(saccess==null) saccess = ss.base().attrValue(rtheme, "Access:'"+"member"+"'");
    if(saccess!=null) {
      access = Integer.parseInt(saccess);
      }
    if(access>u.access()) {
      access = u.access();
      }
    }
  else {
    access = u.access();
    }

  // Levels below 10 cannot list anything.
  if(access<10) {
    HPage.show(pw, "Error", "Non-authorized access.");
    return;
    }

  list(access);
  }

/** Shows tree view of the catalogue.
*/

 void showCatalogueTree() throws IOException {
  hp.open("Catalogue");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  // The report produced after ss.z runs this script is handed to MCatalogue; an empty report
  // leaves only a checked radio for the root.
  script = "$pr(%Theme:)";
  ss.z(script);
  String report = ss.report();

  if(report.length()==0) {
     pw.println("<input type='radio' name='s' value='"+HPage.toHtml("%Theme")+"' "
       + "title='Theme' checked='checked'/><br/>");
    }
  else {
    String href = serPath + "?g=Value";
    // Without a subject the selection defaults to ss.base().last("%Theme"); the root radio is
    // checked only when the subject is a full reference starting with "%".
    if(subject == null) subject = ss.base().last("%Theme");
    // pos is 7, "%Theme" plus one, the offset MCatalogue.print receives.
    int pos = ("%Theme").length() + 1;
    MCatalogue mc = new MCatalogue(pw);
    mc.preamble = "<li><input type='radio' name='s' value='"+HPage.toHtml("%Theme")+"' " + "title='Theme'";
    if(subject.startsWith("%")) {
      mc.preamble += " checked='checked'/></li>";
      }
    else {
      mc.preamble += "/></li>";
      }
    mc.print(report, pos, href, subject);
    }

  pw.println("<input type='submit' name='p' value='Create'/>");
  // With an empty report only Create is offered, since the other actions need an existing node.
  if(report.length()!=0) {
    pw.println("<input type='submit' name='p' value='Copy'/>");
    pw.println("<input type='submit' name='p' value='Name'/>");
    pw.println("<input type='submit' name='p' value='Type'/>");
    pw.println("<input type='submit' name='p' value='Del'/>");
    pw.println("<input type='submit' name='p' value='File'/>");
    pw.println("<input type='submit' name='p' value='User'/>");
    }
  pw.println("</form>");
  }

/** Creates new file refernce themes.
*/

 void renewCatalogue() throws IOException {
  // Walks the files under SC.rootPath, skipping names that begin with "$" and META-INF; inside
  // WEB-INF only telbelor/data is searched. Every file without a theme whose Value equals its
  // quoted relative path gets one from createFileTheme.
  File file = new File(SC.rootPath);
  File[] files = file.listFiles();
  for(int i=0; i<files.length; i++) {
    String name = files[i].getName();
    if(name.startsWith("$")) continue;
    if(name.equals("META-INF")) continue;

    if(files[i].isDirectory()) {
      if(name.equals("WEB-INF")) {
        String[] permitPath = new String[] {"telbelor", "data"};
        renewC(files[i], name, permitPath, 0);
        }
      else {
        renewC(files[i], name);
        }
      }
    else {
      String theme = ss.base().attrValue("Value:'"+name+"'", "%Theme");
      if(theme==null) {
        createFileTheme(name);
        }
      }
    }
  // Menu.menu writes the response page, so the tree is suppressed.
  catalogue = false;
  Menu.menu(res, req, "Catalogue is changed.");
  }

/** Creates file refernce themes.
Called from renewCatalogue.
*/

 void renewC(File dir, String parentName) throws IOException {
  // Walks the whole subtree; paths are relative to the root with "/" separators, so "img/a.png" is
  // looked up as the Value 'img/a.png'.
  File[] files = dir.listFiles();
  for(int i=0; i<files.length; i++) {
    String name = files[i].getName();
    String complexName = parentName + "/" + name;

    if(files[i].isDirectory()) {
      renewC(files[i], complexName);
      }
    else {
      String theme = ss.base().attrValue("Value:'"+complexName+"'", "%Theme");
      if(theme==null) {
        createFileTheme(complexName);
        }
      }
    }
  }

/** Creates a file reference theme.
Called from renewCatalogue.
*/

 void createFileTheme(String fileName) throws IOException {

    // The theme name comes from the file path through themeName: "img/a.png" becomes "img:a.png".
    // Files of LIST type are catalogued as "Anyfile", and DATABASE files lose their last four
    // characters first, so "d/t.abc" becomes theme "d:t".
    String type = FV.fileType(fileName);

    // This overwrites the theme field, which later code in the same request reads.
    theme = fileName;
    if(FV.typeCode(type)==FV.LIST) {
      type = "Anyfile";
      }
    else if(FV.typeCode(type)==FV.DATABASE) {
      theme = theme.substring(0, theme.length()-4);
      }
    theme = themeName(theme);

    // A single-row table with columns %Theme, %Type, Value and Creator is handed to ss.z; the file
    // path is wrapped in quotes as every file Value is.
    String value = "'"+fileName+"'";
    script = "$rt()<"+HPage.NL +"%Theme; %Type; Value; Creator"+HPage.NL
	    +theme+"; "+type+"; "+ value+"; " + u.name() + HPage.NL +">;";
    ss.z(script);
    }

/** Creates new file reference themes.
*/

 void renewC(File dir, String parentName, String[] permitPath, int permitLevel) throws IOException {
  // Descends only into the child named permitPath[permitLevel] and stops after it; past the last
  // entry it hands over to the full walk. From WEB-INF with {"telbelor","data"} only
  // WEB-INF/telbelor/data is searched, and a missing level ends the search quietly.
  File[] files = dir.listFiles();
  int i = 0;
  for(; i<files.length; i++) {
    String name = files[i].getName();
    if(!name.equals(permitPath[permitLevel])) continue;
    String complexName = parentName+"/"+name;
    // permitLevel is a local copy, so incrementing it affects only the deeper calls.
    permitLevel++;
    if(permitLevel<permitPath.length) {
      renewC(files[i], complexName, permitPath, permitLevel);
      }
    else {
      renewC(files[i], complexName);
      }
    break;
    }
  }




/** Shows file system tree.
*/

 void showFileSysTree() throws IOException {
  // Same walk as renewCatalogue, but each directory and file is printed as a nested list; files
  // without a catalogue theme are shown in red and set renew, which adds a form posting "oknewc".
  boolean renew = false;
  hp.open("Files");
  File file = new File(SC.rootPath);
  File[] files = file.listFiles();
  pw.println("<ul>");
  for(int i=0; i<files.length; i++) {
    String name = files[i].getName();
    if(name.startsWith("$")) continue;
    if(name.equals("META-INF")) continue;
    if(files[i].isDirectory()) {
      pw.println("<li>"+name+"</li>");
      if(name.equals("WEB-INF")) {
        String[] permitPath = new String[] {"telbelor", "data"};
        renew |= showFSTree(files[i], name, permitPath, 0);
        }
      else {
        renew |= showFSTree(files[i], name);
        }
      }
    else {
      String theme = ss.base().attrValue("Value:'"+name+"'", "%Theme");
      if(theme==null) {
        pw.println("<li><font color='red'>"+name+"</font></li>");
        renew = true;
        }
      else {
        pw.println("<li>"+name+"</li>");
        }
      }
    }
  pw.println("</ul>");
  if(renew) {
    pw.println("<font color='red'>Red</font> files are not in catalogue.");
    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
    pw.println("<input type='hidden' name='p' value='"+"oknewc"+"'/>");
    pw.println("<input type='submit' value='"+ "Renew Catalogue" + "'/>");
    pw.println("</form>");
    }
  }

/** Shows file system tree.
*/

 boolean showFSTree(File dir, String parentName) throws IOException {
  // Returns true when any file below dir lacks a theme, so the caller can offer the renew button.
  boolean renew = false;
  File[] files = dir.listFiles();
  pw.println("<ul>");
  for(int i=0; i<files.length; i++) {
    String name = files[i].getName();
    String complexName = parentName + "/" + name;
    if(files[i].isDirectory()) {
      pw.println("<li>"+name+"</li>");
      // show files of directory
      renew |= showFSTree(files[i], complexName);
      }
    else {
      String theme = ss.base().attrValue("Value:'"+complexName+"'", "%Theme");
      if(theme==null) {
        pw.println("<li><font color='red'>"+name+"</font></li>");
        renew = true;
        }
      else {
        pw.println("<li>"+name+"</li>");
        }
      }
    }
  pw.println("</ul>");
  return renew;
  }

/** Shows file system tree.
*/

 boolean showFSTree(File dir, String parentName, String[] permitPath, int permitLevel) throws IOException {
  // Prints only the permitted child at this level, in its own nested list, and reports whether
  // anything beneath it is missing from the catalogue.
  boolean renew = false;
  File[] files = dir.listFiles();
  pw.println("<ul>");
  int i = 0;
  for(; i<files.length; i++) {
    String name = files[i].getName();
    if(!name.equals(permitPath[permitLevel])) continue;
    String complexName = parentName+"/"+name;
    pw.println("<li>"+name+"</li>");
    permitLevel++;
    if(permitLevel<permitPath.length) {
      renew |= showFSTree(files[i], complexName, permitPath, permitLevel);
      }
    else {
      renew |= showFSTree(files[i], complexName);
      }
    break;
    }
  pw.println("</ul>");
  return renew;
  }

 /** Shows the list of subthemes.
*/

 void list(int access) throws IOException {
  // sname is the last name of a plain subject, used by list1 to preselect that child: "a:b" gives
  // "b", "b" gives itself.
  String sname = null;
  if(subject!=null && !subject.startsWith("%")) {
    int p = subject.lastIndexOf(':');
    if(p>=0) { // name is deleted from subject
      sname = subject.substring(p+1);
      }
    else sname = subject;
    }
  // Users at 40 or above list the theme directly, with breadcrumbs starting at position 1.
  if(access>=40) {
    list1(access, 1, sname);
    return;
    }

  if(theme!=null) {
    // allc turns each colon into "():", and the value of $x after the script and generalizeTo is a
    // reference rt; n is one past its last colon, so list1 starts its breadcrumb there. For rt
    // "%Theme:a" n is 7.
    script = "$x = [" + allc(rtheme) + "](Access:['"+u.name()+"','member']:)";
    ss.z(script);
    Variable x = ss.var("$x");
    x.generalizeTo(x);
    String rt = x.value();
    x.clear();

    int n = 1;
    int p = rt.lastIndexOf(':');
    if(p>=0) { // name is determined
      n = p + 1;
      }
    list1(access, n, sname);
    return;
    }

  String[] rts = null;
  // At the root, $x collects the top-level themes carrying an Access entry for the user or
  // "member"; none means no access at all.
  script = "$x = [%Theme():](Access:['"+u.name()+"','member']:)";
  ss.z(script);
  Variable x = ss.var("$x");
  x.generalizeTo(x);
  rts = x.array();
  x.clear();

  if(rts.length==0) {
     hp.open("Error");
     HPage.show(pw, "Error", "Non-authorized access.");
     return;
     }
  // A single reachable theme is listed at once, with the level lowered to its Access entry when
  // that is lower.
  if(rts[0].length()<POS || rts.length==1) {
    rtheme = rts[0];

    if(access>10) {
      String saccess = ss.base().attrValue(rtheme, "Access:'"+u.name()+"'");
        if(saccess==null) saccess = ss.base().attrValue(rtheme, "Access:'"+"member"+"'");
      int acc = access;
      if(saccess!=null) {
        acc = Integer.parseInt(saccess);
        }
      if(acc<access) {
        access = acc;
        }
      }

    int n = 1;
    int p = rtheme.lastIndexOf(':');
    if(p>=0) { // name is determined
      n = p + 1;
      }
    list1(access, n, sname);
    return;
    }

  hp.open("Manage");

  // Readers below 30 see only the type marker of each reachable theme.
  if(access<30) {
    for(int i=0; i<rts.length; i++) {
      String type = ss.base().attrValue(rts[i], "%Type");
      printType(type);
      pw.println("<br/>");
      }
    return;
    }

  // ums holds each theme's mode from umode; the last theme with mode 30 or more is preselected,
  // and the form exists only when at least one is.
  int[] ums = new int[rts.length];
  int ncheck = -1;
  for(int i=0; i<rts.length; i++) {
    int um = umode(rts[i]);
    ums[i] = um;
    }
  for(int i=rts.length-1; i>=0; i--) {
    if(ums[i]>=30) {
      ncheck = i;
      break;
      }
    }
  if(ncheck >= 0) {
    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
    }
  pw.println("<table>");
  for(int i=0; i<rts.length; i++) {
    pw.println("<tr>");
    String t = rts[i].substring(POS);

    pw.println("<td>");
     String type = ss.base().attrValue(rts[i], "%Type");
    // A radio is offered only for editable themes, and for database themes only to users whose
    // service name ends in "DB".
    if(ums[i]>=30 &&
          (FV.typeCode(type)!=FV.DATABASE || u.service.endsWith("DB"))) {
      pw.print("<input type='radio' name='s' value='"+HPage.toHtml(t)+"' title='Theme'");
      if(i==ncheck) pw.print(" checked='checked'");
        pw.println("/>");
      }
    pw.println("</td>");

    pw.println("<td>");
    int p = t.lastIndexOf(':');
    String t1;
    if(p<0) {
      t1 = t;
      }
    else { // name is deleted from subject
      t1  = t.substring(p+1);
      }

    String href = serPath + "?g=" + "Value" +"&t="+ HPage.toQuery(t);
    // Items, and databases for users without a "DB" service, are plain names; everything else
    // links to the Value view.
    if(FV.typeCode(type)==FV.ITEM ||
        (FV.typeCode(type)==FV.DATABASE && !u.service.endsWith("DB"))) {
      pw.print(HPage.toHtml(t1));
      }
    else {
      pw.print(HPage.link(href, t1));
      }
    printType(type);
    pw.println("</td>");
    pw.println("</tr>");
    }
  pw.println("</table>");

  if(ncheck >= 0) {
    pw.println("<p>");
    pw.println("<input type='submit' name='p' value='"+"File"+"'/>");
    pw.println("<input type='submit' name='p' value='"+"User"+"'/>");
    pw.println("</form>");
      pw.println("</p>");
    }
  }

 /**
  * Prints a one-letter marker in parentheses for the type code; codes not listed print an empty
  * line.
  */
 void printType(String type) {
  String tp = "";
  switch(FV.typeCode(type)) {
    case FV.ANYFILE:
      tp = " (A)";
      break;
    case FV.HTML:
      tp = " (H)";
      break;
    case FV.TEXT:
      tp = " (T)";
      break;
    case FV.DATABASE:
      tp = " (D)";
      break;
    case FV.URL:
      tp = " (U)";
      break;
    case FV.REPLY:
      tp = " (R)";
      break;
    case FV.ITEM:
      tp = " (I)";
      break;
    }
  pw.println(tp);
  }


 /** Reckons the user mode of the subject.
*/

 int umode(String rs) throws IOException {
  // Users at 40 or above get their own level everywhere; others get the Access entry for their
  // name, else for "member", else 0, never more than their own level. A user at 20 with an entry
  // of 30 gets 20.
  if(u.access()>=40) return u.access();
  int um = 0;
    String smode = ss.base().attrValue(rs, "Access:'"+u.name()+"'");
    if(smode==null) smode = ss.base().attrValue(rs, "Access:'"+"member"+"'");
    if(smode==null) return um;
    um = Integer.parseInt(smode);
    if(um>u.access()) {
      return u.access();
      }
  return um;
  }

/** Shows the one-level list beginning from n.
*/

 void list1(int access, int n, String sname) throws IOException {
  // tname is the last name of theme, empty at the root, where the page is titled "Manage".
  String tname = pathName(theme);
  if(tname.length()>0) {
    hp.open("List");
    }
  else {
    hp.open("Manage");
    }
  String t = "";
  // t ends with a colon, so href points at the Value view with t set to the theme path; at the
  // root t stays empty.
  if(rtheme.length() > POS) t = rtheme.substring(POS) + ":";
  String href = serPath + "?g=" + "Value" +"&t="+ HPage.toQuery(t);

  // Children of rtheme come from ss.base(45).array; each is addressed below as rtheme + ":" +
  // name.
  String[] items = ss.base(45).array(rtheme);

  int[] ums = new int[items.length];
  int ncheck = -1;
  for(int i=0; i<items.length; i++) {
    String item = items[i];
    int um = umode(rtheme+":"+item);
    ums[i] = um;
    // The child named sname is preselected when its mode is above 20; otherwise the last child
    // with mode 30 or more.
    if(um>20 && item.equals(sname)) {
      ncheck = i;
      }
    }
  if(ncheck<0) {
    for(int i=items.length-1; i>=0; i--) {
      if(ums[i]>=30) {
        ncheck = i;
        break;
        }
      }
    }

  pw.println("<b>" + tname + "</b><br/>");
  boolean bt = false;
  // The form is needed when the user edits here or something can be selected. At the root an
  // editor also gets a radio for the root itself, checked when no child is preselected; otherwise
  // a hidden s carries rtheme when nothing is preselected.
  if(access>=30 || ncheck >= 0) {
    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
    if(access>=30) {
    pw.println("<input type='submit' name='p' value='"+"Create"+"'/><br/>");
      }
    if(theme==null && access>=30) {
      bt = true;
      pw.println("<table>");
      pw.println("<tr>");

      pw.println("<td>");
      pw.print("<input type='radio' name='s' value='"+HPage.toHtml(rtheme)+"' title='Theme'");
      if(ncheck<0) {
        pw.println(" checked='checked'/>");
        }
      else {
        pw.println("/>");
        }
      pw.println("</td>");
      pw.println("<td></td>");

      pw.println("</tr>");
      }
    else if(ncheck < 0) {
      pw.println("<input type='hidden' name='s' value='"+HPage.toHtml(rtheme)+"'/>");
      }
    }

  // The table was already opened inside the root branch when bt is true.
  if(!bt) pw.println("<table>");
  for(int i=0; i<items.length; i++) {
    int um = ums[i];
    // Children with mode below 10 are not shown.
    if(um<10) continue;
    pw.println("<tr>");
    pw.println("<td>");
    String item = items[i];
    String rs = rtheme+":"+item;
    String type = ss.base().attrValue(rs, "%Type");

    if(um>=30 &&
          (FV.typeCode(type)!=FV.DATABASE || u.service.endsWith("DB"))) {
      pw.print("<input type='radio' name='s' value='"+HPage.toHtml(rs.substring(POS))+"' "
        + "title='"+HPage.toHtml(item)+"'");
      if(i==ncheck) pw.print(" checked='checked'");
        pw.println("/>");
      }
    pw.println("</td>");

    pw.println("<td>");
    if(FV.typeCode(type)==FV.ITEM ||
        (FV.typeCode(type)==FV.DATABASE && !u.service.endsWith("DB"))) {
      pw.print(HPage.toHtml(item));
      }
    else {
      pw.print(HPage.link(href, item));
      }
    printType(type);
    pw.println("</td>");
    pw.println("</tr>");
    }
  pw.println("</table>");

  if(access>=30 || ncheck >= 0) {
    pw.println("<p>");
    // Copy, Name, Type and Del need editor access and a selected child; File and User also appear
    // at the root without a selection.
    if(access>=30 && ncheck >= 0) {
      pw.println("<input type='submit' name='p' value='"+"Copy"+"'/>");
      pw.println("<input type='submit' name='p' value='"+"Name"+"'/>");
      pw.println("<input type='submit' name='p' value='"+"Type"+"'/>");
      pw.println("<input type='submit' name='p' value='"+"Del"+"'/>");
      }
    if(theme==null || ncheck >= 0) {
      pw.println("<input type='submit' name='p' value='"+"File"+"'/>");
      pw.println("<input type='submit' name='p' value='"+"User"+"'/>");
      }
    pw.println("</p>");
    pw.println("</form>");
    }

  // Breadcrumbs scan rtheme from n; at the root, where no colon follows position 1, none are
  // printed. Each name before a colon links to s set to the path through the next name, so the
  // link lists that theme with its child preselected: for "%Theme:a:b:c" the links are "a" to
  // "a:b" and "b" to "a:b:c".
  int p0 = n;
  int p = rtheme.indexOf(':', p0);
  if(p<0 && n==1) return;

  pw.println("<p><small>");
  hp.printLink(serPath, "Theme", false);
  pw.println(HPage.toHtml(": "));

  // With n equal to 1 the first colon, the one after "%Theme", is skipped.
  if(n==1) {
    p0 = p + 1;
    p = rtheme.indexOf(':', p0);
    }
  while(p>=0) {
    String pname = rtheme.substring(p0, p);
    p0 = p + 1;
    int p1 = rtheme.indexOf(':', p0);
    String psubject;
    if(p1<0) {
      psubject = rtheme.substring(POS);
      }
    else {
      psubject = rtheme.substring(POS, p1);
      }
    hp.printLink(serPath + "?s=" + HPage.toQuery(psubject), pname, false);
    p = p1;
    pw.println(HPage.toHtml(": "));
    }

  pw.println("</small></p>");
  }


/** Reckons the user mode of the subject.
*/

 int umode(int access, String rs, boolean blist) throws IOException {
  // Like umode(String) but bounded by the given access; modes of 10 or less are returned at once,
  // and a list theme is capped at 10 unless blist is true.
  if(access>=40) return access;
  int um = 0;
    String smode = ss.base().attrValue(rs, "Access:'"+u.name()+"'");
    if(smode==null) smode = ss.base().attrValue(rs, "Access:'"+"member"+"'");
    if(smode==null) return um;
    um = Integer.parseInt(smode);
    if(um<=10) return um;
    String type = ss.base().attrValue(rs, "%Type");
    if(!blist && FV.typeCode(type)==FV.LIST) return 10;
    if(access<um) return access;
  return um;
  }


/** Action of toolbar button: Create.
*/

 void toCreate() throws IOException {
  hp.open("Create");
    // In tree mode the selected node, if not the root, becomes the parent of the new theme.
    if(catalogueTree && !subject.startsWith("%")) {
      theme = subject;
      }
    String sname = pathName(theme);
  pw.println("<b>" + sname + "</b><br/>");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okea"+"'/>");
    if(theme!=null) {
  pw.println("<input type='hidden' name='t' value='"+HPage.toHtml(theme)+"'/>");
      }
  // The type radios start on List; ".gif" becomes "gif" in the extension field.
  toType1("List", ".gif");
  pw.println("<input type='text' title='New Name' name='s1'/>");
  pw.println("<br/>");

  pw.println("<p>");
  pw.println("<input type='submit' value='"+"Create"+"'/>");
  pw.println("</p>");
  pw.println("</form>");
  }

/** Returns the name relative to the context theme.
*/

 String visible(String name) throws IOException {
    // rcontext() runs first so the context is known. The name loses "%Theme:" and then the context
    // path and its colon: with context "%Theme:a", "%Theme:a:b:c" gives "b:c" and "a" gives "".
    rcontext();
    if(name==null || name.length()==0) return "";
    if(name.startsWith("%")) {
      if(name.length()>POS) name = name.substring(POS);
      else name = "";
      }
    // The root context "%Theme" is shorter than POS, so names come back as whole paths.
    if(rcontext.length()<POS) return name;
    String cname = rcontext.substring(POS);
    int n = cname.length();
    if(name.length()==n) name = ""; // must be the one theme
    else name = name.substring(n+1);
    return name;
  }

/** Calculates the rcontext from the rtheme.
*/

 void rcontext() throws IOException {
  // getParameters sets the field from cx on every request, so a stored value here always belongs
  // to the current request.
  if(rcontext!=null) return;
  // Users at 40 or above work from the root.
  if(u.access()>=40) {
    rcontext = "%Theme";
    return;
    }
  // Otherwise the value of $x after this script over rtheme and the user's Access entries becomes
  // the context; script errors or a null result raise an IOException, which executeAccounted
  // reports.
  script = "$x = ["+allc(rtheme) +"~" +
    "(Access:'"+u.name()+"':^"+ 20 +")" +
    "=(Access:['"+u.name()+"','member']:"+30+")]";
    ss.z(script);
    Variable x = ss.var("$x");
    x.generalizeTo(x);
    rcontext = x.value();
    x.clear();
      if(ss.hasErrors()) throw new IOException("Zigzag.");
      if(rcontext == null) throw new IOException("Non-authorized access.");
  }

 void create() throws IOException {
    // The target is rebuilt under rtheme, replacing the value getParameters based on cx: t "a" and
    // s1 "x" give "%Theme:a:x".
    rsubject1 = rtheme +":"+ subject1;
  if(!defn()) return;
  String type1 = req.getParameter("tp");
  // Lists are stored with an empty %Type. File-backed types, code above 0, get an unused file
  // named by newFile from the path, with the ex parameter as extension for Anyfile: "pdf" becomes
  // ".pdf".
  if(FV.typeCode(type1)==FV.LIST) type1 = "";
  String value1 = "";
  if(FV.typeCode(type1)>0) {
      String ext1;
      if(FV.typeCode(type1)==FV.ANYFILE) {
        ext1 = req.getParameter("ex");
        ext1 = "." + ext1;
        }
      else {
        ext1 = FV.typeExtension(type1);
        }
    value1 = "'" + newFile(rsubject1.substring(POS), ext1) + "'";
    }
    script = "$rt()<"+HPage.NL +"%Theme; %Type; Value; Creator"+HPage.NL
	    +rsubject1.substring(POS)+"; "+type1+"; "+value1 +"; " + u.name() + HPage.NL +">;";
  // A negative result from ss.z stops before any Access rows are written.
  if(ss.z(script)<0) return;

  String sub1 = rtheme +":"+ allc(subject1);
    sub1 = sub1.substring(POS);
    // Users at 40 or above give the new node the parent's Access held in $xa; for others the row
    // combines $xa with mode 10 and the creator's name with mode 30.
    if(u.access()>=40) {
    script = "$xa = Access/("+rtheme+");"+HPage.NL +
    "$rt()<"+HPage.NL+"%Theme; Access"+HPage.NL
    +sub1+"; $xa"+HPage.NL +">;"+HPage.NL +"$xa =;"+HPage.NL;
    }
  else {
    script = "$xa = [Access/("+rtheme+")\\~'"+u.name()+"'];"+HPage.NL +
    "$rt()<"+HPage.NL +"%Theme; Access"+HPage.NL
    +sub1+"; "+"[$xa:"+ 10 + ",'" + u.name() + "':"+ 30 +"]"
      +HPage.NL +">;"+HPage.NL +"$xa =;"+HPage.NL;
    }
    ss.z(script);
  }

 boolean defn() throws IOException {

    // Validates rsubject1 for create and copy. An empty new name is allowed only when another
    // context was chosen, and then the subject's last name is reused: subject "a:b" with rsubject1
    // "%Theme:c:" gives "%Theme:c:b".
    if(subject1.length()==0) {
      if(rcontext1==null || rcontext1.equals(rcontext)) {
        hp.open("Error");
          hp.println("Empty field.<br/>");
          catalogue = false;
          return false;
      }
      int p = subject.lastIndexOf(':');
      subject1 = subject.substring(p+1);
      rsubject1 += subject1;
      }

  // An existing target is refused and the tree is not shown below the error.
  if(ss.base().has(null, rsubject1)) {
    hp.open("Error");
    hp.println("The '"+subject1+"' exists already.<br/>");
    catalogue = false;
    return false;
    }

    // dtheme, the value of $x after the script, must be a List; when it is null the root is used
    // instead. copy later takes Access from it and builds the intermediate path from its length.
    script = "$x = |{"+allc(rsubject1)+"};";
    ss.z(script);
    if(ss.hasErrors()) return false;
  dtheme = ss.var("$x").value();
  if(dtheme == null) {
    dtheme = "%Theme";
      ss.z("%Theme=");
    }

  String typed = ss.base().attrValue(dtheme, "%Type");
  if(FV.typeCode(typed)!=FV.LIST) {
    hp.open("Error");
    String vd = visible(dtheme);
    hp.println("The '"+vd+"' is not a list.<br/>");
    catalogue = false;
    return false;
    }
  return true;
  }

 void toName() throws IOException {
  // The root has no name to change. The form posts "okec" with e=Rename, so copy() treats it as a
  // move, and cx keeps the target in the same parent.
  if(subject.startsWith("%")) {
    hp.open("Error");
    hp.println("Root theme does not have a name.<br/>");
    return;
    }
  hp.open("Name");
  pw.println("<p>");
    String sname = pathName(subject);
  pw.println("<b>" + sname + "</b><br/>");

  String type = ss.base().attrValue(rsubject, "%Type");
  String typename = FV.typeName(type);
  pw.println("("+typename.charAt(0)+")"+typename+"<br/>");
  pw.println("</p>");

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okec"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");
  if(rtheme.length() > POS) {
  pw.println("<input type='hidden' name='cx' value='"+HPage.toHtml(rtheme.substring(POS))+"'/>");
    }
    // The field starts with the current last name: "a:b" gives "b".
    int p = subject.lastIndexOf(':');
    String s1 = subject.substring(p+1);
  pw.println("<input type='text' title='New Name' name='s1' value='"+HPage.toHtml(s1)+"'/>");
  pw.println("<br/>");
  pw.print("<input type='submit' name='e' value='"+"Rename"+"'/>");
  pw.println("</form>");
  }

/** The action of toolbar button: Copy.
*/

 void toCopy() throws IOException {
  // The root cannot be copied. The form posts "okec" with e set to Copy or Move, while s1 and cx1
  // choose the target.
  if(subject.startsWith("%")) {
    hp.open("Error");
    hp.println("Root theme is non-copiable.<br/>");
    return;
    }
  hp.open("Copy");
  pw.println("<p>");
  String sname = pathName(subject);
  pw.println("<b>" + sname + "</b><br/>");
  // visible calls rcontext(), so rcontext is set before the test below.
  String vsubject = visible(subject);

  String type = ss.base().attrValue(rsubject, "%Type");
  String typename = FV.typeName(type);
  pw.println("("+typename.charAt(0)+")"+typename+"<br/>");
  pw.println("</p>");

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okec"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");
    int p;
        // Inside a context below the root, every top-level List theme the user edits at 30 or more
        // is offered as cx1 when there is more than one, with the current context checked.
        if(rcontext.length() > POS) {
      script = "$x = [%Theme():](Access:['"+u.name()+"','member']:"+30+")";
      ss.z(script);
            String[] rts = ss.var("$x").array();
            ss.var("$x").clear();
      pw.println("<input type='hidden' name='cx' " + "value='"+HPage.toHtml(rcontext.substring(POS))+"'"+"/>");
            if(rts.length>1) {
              for(int i=0; i<rts.length; i++) {
                 type = ss.base().attrValue(rts[i], "%Type");
                if(FV.typeCode(type)!=FV.LIST) continue;
                p = rts[i].lastIndexOf(':');
                String vt = rts[i].substring(p+1);
                pw.print("<input type='radio' name='cx1' " +
                  "value='"+HPage.toHtml(rts[i].substring(POS))+"' title='"+vt+"'");
                if(rts[i].equals(rcontext)) {
                pw.println(" checked='checked'/>");
                  }
                else {
                pw.println("/>");
                  }
          pw.println(vt+":<br/>");
                }
              }
        }
    // The new name starts with the subject's parent path relative to the context plus a colon:
    // "b:c" gives "b:". Sent unchanged, getParameters appends "c" again.
    p = vsubject.lastIndexOf(':');
    String s1 = "";
    if(p>=0) {
      s1 = vsubject.substring(0,p) + ":";
      }
  pw.println("<input type='text' title='New Name' name='s1' value='"+HPage.toHtml(s1)+"'/>");
  pw.println("<br/>");
  pw.println("<input type='submit' name='e' value='"+"Copy"+"'/>");
  pw.println("<input type='submit' name='e' value='"+"Move"+"'/>");
  pw.println("</form>");
  }

/** The ok button of the toCopy.
*/

 void copy() throws IOException {
  String e = req.getParameter("e");
  // Missing e or "Copy" copies; "Move" and the "Rename" of toName both move.
  if(e == null || e.equals("Copy")) {
    copy(false);
    } 
  else {
    copy(true);
    } 
  }

 void copy(boolean move) throws IOException {
  // Order matters: defn sets dtheme, $xa gets the Access, the top node is written by copySubject,
  // lists are copied child by child, and a move deletes the source only after everything was
  // copied.
  if(!defn()) return;

  // When the target lies inside the source, e.g. "%Theme:a" into "%Theme:a:x", $xs is assigned
  // from the source before copying; delList and copyList then skip children missing from it, so
  // nodes made by this copy are not copied again.
  if(depends(rsubject, rsubject1)) {
        script = "$xs = "+rsubject+":";
        if(ss.z(script)<0) return;
    }

	// allsubc gives the path between dtheme and the new name: dtheme "%Theme:a" (n 9) and target
	// "%Theme:a:b:c" give "b", so a row for "%Theme:a:b" is written; a target directly in dtheme
	// gives null and no row.
	int n = dtheme.length()+1;
	String rsub1 = allsubc(rsubject1, n);
	if(rsub1!=null) rsub1 = dtheme+":"+ rsub1;
    // A move carries the source's Access, a copy takes the destination's; the intermediate row
    // gets it together with the source's Creator.
    if(move) {
      script = "$xa = Access/("+rsubject+");";
      }
    else {
      script = "$xa = Access/("+dtheme+");";
      }
      if(rsub1!=null) {
      String uname = ss.base().attrValue(rsubject,"Creator");
      if(uname==null) uname = "";
      script +=HPage.NL+"$rt()<"+HPage.NL+"%Theme; Access; Creator"+HPage.NL
            +rsub1.substring(POS)+"; $xa; " + uname + HPage.NL +">;";
      }
  if(ss.z(script)<0) return;

  String type = ss.base().attrValue(rsubject, "%Type");
    copySubject(rsubject, rsubject1, move);
  if(ss.hasErrors()) return;

    // A non-list is done after its own row; a move then removes the old row.
    if(FV.typeCode(type)!=FV.LIST) {
      if(move) {
        script = rsubject +" ~ ;";
        ss.z(script);
        }
      return;
      }

    // For lists the children follow, and a move then removes the source subtree and its empty
    // directory.
    copyList(move);
    if(ss.hasErrors()) return;
    if(!move) return;
    deleteList(true);
  }

 String allsubc(String rs, int n) {
  // Returns null when n is beyond rs or the last colon lies before n, meaning there is no
  // intermediate level.
  if(n>=rs.length()) return null;
  int p = rs.lastIndexOf(':');
  if(p < 0 || p < n) return null;
  String sub = rs.substring(n, p);
  return sub.replaceAll(":", "():");
  }

 String allc(String subject) {
  // "a:b" becomes "a():b".
  return subject.replaceAll(":", "():");
  }


 boolean depends(String rsub, String rsub1) throws IOException {
    // True only when rsub1 lies strictly inside rsub: "%Theme:a" and "%Theme:a:x" yes, "%Theme:ab"
    // no, because the next character is not a colon. The result also stays in the depends field
    // for delList and copyList.
    depends = false;
      if(rsub1.startsWith(rsub)) {
      int length = rsub.length();
        if(rsub1.charAt(length) == ':') depends = true;
      }
  return depends;
  }

 boolean interdepends(String rsub, String rsub1) throws IOException {
    // Same test in both directions.
    depends = false;
      if(rsub1.startsWith(rsub)) {
      int length = rsub.length();
        if(rsub1.charAt(length) == ':') depends = true;
      }
      else if(rsub.startsWith(rsub1)) {
      int length = rsub1.length();
        if(rsub.charAt(length) == ':') depends = true;
      }
  return depends;
  }

 boolean deleteList() throws IOException {
  return deleteList(rsubject, true);
  }

 boolean deleteList(boolean self) throws IOException {
  return deleteList(rsubject, self);
  }

 boolean deleteList(String rs, boolean self) throws IOException {
  // After the rows, delDir works on the data directory of rsubject, passing self on.
  boolean b = delList(rs, self);
  delDir(self, rsubject);
  return b;
  }

 boolean delList(String rs, boolean self) throws IOException {
  // Depth first over the children of rs: those with mode 10 or less are kept, lists recurse,
  // file-backed ones lose their file, then each row is removed. Any session error stops the walk
  // and returns false.
  String[] cs = ss.base(45).array(rs);
  for(int i=0; i<cs.length; i++) {
    String rsub = rs+":"+cs[i];
	int um = umode(rsub);
	if(um <= 10) continue;
      if(depends && !ss.var("$xs").has(rsub)) continue;
    String type = ss.base().attrValue(rsub, "%Type");
      if(FV.typeCode(type)==FV.LIST) {
        delList(rsub, true);
        }
      else {
		if(FV.typeCode(type)>0) {
		  delFile(rsub);
          }
      script = rsub +" ~ ;";
      ss.z(script);
      }
    if(ss.hasErrors()) return false;
    }

  // A non-null ss.base(45).value(rs) keeps rs and returns false; with self false rs is kept
  // anyway, as when a list changes type.
  String s = ss.base(45).value(rs);
  if(s!=null) return false;
  if(!self) return true;

  script = rs +" ~ ;";
  if(ss.z(script)>=0) return true;
  else return false;
  }

 boolean delFile(String rs) throws IOException {
  // Value is stored in quotes, so "'a/b.txt'" names the file a/b.txt under the data directory; no
  // Value counts as success, otherwise File.delete decides.
  String value = ss.base().attrValue(rs, "Value");
  if(value == null) return true;
  String file = value.substring(1, value.length()-1);
  File f = new File(SC.rootPath + SC.datadir+file);
  return f.delete();
  }

 boolean delDir(boolean self, String rs) throws IOException {
  // The directory is derived from the theme path by fileName, the same way newFile names files.
  String sub = rs.substring(POS);
  String dir = fileName(sub);
  File f = new File(SC.rootPath + SC.datadir+dir);
	Dir d = new Dir(f);
    return d.deleteEmpty(self);
  }

 void copyList(boolean move) throws IOException {
  copyList(rsubject, rsubject1, move);
  }

 void copyList(String rs, String rs1, boolean move) throws IOException {
  // Mirrors delList's filters. When moving, $xa is reset to each child's own Access before its row
  // is written; when copying, $xa still holds the destination's Access set in copy. Lists recurse
  // after their own row exists.
  String[] cs = ss.base(45).array(rs);
  for(int i=0; i<cs.length; i++) {
    String rsub = rs+":"+cs[i];
    String rsub1 = rs1+":"+cs[i];
	int um = umode(rsub);
	if(um <= 10) continue;
      if(depends && !ss.var("$xs").has(rsub)) continue;
    if(move) {
      script = "$xa = Access/("+rsub+");";
      if(ss.z(script)<0) return;
      }

    copySubject(rsub, rsub1, move);
    if(ss.hasErrors()) return;

    String type = ss.base().attrValue(rsub, "%Type");
    if(FV.typeCode(type)==FV.LIST) {
      copyList(rsub, rsub1, move);
      }
    if(ss.hasErrors()) return;
    }
  }

 boolean copySubject(String rsub, String rsub1, boolean move) throws IOException {
  // Below type code 0 the value is copied as it stands; above 0 it names a file that gets a new
  // name under the target path.
  String type = ss.base().attrValue(rsub, "%Type");
    String type1 = type;
    if(type1==null) type1 = "";
  String value1 = "";
  String value = ss.base().attrValue(rsub, "Value");
  if(value!=null) {
    if(FV.typeCode(type)<0) value1 = value;
    else if(FV.typeCode(type)>0) {
      String file = value.substring(1, value.length()-1);
      String ext = FV.fileExtension(file);
      String file1;
      // A move may keep the same name when newFile returns file0; the old Value entry is then
      // removed before the new row is written.
      if(move) {
        String file0 = file;
        file1 = newFile(rsub1.substring(POS), ext, file0);
        if(file0.equals(file1)) {
          script = "Value:"+value+" ~ ;";
          if(ss.z(script)<0) return false;
          }
        }
      else {
        file1 = newFile(rsub1.substring(POS), ext);
        }
      value1 = "'" + file1 + "'";
        File f = new File(SC.rootPath + SC.datadir+file);
        // The data file changes only when it exists and its name changed; rename is tried for
        // moves, and when it fails, or for copies, the bytes are copied in 8192-byte blocks and,
        // on a move, the source deleted afterwards.
        if(f.exists() && !file.equals(file1)) {
          File f1 = new File(SC.rootPath + SC.datadir+file1);
          File fp1 = f1.getParentFile();
          fp1.mkdirs();
          boolean b = false;
		  if(move) b = f.renameTo(f1);
		  if(!b) {
		    if(!file.equals(file1)) {
			  FileInputStream fis = new FileInputStream(f);
			  FileOutputStream fos = new FileOutputStream(f1);
			  byte[] bs = new byte[8192];
			  int num = fis.read(bs);
			  while(num>0) {
				fos.write(bs, 0, num);
				num = fis.read(bs);
				}
			  fis.close();
			  fos.close();
				if(move) f.delete();
			  }
		    }
          }
      }
    }

    // Creator is read from rsubject, the node the user picked, for the top node and every
    // descendant alike.
    String uname = ss.base().attrValue(rsubject,"Creator");
    if(uname==null) uname = "";
    // List rows carry no %Type or Value; the Access comes from $xa.
    if(FV.typeCode(type)==FV.LIST) {
      script = "$rt()<"+HPage.NL+"%Theme; Creator; Access"+HPage.NL
            +rsub1.substring(POS)+"; "+uname+"; $xa" + HPage.NL +">;";
      }
    else {
    script = "$rt()<"+HPage.NL +"%Theme; %Type; Value; Creator; Access"+HPage.NL
      +rsub1.substring(POS)+"; "+type1+"; "+value1 +"; "+uname+"; $xa"+HPage.NL +">;";
      }
    ss.z(script);
  return !ss.hasErrors();
  }

 String newFile(String name, String ext) throws IOException {
  return newFile(name, ext, null);
  }

 String newFile(String name, String ext, String file0) throws IOException {
  return newFile("", name, ext, file0);
  }

 String newFile(String dir, String name, String ext, String file0) throws IOException {
  // The path goes through fileName, then name+ext is tried; it is free only if no such file exists
  // and no Value holds it in quotes. file0 is accepted as is, so a node can keep its own file.
  name = fileName(name);
  int n = 0;
   while(true) {
    String file = name+ext;
    File f = new File(SC.rootPath + SC.datadir+dir, file);
    if(file0!=null && file0.equals(file)) {
      return file;
      }
    if(!f.exists() && !ss.base().has("Value", "'"+file+"'")) {
      return file;
      }
    // f exists
    int p = name.lastIndexOf("-");
    // A taken name gets a number: "a/b.html" taken gives "a/b-1.html"; a name ending in "-1" is
    // parsed and becomes "-2"; a non-numeric suffix as in "x-y" stays and "-1" is added.
    if(p>=0) {
      String s = name.substring(p+1);
      try {
        n = Integer.parseInt(s);
        name = name.substring(0,p);
        }
      catch(NumberFormatException exc) { /*doesn't number*/ }
      }
    name += "-"+(++n);
    }
  }

 void toDelete() throws IOException {
  if(subject.startsWith("%")) {
    hp.open("Error");
    hp.println("Root theme is non-deletable.<br/>");
    return;
    }
  hp.open("Delete");
    String sname = pathName(subject);
  pw.println("<p><b>" + sname + "</b></p>");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"oked"+"'/>");
  pw.println("<input type='hidden' name='s' value='"+HPage.toHtml(subject)+"'/>");

  String type = ss.base().attrValue(rsubject, "%Type");
  // A missing type is shown as List. Lists name their children and file types name their file when
  // it exists; nothing changes until "oked" is posted.
  if(type==null) type = "List";
  pw.print(type+" will be deleted");
  if(FV.typeCode(type)==FV.LIST) {
    String[] items = ss.base(45).array(rsubject);
    if(items.length>0) {
      String values = Arrays.asList(items).toString();
      values = values.substring(1, values.length()-1);
      pw.print(" with correspondent themes '"+HPage.toHtml(values)+"'");
      }
    }
  else if(FV.typeCode(type)>0) {
    String file = ss.base().attrValue(rsubject, "Value");
    if(file!=null) {
      file = file.substring(1, file.length()-1);
      File f = new File(SC.rootPath+SC.datadir+file);
      if(f.exists()) {
        pw.print(" with correspondent file '"+
          HPage.toHtml(file)+"'");
          }
      }
    }
  pw.println(".<br/>");
  pw.println("<input type='submit' value='"+"Delete"+"'/>");
  pw.println("</form>");
  }

 void delete() throws IOException {
    // On success the listing moves up: "a:b" shows "a" and "b" clears theme; subject is cleared so
    // nothing is preselected.
    if(!deleteSubject()) return;

  int p = subject.lastIndexOf(':');
  if(p < 0) {
    theme = null;
    }
  else {
    theme = subject.substring(0, p);
    }
  subject = null;
  }

 boolean deleteSubject() throws IOException {
    // Lists go through deleteList with the mode and $xs filters; other nodes lose their file when
    // file-backed, then their row.
    String type = ss.base().attrValue(rsubject, "%Type");
    if(FV.typeCode(type)==FV.LIST) {
      return deleteList();
      }

          if(FV.typeCode(type)>0) {
      delFile(rsubject);
              }
      script = rsubject +" ~ ;";
      if(ss.z(script)>=0) return true;
      else return false;
  }

/** The action of toolbar button: Type.
*/

 void toType() throws IOException {

    String type = ss.base().attrValue(rsubject, "%Type");
  hp.open("Type");
    String sname = pathName(subject);
  pw.println("<p><b>" + sname + "</b></p>");
  // The root is always a List; its radio is shown without a form, so nothing can be posted.
  if(subject.startsWith("%")) {
    pw.print("<input type='radio' name='tp' value='"+ "List"+"' title='"+ "List"+"' checked='checked'/>");
    pw.println(("List")+"<br/>");
    return;
    }

    String ext = null;
      // For Anyfile the current extension is read from the stored file name to prefill the ex
      // field.
      if(FV.typeCode(type)==FV.ANYFILE) {
        String value = ss.base().attrValue(rsubject, "Value");
      if(value!=null) {
        String file = value.substring(1, value.length()-1);
        ext = FV.fileExtension(file);
        }
      }

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"oktp"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");

  toType1(type, ext);
  pw.println("<br/>");

  pw.println("<p>");
  pw.println("<input type='submit' value='"+"Change"+"'/>");
  pw.println("</p>");
  pw.println("</form>");
  }
	
 void toType1(String type, String ext) throws IOException { 
  // ext arrives with its leading dot and is shown without it; null shows "png". maxlength 4 limits
  // what can be typed.
  if(ext==null) ext = "png";
    else ext = ext.substring(1);

  pw.print("<input type='radio' name='tp' value='"+ "Anyfile" +"' title='"+ "Any File" +"'");
	if("Anyfile".equals(type)) pw.print(" checked='checked'");
	pw.println("/>");
  pw.print("Any File.");  
  pw.print("<input type='text' " +
		"name='ex' title='Extension' value='" + ext + "' size='4' maxlength='4'>");
  pw.println("<br/>");
 
 pw.print("<input type='radio' name='tp' value='"+ "HTML" +"' title='"+ "HTML" +"'");
	if("HTML".equals(type)) pw.print(" checked='checked'");
	pw.println("/>");
 pw.println("HTML<br/>");

 pw.print("<input type='radio' name='tp' value='"+ "Text" +"' title='"+ "Text" +"'");
	if("Text".equals(type)) pw.print(" checked='checked'");
	pw.println("/>");
 pw.println("Text<br/>");

  // The DB Table choice exists only for users whose service ends in "DB", and it is checked for
  // "Database" as well.
  if(u.service.endsWith("DB")) {
  pw.println("<input type='radio' name='tp' value='"+ "DB Table" +"' title='"+"DB Table"+"'");
    if("DB Table".equals(type) || "Database".equals(type)) pw.print(" checked='checked'");
  pw.println("/>");
  pw.println("DB Table<br/>");
    }
 pw.print("<input type='radio' name='tp' value='"+ "List" +"' title='" + "List" + "'");
	// A null type counts as List.
	if(type==null || type.equals("List")) pw.print(" checked='checked'");
	pw.println("/>");
 pw.println("List<br/>");
	
 pw.print("<input type='radio' name='tp' value='"+ "URL" +"' title='" + "URL Link" + "'");
	if("URL".equals(type)) pw.print(" checked='checked'");
	pw.println("/>");
 pw.println( "URL Link<br/>");

 pw.print("<input type='radio' name='tp' value='"+ "Reply" +"' title='" + "Reply" + "'");
	if("Reply".equals(type)) pw.print(" checked='checked'");
	pw.println("/>");
 pw.println( "Reply<br/>");

 pw.print("<input type='radio' name='tp' value='"+ "Item" +"' title='" + "Item" + "'");
	if("Item".equals(type)) pw.print(" checked='checked'");
	pw.println("/>");
 pw.println("Item<br/>");
  }

 void type(boolean del) throws IOException {
    // Runs twice: the "oktp" pass, with del false, builds a warning and, if there is one, shows a
    // confirmation posting "oktp1"; that pass, with del true, skips the warnings and applies the
    // change.
    String type = ss.base().attrValue(rsubject, "%Type");
    String value = ss.base().attrValue(rsubject, "Value");
    String ext = null;
      if(FV.typeCode(type)>0 && value!=null) {
        value = value.substring(1, value.length()-1);
        ext = FV.fileExtension(value);
        }

    String type1 = req.getParameter("tp");
  // List is stored as an empty type; Anyfile takes its extension from ex, so "pdf" gives ".pdf".
  if(FV.typeCode(type1)==FV.LIST) type1 = "";
    String ext1 = null;
      if(FV.typeCode(type1)==FV.ANYFILE) {
        ext1 = req.getParameter("ex");
      ext1 = "." + ext1;
        }
      // Nothing changes when the code stays the same and either neither side is Anyfile or the
      // extension is unchanged.
      if(FV.typeCode(type)==FV.typeCode(type1) && 
				( (FV.typeCode(type)!=FV.ANYFILE && FV.typeCode(type1)!=FV.ANYFILE) || ext1.equals(ext) ) ) {
        return;
        }
      if(ext1==null && FV.typeCode(type1)>0) {
        ext1 = FV.typeExtension(type1);
        }

    String warning = null;
    // Warnings: a file type becoming non-file loses its file, a file type changing extension
    // renames its file, a list loses its children, and other types lose their stored string.
    if(!del) {
      if(FV.typeCode(type)>0 && value!=null) {
      File f = new File(SC.rootPath+SC.datadir+value);
      if(f.exists()) {
        if(FV.typeCode(type1)<=0) {
          warning = "The correspondent file '"+
            HPage.toHtml(value)+"' will be deleted.<br/>";
          }
        else if(FV.typeCode(type1)>0 && !ext1.equals(ext)) {
          warning = "The correspondent file '"+
            HPage.toHtml(value) +
            "' will have '"+ext1+"' extension.<br/>";
          }
        }
      }
    else if(FV.typeCode(type)==FV.LIST) {
      String[] items = ss.base(45).array(rsubject);
      if(items.length>0) {
        String values = Arrays.asList(items).toString();
        values = values.substring(1, values.length()-1);
        warning = "The correspondent list '"+
          HPage.toHtml(values)+"' will be deleted.<br/>";
        }
      }
    else if(value!=null) {
      warning = "The correspondent string '"+
        HPage.toHtml(value)+"' will be deleted.<br/>";
      }
    }

  if(warning!=null) {
    hp.open("Change Type");
      pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
      pw.println("<input type='hidden' name='p' value='"+"oktp1"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");
  pw.println("<input type='hidden' name='tp' " +
    "value='"+ type1+"'/>");
      if(ext1!=null) {
      pw.println("<input type='hidden' name='ex' " +
        "value='"+ ext1.substring(1)+"'/>");
        }
        String s = visible(subject);
      pw.println("<p><b>" + s + "</b></p>");
    pw.println(warning);
    pw.println("<input type='submit' value='"+"OK"+"'/>");
      pw.println("</form>");
    catalogue = false;
    return;
    }
    // A file type becoming non-file deletes its file; a list keeps its node, self being false, but
    // loses its children.
    if(FV.typeCode(type)>0 && FV.typeCode(type1)<=0) {
      delFile(rsubject);
      }
    else if(FV.typeCode(type)==FV.LIST) {
      deleteList(false);
      }
  String value1 = "";
    // A file type gets a new name when the extension changed, and the old file is renamed to it
    // when it exists; otherwise the old name stays. The result is quoted like every file Value.
    if(FV.typeCode(type1)>0) {
      if(!ext1.equals(ext)) {
      value1 = newFile(subject, ext1);
      if(FV.typeCode(type)>0 && value!=null) {
        File f = new File(SC.rootPath+SC.datadir+value);
        if(f.exists()) {
          f.renameTo(new File(SC.rootPath+SC.datadir+value1));
          }
        }
        }
      else {
      value1 = value;
        }
    value1 = "'" + value1 + "'";
    }

  // The old %Type and Value are removed before the row with the new ones is written under the
  // plain subject path.
  script =
    rsubject +" ~ (%Type:);"+HPage.NL
	+rsubject +" ~ (Value:);"+HPage.NL
	 +"$rt()<"+HPage.NL +"%Theme; %Type; Value"+HPage.NL
	 +subject+"; "+type1+"; "+value1 +HPage.NL +">";

  ss.z(script);
  }


 void toUser() throws IOException {
    // Above 30 the user's own level applies; at exactly 30 the Access entry of the parent of
    // rsubject decides, "%Theme:a" for "%Theme:a:b"; below 30 the list is read-only.
    int access = 0;
    if(u.access()>30) access = u.access();
    else if(u.access()==30) {
      int k = rsubject.lastIndexOf(':');
        if(k>=0) {
          String rs = rsubject.substring(0, k);
          String saccess = ss.base().attrValue(rs, "Access:'"+u.name()+"'");
          if(saccess==null) saccess = ss.base().attrValue(rs, "Access:'"+"member"+"'");
          if(saccess!=null) {
            access = Integer.parseInt(saccess);
            }
          }
      }
  hp.open("User");
  String sname = pathName(subject);
  pw.println("<p>"+"<b>"+sname+"</b><br/>");
  String uname = ss.base().attrValue(rsubject,"Creator");
  if(uname!=null) {
    pw.print("<i>"+uname+"</i>");
    }
  pw.println("</p>");

  String[] ua = ss.base().attrArray(rsubject, "Access");
  int length = ua.length;
  if(length==0) pw.println("- No user -<br/>");
  if(access<30) {
    for(int i=0; i<length; i++) {
      // Entries look like "'bob':20": the text after the last colon is the mode, and the name is
      // taken between the quotes, giving "bob" and 20.
      int p = ua[i].lastIndexOf(":");
      String un = ua[i].substring(1, p - 1);
      String s = ua[i].substring(p + 1);
      int nm = Integer.parseInt(s);
      String smode = User.mode(nm);
      if(un.equals("guest")||un.equals("member")) {
        pw.print("<i>"+un+"</i> ("+smode+")");
        }
      else {
        pw.print(HPage.toHtml(un)+" ("+smode+")");
        }
      pw.println("<br/>");
      }
    return;
    }

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");

  boolean checked = false;
  // Preselects the entry equal to userName, the user last appended, corrected or removed;
  // otherwise the first name sorting after it, or the last entry. With userName null compare stays
  // -1 and the last entry is checked.
  int compare = -1; //userName may be null
    for(int i=0; i<length; i++) {
      int p = ua[i].lastIndexOf(":");
      String un = ua[i].substring(1, p - 1);
      String s = ua[i].substring(p + 1);
      int nm = Integer.parseInt(s);
      String smode = User.mode(nm);
      pw.print("<input type='radio' name='ua' value='"+HPage.toHtml(un)+":"+nm+"' title='"+un+"'");
      if(userName != null) compare = un.compareTo(userName);
      if(compare==0 || (!checked && (i==(length-1) || compare>0)) ) {
        pw.print(" checked='checked'");
        checked = true;
        }
      pw.print("/>");
      if(un.equals("guest")||un.equals("member")) {
        pw.print("<i>"+un+"</i> ("+smode+")");
        }
      else {
        pw.print(HPage.toHtml(un)+" ("+smode+")");
        }
      pw.println("<br/>");
      }

  pw.println("<p>");
  pw.println("<input type='submit' name='p' value='"+"Append"+"'/>");
  if(ua.length>0) {
    pw.println("<input type='submit' name='p' value='"+"Correct"+"'/>");
    pw.println("<input type='submit' name='p' value='"+"Remove"+"'/>");
    }
  pw.println("</p>");
  pw.println("</form>");
  }

 void toAppendUser() throws IOException {
	// $xa takes the Access entries of this node; $x then holds "guest" and "member" minus those,
	// so only missing ones are offered. On a script error $xa is closed and nothing is shown.
	script = "$xa = Access/("+rsubject+")\\;";
	ss.z(script);
      if(ss.hasErrors()) {
      ss.closeVar("$xa");
        return;
        }
    script = "$x = ['guest','member'];"+HPage.NL+"$x = [$x ~ $xa];";
    ss.z(script);
    Variable x = ss.var("$x");
    String[] items = x.array();
    x.clear();
    if(ss.hasErrors()) return;

  hp.open("Append User");
    String sname = pathName(subject);
  pw.println("<p><b>" + sname + "</b></p>");

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"Append1"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");

  for(int i=0; i<items.length; i++) {
	String un = items[i];
	// Names come back in quotes, which are stripped for display and for the radio value.
	un = un.substring(1, un.length()-1);
	pw.print("<input type='radio' name='un' " +
	  "value='"+HPage.toHtml(un)+"' title="+un);
    pw.print("/>");
	if(un.equals("guest")) {
    pw.print(HPage.toHtml(un) + " (R)");
	  }
	else if(un.equals("member")) {
    pw.print(HPage.toHtml(un) + " (E)");
	  }
  	pw.println("<br/>");
	}

   // The last radio, with value "un", stands for the name typed in unt and is preselected when
   // other choices exist.
   if(items.length>0) {
   pw.print("<input type='radio' name='un' title='Username' checked='checked' " + "value='"+"un"+"'"+"/>");
	}
   pw.println("<input type='text' maxlength='20' title='Username' name='unt'/>");

  pw.println("<br/>");
  pw.println("<p>");
  pw.println("<input type='submit' value='"+"OK"+"'/>");
  pw.println("</p>");
  pw.println("</form>");
  }

 void toAppendUser1() throws IOException {
	String un = req.getParameter("un");
      // The value "un" or no choice means the typed name is used; an empty one is refused.
      if(un==null || un.equals("un")) {
		un = req.getParameter("unt");
        if(un==null || un.length()==0) {
          hp.show("Error", "Empty field.<br/>");
          return;
          }
		}
	int um = 0;
	// guest defaults to mode 10 and member to 30; a real user's default is the level of their
	// role, read from the account base, after which the catalogue base is opened again.
	// Unregistered users and users already listed are refused.
	if(un.equals("guest") || un.equals("member")) {
	  if(un.equals("guest")) um = 10;
			else um = 30;
	  }
	else {
		ss.exploreBase(SC.account);
		String role = ss.base().attrValue("User:"+ Name.toQuote(un), "Role");
		role = User.pureRole(role);
	  um = User.access(role);
		ss.closeBase();
		ss.exploreBase(SC.catalogue);
	  if(User.access(role)<=0) {
        hp.show("Error", "The user '"+HPage.toHtml(un)+"' is not registered.<br/>");
        return;
        }
	  String saccess = ss.base().attrValue(rsubject, "Access:"+Name.toQuote(un));
	  if(saccess != null) {
        hp.show("Error", "The user '"+HPage.toHtml(un)+"' is defined already.<br/>");
        return;
        }
		}

  hp.open("Append User");
    String sname = pathName(subject);
  pw.println("<p><b>" + sname + "</b></p>");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okaca"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");

  String type = ss.base().attrValue(rsubject, "%Type");
  if(FV.typeCode(type)==FV.LIST) {
    pw.println("<input type='checkbox' title='Inherit' name='in' value='1' checked='checked'/>");
    pw.println("Inherit<br/>");
    }
	pw.println("User:");
  pw.println(HPage.toHtml(un));
  pw.println( "<br/>");
  pw.println("<input type='hidden' name='un' " + "value='"+HPage.toHtml(un)+"'"+"/>");

  pw.println("Mode:<br/>");
	String smode = User.mode(um);
	// The choices end at the default mode: for Write, Read and Write are shown with Write checked;
	// Edit appears only when the default is Edit; guest always gets Read alone.
	boolean bchecked = false;
	pw.print("<input type='radio' name='um' value='"+ "Read" +"' title='"+"Read"+"'");
	if("Read".equals(smode) || "guest".equals(un)) {
	  pw.print(" checked='checked'");
	  bchecked = true;
      }
	pw.print("/>");
  pw.println("Read<br/>");

	if(!bchecked) {
	  pw.print("<input type='radio' name='um' value='"+ "Write" +"' title='"+"Write"+"'");
	if("Write".equals(smode)) {
	  pw.print(" checked='checked'");
	  bchecked = true;
      }
	  pw.print("/>");
    pw.println("Write<br/>");
		}

	if(!bchecked) {
	  pw.print("<input type='radio' name='um' value='"+ "Edit" +"' title='"+"Edit"+"'");
	if("Edit".equals(smode)) {
	  pw.print(" checked='checked'");
	  bchecked = true;
      }
	  pw.print("/>");
    pw.println("Edit<br/>");
		}

  pw.println("<p>");
  pw.println("<input type='submit' value='"+"OK"+"'/>");
  pw.println("</p>");
  pw.println("</form>");
  }

 void appendUser() throws IOException {
    // Without inherit the entry is set on the node alone; with inherit, entries for that user are
    // first removed below the node and then set on the node and its descendants.
    String un = req.getParameter("un");
    String smode = req.getParameter("um");
    int um = User.access(smode);
    String in = req.getParameter("in");
    if(in == null) {
      script = "[="+rsubject+"] (Access:"+Name.toQuote(un)+":"+um+");";
      }
    else {
      script = "[="+rsubject+":] ~ (Access:"+Name.toQuote(un)+":);"+HPage.NL
          +"[="+rsubject+"():] (Access:"+Name.toQuote(un)+":"+um+");";
      }
    // Adding guest also gives "member" the same mode: on the node when it has no member entry, or
    // through $x across the subtree when inheriting.
    if(un.equals("guest")) {
      if(in == null) {
        String saccess = ss.base().attrValue(rsubject, "Access:'"+"member"+"'");
        if(saccess==null) {
        script += HPage.NL+"[="+rsubject+"] (Access:'"+"member"+"':"+um+");";
          }
        }
      else {
    String script1 =
            "$x = ["+rsubject+"():~(Access:'"+"member"+"':)];"+HPage.NL
            +"$x (Access:'"+"member"+"':"+um+");"+HPage.NL
            +"$x = ;";
        script += HPage.NL+script1;
        }
      }
    ss.z(script);
    // userName makes toUser preselect this user on the redisplayed list; the tree is suppressed,
    // and the message appears only when the script left no session errors.
    userName = un;
  catalogue = false;
    toUser();
    if(!ss.hasErrors()) {
    pw.println("<small>The '"+HPage.toHtml(un)+" "+"("+User.mode(um)+")' user is appended.<br/>");
    pw.println("Go back to catalogue.</small>");
      }
  }


  void toCorrectUser() throws IOException {
  // ua is "name:mode" from the radio of toUser, e.g. "bob:20".
  String ua = req.getParameter("ua");
  if(ua==null) {
    hp.open("Error");
    hp.println("User is not defined.<br/>");
    catalogue = false;
    return;
    }
  hp.open("Correct User");
    String sname = pathName(subject);
  pw.println("<p><b>" + sname + "</b></p>");

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okacc"+"'/>");
  pw.println("<input type='hidden' name='s' "
    + "value='"+HPage.toHtml(subject)+"'"+"/>");

  String type = ss.base().attrValue(rsubject, "%Type");
  if(FV.typeCode(type)==FV.LIST) {
    pw.println("<input type='checkbox' title='Inherit' name='in' value='1' checked='checked'/>");
    pw.println("Inherit<br/>");
    }

  pw.println("User:");
  int p = ua.lastIndexOf(":");
  String un = ua.substring(0, p);
  String s = ua.substring(p + 1);
  int um = Integer.parseInt(s);
  String smode = User.mode(um);
  pw.println(
    "<input type='hidden' title='User' name='un'"
    + " value='"+HPage.toHtml(un)+"'"+"/>");
  pw.println(HPage.toHtml(un)+"<br/>");

  // The highest mode offered follows the role: guest gets only Read, member counts as "edit",
  // others use the role read from the account base.
  String role = "read";
  if(un.equals("member")) role = "edit";
  else if(!un.equals("guest")) {
    ss.closeBase();
    ss.exploreBase(SC.account);
    role = ss.base().attrValue("User:"+ Name.toQuote(un), "Role");
    role = User.pureRole(role);
		ss.closeBase();
		}
  int acc = User.access(role);

  pw.println("Mode:<br/>");
	if(un.equals("guest")) {
	  pw.print("<input type='radio' name='um' value='"+ "Read" +"' title='"+"Read"+"'");
	  pw.print(" checked='checked'");
	  pw.print("/>");
    pw.println("Read<br/>");
		}
	else {
		// Read needs role level 10, Write 20, Edit 30.
		if(acc>=10) {
      pw.print("<input type='radio' name='um' value='"+ "Read" +"' title='"+"Read"+"'");
	  if("Read".equals(smode)) pw.print(" checked='checked'");
	  pw.print("/>");
    pw.println("Read<br/>");
			}
		if(acc>=20) {
      pw.print("<input type='radio' name='um' value='" + "Write" + "' title='" + "Write" + "'");
	  if("Write".equals(smode)) pw.print(" checked='checked'");
	  pw.print("/>");
      pw.println("Write<br/>");
			}
		if(acc>=30) {
      pw.print("<input type='radio' name='um' value='"+ "Edit" +"' title='"+"Edit"+"'");
	  if("Edit".equals(smode)) pw.print(" checked='checked'");
	  pw.print("/>");
      pw.println("Edit<br/>");
			}
		}

  pw.println("<p>");
  pw.println("<input type='submit' value='"+"OK"+"'/>");
  pw.println("</p>");
  pw.println("</form>");
  }

    void correctUser() throws IOException {
    // um0 keeps the user's previous mode, 0 when none. The old entry is removed before the new
    // mode is set, on the node only or, with inherit, on the whole subtree.
    String un = req.getParameter("un");
    String smode = req.getParameter("um");
    int um = User.access(smode);
    int um0 = 0;
    String smode0 = ss.base().attrValue(rsubject, "Access:"+Name.toQuote(un));
    if(smode0!=null) {
      um0 = Integer.parseInt(smode0);
      }
    String in = req.getParameter("in");
    if(in == null) {
      script = rsubject+" ~ (Access:"+Name.toQuote(un)+":);"+HPage.NL
          +"[="+rsubject+"] (Access:"+Name.toQuote(un)+":"+um+");";
      }
    else {
      script = rsubject+"(): ~ (Access:"+Name.toQuote(un)+":);"+HPage.NL
          +"[="+rsubject+"():] (Access:"+Name.toQuote(un)+":"+um+");";
      }
    // Changing guest also sets member, as in appendUser.
    if(un.equals("guest")) {
      if(in == null) {
        String saccess = ss.base().attrValue(rsubject, "Access:'"+"member"+"'");
        if(saccess==null) {
        script += HPage.NL+"[="+rsubject+"] (Access:'"+"member"+"':"+um+");";
          }
        }
      else {
      String script1 =
            "$x = ["+rsubject+"():~(Access:'"+"member"+"':)];"+HPage.NL
            +"$x (Access:'"+"member"+"':"+um+");"+HPage.NL
            +"$x = ;";
        script += HPage.NL+script1;
        }
      }
    else if(un.equals("member") && u.access()<=30) {
      if(in == null) {
        String saccess = ss.base().attrValue(rsubject, "Access:'"+u.name()+"'");
        if(saccess==null) {
        script += HPage.NL+"[="+rsubject+"] (Access:'"+u.name()+"':"+um0+");";
          }
        }
      else {
      String script1 =
            "$x = ["+rsubject+"():~(Access:'"+u.name()+"':)];"+HPage.NL
            +"$x (Access:'"+u.name()+"':"+um0+");"+HPage.NL
            +"$x = ;";
        script += HPage.NL+script1;
        }
      }
    ss.z(script);
    userName = un;
  catalogue = false;
    toUser();
    if(!ss.hasErrors()) {
    pw.println("<small>The '"+un+" "+"("+User.mode(um)+")' user is corrected.<br/>");
    pw.println("Go back to catalogue.</small>");
      }
    }

  void toRemoveUser() throws IOException {
  String ua = req.getParameter("ua");
  if(ua==null) {
    hp.open("Error");
    hp.println("User is not defined.<br/>");
    catalogue = false;
    return;
    }
  hp.open("Remove User");
    String sname = pathName(subject);
  pw.println("<p><b>" + sname + "</b></p>");

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okacr"+"'/>");
  pw.println("<input type='hidden' name='s' "
    + "value='"+HPage.toHtml(subject)+"'"+"/>");

  String type = ss.base().attrValue(rsubject, "%Type");
  if(FV.typeCode(type)==FV.LIST) {
    pw.println("<input type='checkbox' title='Inherit' name='in' value='1' checked='checked'/>");
    pw.println("Inherit<br/>");
    }

  // The form passes the name and the mode word on to removeUser.
  int p = ua.lastIndexOf(":");
  String un = ua.substring(0, p);

  String s = ua.substring(p + 1);
  int um = Integer.parseInt(s);
  String smode = User.mode(um);

  pw.println("<input type='hidden' name='un'"
    + " value='"+HPage.toHtml(un)+"'/>");
  pw.println("<input type='hidden' name='um'"
    + " value='"+smode+"'/>");

  pw.println("User:");
  pw.println(HPage.toHtml(un) + " ("+User.mode(um)+")" + "<br/>");

  pw.println("<p>");
  pw.println("<input type='submit' value='"+"OK"+"'/>");
  pw.println("</p>");
  pw.println("</form>");
  }

    void removeUser() throws IOException {
    String un = req.getParameter("un");
    // um0 is the removed user's mode, 0 when absent; inherit removes the entry from the whole
    // subtree.
    int um0 = 0;
    String smode0 = ss.base().attrValue(rsubject, "Access:"+Name.toQuote(un));
    if(smode0!=null) {
      um0 = Integer.parseInt(smode0);
      }
    String in = req.getParameter("in");
    if(in == null) {
      script = rsubject+" ~ (Access:"+Name.toQuote(un)+":);";
      }
    else {
      script = rsubject+"(): ~ (Access:"+Name.toQuote(un)+":);";
      }
    // Removing member also removes guest, and a user at 30 or below then receives an entry of
    // their own at member's former mode where none exists.
    if(un.equals("member")) {
      if(in == null) {
  script += HPage.NL+rsubject+" ~ (Access:'guest':);";
        if(u.access()<=30) {
          String saccess = ss.base().attrValue(rsubject, "Access:'"+u.name()+"'");
          if(saccess==null) {
          script += HPage.NL+"[="+rsubject+"] (Access:'"+u.name()+"':"+um0+");";
            }
          }
        }
      else {
  script += HPage.NL+rsubject+"(): ~ (Access:'guest':);";
        if(u.access()<=30) {
        String script1 =
              "$x = ["+rsubject+"():~(Access:'"+u.name()+"':)];"+HPage.NL
              +"$x (Access:'"+u.name()+"':"+um0+");"+HPage.NL
              +"$x = ;";
          script += HPage.NL+script1;
          }
        }
      }
    ss.z(script);
    userName = un;
    catalogue = false;
    toUser();
    if(!ss.hasErrors()) {
    pw.println("<small>The '"+HPage.toHtml(un)+"' user is removed.<br/>");
    pw.println("Go back to catalogue.</small>");
      }
    }

/** Shows the info choices.
*/

  void toInfo() throws IOException {
  // Posts the subject back with p set to "File Info" or "User Info".
  hp.open("Info");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");
  pw.println("<input type='submit' name='p' value='"+"File Info"+"'/>");
  pw.println("<input type='submit' name='p' value='"+"User Info"+"'/>");
  pw.println("</form>");
  }

/** Shows the file info form.
*/

 void fileInfo() throws IOException {
  hp.open("File Info");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okif"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");
  pw.print("<input type='checkbox' name='fn' title='File Name'");
  // bfile[FNAME] and bfile[FLENGTH] preset the boxes; a null bfile leaves both clear.
  if(bfile!=null && bfile[FNAME]) {
    pw.print(" checked='checked'");
    }
  pw.println("/>File Name<br/>");
  pw.print("<input type='checkbox' name='fl' title='File Length'");
  if(bfile!=null && bfile[FLENGTH]) {
    pw.print(" checked='checked'");
    }
  pw.println("/>File Length<br/>");
  pw.println("<input type='submit' value='"+"OK"+"'/>");
  pw.println("</form>");
  }

/** Shows the user info form.
*/

 void userInfo() throws IOException {
  hp.open("File Info");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okiu"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(subject)+"'"+"/>");
  pw.print("<input type='checkbox' name='fn' title='File Name'");
  if(bfile!=null && bfile[FNAME]) {
    pw.print(" checked='checked'");
    }
  pw.println("/>File Name<br/>");
  pw.print("<input type='checkbox' name='fl' title='File Length'");
  if(bfile!=null && bfile[FLENGTH]) {
    pw.print(" checked='checked'");
    }
  pw.println("/>File Length<br/>");
  pw.println("<input type='submit' value='"+"OK"+"'/>");
  pw.println("</form>");
  }

 /** The action of toolbar button: Value.
*/
void toValue() throws IOException {
  int access = 0;
  // Same level rule as showTree, applied to rtheme: the user's Access entry, else member's, capped
  // at the user's level; 40 and above keep their own.
  if(u.access()<40) {
    String saccess = ss.base().attrValue(rtheme, "Access:'"+u.name()+"'");
    if(saccess==null) saccess = ss.base().attrValue(rtheme, "Access:'"+"member"+"'");
    if(saccess!=null) {
      access = Integer.parseInt(saccess);
      }
    if(access>u.access()) {
      access = u.access();
      }
    }
  else {
    access = u.access();
    }

  if(access<10) {
    HPage.show(pw, "Error", "Non-authorized access.");
    catalogue = false;
    return;
    }

  String type = ss.base().attrValue(rtheme, "%Type");
  String value = ss.base().attrValue(rtheme, "Value");
  // Quoted values lose their quotes; others are used as they are.
  if(value!=null && value.startsWith("'")) {
    value=value.substring(1, value.length()-1);
    } 
    String tname = pathName(theme);
    // Types with code 0 or below: List shows the listing, Reply and URL their own view; editors at
    // 30 get the form even without a stored value, others get a failure page.
    if(FV.typeCode(type)<=0) {
      if(FV.typeCode(type)== FV.LIST) {
        list(access);
        }
      else if(FV.typeCode(type)== FV.REPLY) {
        if(value==null && access<30) {
          hp.show("Failure", "Reply of '"+tname+"' is undeterminable.");
          }
           else {
          toReply(access, value);
          }
        }
      else if(FV.typeCode(type)== FV.URL) {
        if(value==null && access<30) {
          hp.show("Failure", "URL of '"+tname+"' is undeterminable.");
          }
           else {
          toUrl(access, value);
          }
        }
      return;
      }

        // File types need a stored file name; the switch picks the view, with Anyfile and unlisted
        // codes going to toAnyfile.
        if(value==null) {
      hp.show("Failure",
        type+" of '"+tname+"' is undeterminable.");
            return;
            }
    int code = FV.typeCode(type);
    switch(code) {
    case FV.DATABASE:
      toDatabase(access, value);
      break;
    case FV.HTML:
      toHtml(access, value);
      break;
    case FV.TEXT:
      toText(access, value);
      break;
    default:
      toAnyfile(access, value);
      break;
      }
  }

 String pathName(String path) {
  // Last name of a path: "a:b" gives "b", a plain name gives itself, and "%Theme" or null gives
  // "".
  if(path==null) return "";
    int p = path.lastIndexOf(':');
    String sname = path.substring(p+1);
    if(sname.startsWith("%")) sname = "";
  return sname;
  }

/** The action of toolbar button: Value.
*/

 void toReply(int access, String value) throws IOException {
  hp.open("Reply");
  String tname = pathName(theme);
  pw.println("<b>"+tname+"</b>"+"<br/>");

	// Below 20 the value is only shown. Otherwise the form posts "okvrp" with s set to theme, the
	// node whose value is edited.
	if(access<20) {
	  pw.println( "<br/>");
	  pw.println(HPage.toHtml(value));
	  return;
	  }

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okvrp"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(theme)+"'"+"/>");
  if(value==null) value = "";
  pw.println("<input type='text' maxlength='70' name='rp' " + "value='"+HPage.toHtml(value)+"' title='New Value'"+"/>");
  pw.println("<br/>");
  pw.println("<input type='submit' value='"+"Save"+"'/>");
  pw.println("</form>");
  }

 void reply() throws IOException {
	    String type = ss.base().attrValue(rsubject, "%Type");
		// The reply is stored quoted; an empty one is refused and an unchanged one writes nothing.
		if(FV.typeCode(type)!=FV.REPLY) {
			String s = pathName(subject);
	  pw.println("Non-reply type '"+ s +"'.<br/>");
		  return;
		  }
    String reply = req.getParameter("rp");
	if(reply==null || reply.length()==0) {
      hp.open("Error");
      hp.println("Empty field.<br/>");
      catalogue = false;
      return;
      }
	reply = "'" + reply + "'";
	    String message0 = ss.base().attrValue(rsubject, "Value");
	  if(reply.equals(message0)) return;
      if(reply.length()==2)  reply = "";

      // The old Value is removed before the new row is written.
      script = rsubject +" ~ (Value:);"+HPage.NL
	  +"$rt()<"+HPage.NL +"%Theme; Value"+HPage.NL 
		+rsubject.substring(POS)+"; "+reply+HPage.NL +">;";
      ss.z(script);
  }

/** The action of toolbar button: Value. Redirect to value of type "URL Link".
*/

 void toUrl(int access, String value) throws IOException {
  // Below 30 the browser is sent straight to the stored URL, and close tells the finally block to
  // write nothing more.
  if(access<30) {
    String href = res.encodeRedirectURL(value);
    res.sendRedirect(href);
        ss.closeBase();
    close = true;
    return;
    }
  hp.open("URL Link");
  String tname = pathName(theme);
  pw.println("<b>"+tname+"</b>"+"<br/>");

  if(value==null) {
    value = "http://";
    }
  else {
  hp.printLink(value, HPage.toHtml(value));
  pw.println("<br/>");
    }

  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"okvur"+"'/>");
  pw.println("<input type='hidden' name='s' " + "value='"+HPage.toHtml(theme)+"'"+"/>");
  pw.println("<input type='text' " +
    "title='New Value' " +
    "maxlength='250' " +
    "name='ur' " +
    "value='"+HPage.toHtml(value)+"'"+"/>");
  pw.println("<br/>");
  pw.println("<input type='submit' value='"+"Save"+"'/>");
  pw.println("</form>");
  }

 void url() throws IOException {
	    String type = ss.base().attrValue(rsubject, "%Type");
	// Same checks as reply: the type must be URL, an empty field is refused, the new value is
	// quoted and an unchanged one writes nothing.
	if(FV.typeCode(type)!=FV.URL) {
	  String s = pathName(subject);
	  pw.println("Non-url type '"+ s +"'.<br/>");
	  return;
	  }
	    String url = req.getParameter("ur");
	if(url==null || url.length()==0) {
	  hp.open("Error");
	  hp.println("Empty field.<br/>");
	  catalogue = false;
	  return;
	  }
	url = "'" + url + "'";
	String url0 = ss.base().attrValue(rsubject, "Value");
	if(url.equals(url0)) return;

    if(url.length()==2)   url = "";

	script = rsubject +" ~ (Value:);"+HPage.NL
	  +"$rt()<"+HPage.NL 
	  +"%Theme; Value"+HPage.NL 
	  +rsubject.substring(POS)+"; "+url+HPage.NL +">;";
	ss.z(script);
  }

 /** Rederects to the database page.
*/

void toDatabase(int access, String file) throws IOException {
  // For users below 40 the file is recorded in u.context with their level.
  if(access<40) {
    u.context.put(file, new Integer(access));
    }

	int p = theme.lastIndexOf(":");
	String content;
	if(p<0) content = theme;
	else content = theme.substring(p + 1);
	String m = "";
	if(catalogueTree) m = "&m=tree";
    // Levels of 30 or more open the editor path with c set to the theme's last name, "a:users"
    // giving "users"; lower levels open the writer path without c. hc returns to this listing, h
    // carries homeUrl and db the file.
    String e = "writer";
    if(access>=30) {
      e = "editor";
    	content = "&c="+ HPage.toQuery(content);
      }
	else {
	  content = "";
	  }
  String href = req.getContextPath() + SC.servletPath + "/" +e + "?hc="+ HPage.toQuery(serPath+"?s="+theme+m)+
  "&h="+ HPage.toQuery(homeUrl)+ "&db="+HPage.toQuery(file)+ content;

	href = res.encodeRedirectURL(href);
    // After the redirect the base is closed here and close skips the finally output.
    res.sendRedirect(href);
	ss.closeBase();
    close = true;
  }

 /** The action of toolbar button: Value. Edits a text file.
*/

void toText(int access, String file) throws IOException {
  // Below 20 the file is only shown through see.
  if(access<20) {
    see(file, "Text");
    return;
    }
  hp.open("Text");
  String tname = pathName(theme);
  pw.println("<b>"+tname+"</b>"+"<br/>");

  // The file's size is shown with a See button; the textarea is filled from the file in
  // 1000-character chunks read with HPage.fcharset and passed through HPage.toHtml.
  File f = new File(SC.rootPath+SC.datadir+file);
  pw.println(file+" ("+f.length()+") <br/> ");
    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
    pw.println("<input type='hidden' name='f' value='"+file+"'/>");
    pw.println("<input type='hidden' name='tp' value='"+"Text"+"'/>");
    pw.println("<input type='submit' name='p' value='"+"See"+"'/>");
    pw.println("</form>");

    if(access>=20) {
  pw.println("<form action='"+ serPath + "' method='"+SC.postas+"'>");
  pw.println("<input type='hidden' name='p' value='"+"okvtx"+"'/>");
  pw.println("<input type='hidden' name='s' value='"+HPage.toHtml(theme)+"'/>");

  pw.println("<textarea title='New Value' name='tx' rows='4' cols='80'>");
      }

    // A read error is held until the form is closed, so the page stays complete, and then rethrown
    // to executeAccounted.
    IOException exc = null;
    try {
      if(f.exists()) {
        InputStreamReader fr = new InputStreamReader(new FileInputStream(f), HPage.fcharset);
        int num;
        char[] cs = new char[1000];
        num = fr.read(cs);
        while(num>0) {
          pw.print(HPage.toHtml(cs, num, false));
          num = fr.read(cs);
          }
        pw.println();
        fr.close();
        }
      }
    catch(IOException e) {
      exc = e;
      }
    if(access>=20) {
      pw.println("</textarea><br/>");
      pw.println("<p>");
      pw.println("<input type='submit' value='"+"Save"+"'/>");
      pw.println("</p>");
      pw.println("</form>");
      }
    if(exc!=null) throw exc;
  }

 void text() throws IOException {
    // The whole file is replaced by the tx text in HPage.fcharset; an empty area, a non-Text type
    // or a missing Value stop first, and missing parent directories are created.
    String text = req.getParameter("tx");
	if(text==null || text.length()==0) {
	  hp.open("Error");
	  hp.println("Empty area.<br/>");
	  catalogue = false;
	  return;
	  }

	    String type = ss.base().attrValue(rsubject, "%Type");
	String s = pathName(subject);
	if(FV.typeCode(type)!=FV.TEXT) {
	  pw.println("Non-text type '"+ s +"'.<br/>");
		  return;
		  }

	    String file = ss.base().attrValue(rsubject, "Value");
	if(file == null) {
	  pw.println("Unrecognized file for '"+s+"'.<br/>");
		  return;
	    }
	file = file.substring(1, file.length()-1);
  File f = new File(SC.rootPath+SC.datadir + file);
  if(!f.exists()) {
    File fp = f.getParentFile();
    fp.mkdirs();
    }
  OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(f), HPage.fcharset);
  fw.write(text);
  fw.close();
  }

/** The action of toolbar button: Value.
*/

 void toHtml(int access, String file) throws IOException {

  // Below 20 the file is only shown.
  if(access<20) {
    see(file, "HTML");
    return;
    }
  hp.open("HTML");

  String tname = pathName(theme);
  pw.println("<b>"+tname+"</b>"+"<br/>");

  File f = new File(SC.rootPath+SC.datadir+file);
  pw.println(file+" ("+f.length()+") <br/> ");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='f' value='"+file+"'/>");
  pw.println("<input type='hidden' name='tp' value='"+"HTML"+"'/>");
  pw.println("<input type='submit' name='p' value='"+"See"+"'/>");
  pw.println("</form>");

  pw.println("<form action='"+ serPath + "' method='"+SC.postas+"'>");
  pw.println("<input type='hidden' name='p' value='"+"okvht"+"'/>");
  pw.println("<input type='hidden' name='s' value='"+HPage.toHtml(theme)+"'/>");

  // The file is split into three areas: Head holds leading lines starting with "<" up to and
  // including the body tag, Body the lines up to the closing body tag, End the rest. Empty lines
  // are dropped everywhere.
  IOException exc = null;
  try {
    if(f.exists()) {

      pw.println("<textarea title='"+"Head"+"' name='ht1' rows='4' cols='80'>");
      FileInputStream fis = new FileInputStream(f);
      InputStreamReader isr = new InputStreamReader(fis, HPage.charset);
      BufferedReader br = new BufferedReader(isr);
      LineNumberReader lnr = new LineNumberReader(br);

      String line = lnr.readLine();
      boolean binit = true;
      while(line != null) {
        if(line.length()==0) {
          line = lnr.readLine();
          continue;
          }
        // On the first non-empty line one stray character before "<" is removed: "x<html>" becomes
        // "<html>".
        if(binit) {
          binit = false;
          //skip unbalanced '<'
          if(line.charAt(0)!='<') {
            if(line.length()>1 && line.charAt(1)=='<') {
              line = line.substring(1);
              }
            }
          }
        // A line not starting with "<" ends Head early and becomes the first Body line.
        if(line.charAt(0) == '<') {
          pw.println(HPage.toHtml(line));
          }
        else {
          break;
          }

        // Compares characters 1 to 4 without case, so "<BODY class='a'>" also matches.
        if(line.regionMatches(true, 1, "<body", 1, 4)) {
          line = lnr.readLine();
          break;
          }
        line = lnr.readLine();
        } // while <body>

      pw.println("</textarea><br/>");
      pw.println("<textarea title='"+"Body"+"' name='ht2' rows='4' cols='80'>");

      while(line != null) {
        if(line.length()==0) {
          line = lnr.readLine();
          continue;
          }
        // The closing body line itself becomes the first line of End.
        if(line.charAt(0) == '<' && line.regionMatches(true, 1, "</body", 1, 5)) {
          break;
          }
        pw.println(HPage.toHtml(line));
        line = lnr.readLine();
        }

      pw.println("</textarea><br/>");
      pw.println("<textarea title='"+"End"+"' name='ht3' rows='4' cols='80'>");
      while(line != null) {
        if(line.length()==0) {
          line = lnr.readLine();
          continue;
          }
        pw.println(HPage.toHtml(line));
        line = lnr.readLine();
        }

      pw.println("</textarea><br/>");
      lnr.close();
      }
    else {
      // Without a file a template is offered, with the theme's last name as title.
      pw.println("<textarea title='"+"Head"+"' name='ht1' rows='4' cols='80'>");
      pw.println(HPage.toHtml("<html>"));
      pw.println(HPage.toHtml("<head>"));
      pw.println(HPage.toHtml("<meta http-equiv='content-type' content='text/html;charset=UTF-8' />"));

      int p = theme.lastIndexOf(':');
      String title = theme.substring(p+1);
      pw.println(HPage.toHtml("<title>"+title+"</title>"));

      pw.println(HPage.toHtml("</head>"));
      pw.println(HPage.toHtml("<body>"));
      pw.println("</textarea><br/>");

      pw.println("<textarea title='"+"Body"+"' name='ht2' rows='4' cols='80'>");
      pw.println("</textarea><br/>");
      pw.println("<textarea title='"+"End"+"' name='ht3' rows='4' cols='80'>");
      pw.println(HPage.toHtml("</body>"));
      pw.println(HPage.toHtml("</html>"));
      pw.println("</textarea><br/>");
      }
    }
  catch(IOException e) {
    exc = e;
    }

  pw.println("<p>");
  pw.println("<input type='submit' value='"+"Save"+"'/>");
  pw.println("</p>");
  pw.println("</form>");
  if(exc!=null) throw exc;
  }

/** Displays the content of the file.
*/

  void see(String file, String type) throws IOException {
    // Missing arguments come from the f and tp parameters, and HPage.pathError may refuse the path
    // first. Text files are printed inline, Anyfile and HTML redirect to the file under the
    // context path, and other types print nothing.
    if(file==null) file = req.getParameter("f");
    if(type==null) type = req.getParameter("tp");
    if(HPage.pathError(pw, file)) return;
    if(!(FV.typeCode(type)==FV.ANYFILE || FV.typeCode(type)==FV.HTML)) {
    if(FV.typeCode(type)!=FV.TEXT) {
      return;
      }
    File f = new File(SC.rootPath+SC.datadir+file);
    if(f.exists()) {
      InputStreamReader fr = new InputStreamReader(new FileInputStream(f), HPage.fcharset);
      int num;
      char[] cs = new char[1000];
      num = fr.read(cs);
      while(num>0) {
        pw.print(HPage.toHtml(cs, num, true));
        num = fr.read(cs);
        }
      pw.println();
      fr.close();
      }
    return;
    }
	// Backslashes become slashes so the redirect path is a URL path.
	String path = file.replace('\\', '/');
    String href = req.getContextPath() +"/"+ path;
  href = res.encodeRedirectURL(href);
  res.sendRedirect(href);
    ss.closeBase();
    close = true;
   }

/** Saves the edited HTML file.
*/

 void html() throws IOException {
	    // Writes Head, Body and End joined by HPage.NL in HPage.charset, replacing the file; the
	    // body area must not be empty.
	    String type = ss.base().attrValue(rsubject, "%Type");
	    String s = pathName(subject);
	if(FV.typeCode(type)!=FV.HTML) {
		  pw.println("Non-html type '"+ s +"'.<br/>");
		  return;
		  }
	String file = ss.base().attrValue(rsubject, "Value");

	if(file == null) {
	  pw.println("Unrecognized file for '"+s+"'.<br/>");
		  return;
	    }
	file = file.substring(1, file.length()-1);
    String html1 = req.getParameter("ht1");
    String html2 = req.getParameter("ht2");
    String html3= req.getParameter("ht3");

    if(html2==null || html2.length()==0) {
	  hp.open("Error");
	  hp.println("Empty body area.<br/>");
	  catalogue = false;
	  return;
	  }
  File f = new File(SC.rootPath+SC.datadir + file);
    if(!f.exists()) {
    File fp = f.getParentFile();
    fp.mkdirs();
    }
    FileOutputStream fos = new FileOutputStream(f);
  OutputStreamWriter osw = new OutputStreamWriter(fos, HPage.charset);
    BufferedWriter bw = new BufferedWriter(osw);
    bw.write(html1);
    bw.write(HPage.NL);
    bw.write(html2);
    bw.write(HPage.NL);
    bw.write(html3);
    bw.close();
  }

 /** The action of toolbar button: Value. Rederects to the AnyFile page.
*/

 void toAnyfile(int access, String file) throws IOException {
  // Below 30 the file is only shown. Otherwise the subject becomes the theme itself, so toFile
  // works on this node.
  if(access<30) {
     see(file, "Anyfile");
    return;
    }
    subject = theme;
    rsubject = "%Theme:"+ subject;
  toFile("Any File");
  }

/** The action of toolbar button: File.
*/

 void toFile(String title) throws IOException {
  // A type code below 0 has no file. For lists only the directory derived from the path is shown.
  catalogue = false;
  if(title==null) hp.open("File");
  else hp.open(title);

    String sname = pathName(subject);
  pw.println("<b>"+sname+"</b>"+"<br/>");

  String type = ss.base().attrValue(rsubject, "%Type");

    if(FV.typeCode(type)<0) {
    hp.show("Error", "Non-file type.");
    return;
      }

  if(FV.typeCode(type)==FV.LIST) {
    String s = "";
    if(!subject.startsWith("%")) s = subject;
    else if(subject.length()>POS) {
      s = subject.substring(POS);
      }
    String dirName = fileName(s);
    pw.println(dirName + "/" + "<br/>");
    return;
    }

    String value;
    value = ss.base().attrValue(rsubject, "Value");
    if(value == null) {
    pw.println("- Unrecognized file -<br/>");
    return;
    }

    // The stored name loses its quotes; a missing file shows length 0.
    value = value.substring(1, value.length()-1);
  int length = 0;
  File f = new File(SC.rootPath+SC.datadir+value);
  if(f.exists()) {
    length = (int)(f.length());
    }
  pw.println(value + " ("+length+"b)" +" <br/> ");

  // Database themes get Export when not empty, and an import form. Because every multipart post
  // becomes "okuf" in getParameters, the import is handled by uploadFile despite its hidden
  // "okit".
  if(FV.typeCode(type)==FV.DATABASE) {
    if(length>0) {
    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
    pw.println("<input type='hidden' name='p' value='"+"Export"+"'/>");
    pw.println("<input type='hidden' name='s' " +
      "value='"+HPage.toHtml(subject)+"'"+"/>");
    if(value != null) {
pw.println("<input type='hidden' name='ef' " +
  "value='"+HPage.toHtml(value)+"'"+"/>");
      }
    pw.println("<p>");
    pw.println("<input type='submit' value='"+"Export"+"'/>");
    pw.println("</p>");
    pw.println("</form>");
      }

    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"' " +
      "enctype='multipart/form-data'>");
    pw.println("<input type='hidden' name='p' value='"+"okit"+"'/>");
    pw.println("<input type='hidden' name='s' " +
      "value='"+HPage.toHtml(subject)+"'"+"/>");
    pw.println("<p>");

    pw.println("<input title='Import' type='file' name='if'>");
    pw.println("<br/>");
    pw.println("<input type='submit' value='"+"Import"+"'/>");
    pw.println("<br/><small>");
    pw.println("Imported text table is united with existent database table. It is possible to import ziped file. Name of table's first column always is key and coincids with the name of catalogue's node. Following is example of a text table for node 'users':<br/>");
    pw.println("users; name; value; ...<br/>");
    pw.println("'strider'; 'Jon Smit'; 2; ...<br/>");
    pw.println("</small>");
    pw.println("</p>");
    pw.println("</form>");
    return;
    }

  // Non-empty files show their last change time and the See and Download forms; upload is always
  // offered.
  if(length>0) {
    long lm = f.lastModified();
  Date d = new Date(lm);
  pw.println(d + "<br/> ");
  pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='s' " +
    "value='"+HPage.toHtml(subject)+"'"+"/>");
  pw.println("<input type='hidden' name='f' " +
    "value='"+ value +"'"+"/>");
  if(type!=null) {
  pw.println("<input type='hidden' name='tp' " +
    "value='"+ type+"'/>");
    }
  pw.println("<input type='submit' name='p' value='"+"See"+"'/>");
  pw.println("</form>");

    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"'>");
  pw.println("<input type='hidden' name='p' value='"+"Download"+"'/>");
  pw.println("<input type='hidden' name='s' " +
    "value='"+HPage.toHtml(subject)+"'"+"/>");
    if(value != null) {
    pw.println("<input type='hidden' name='df' " +
      "value='"+HPage.toHtml(value)+"'"+"/>");
      }
    pw.println("<p>");
    pw.println("<input type='submit' value='"+"Download"+"'/>");
    pw.println("</p>");
    pw.println("</form>");
    }

    // The hidden p and s come before the file field, which Uploader relies on when it keeps the
    // third part.
    pw.println("<form action='"+ serPath + "' method='" + SC.postas +"' " +
      "enctype='multipart/form-data'>");
    pw.println("<input type='hidden' name='p' value='"+"okuf"+"'/>");
    pw.println("<input type='hidden' name='s' " +
      "value='"+HPage.toHtml(subject)+"'"+"/>");
    pw.println("<p>");

    pw.println("<input title='Upload' type='file' name='uf'>");
    pw.println("<br/>");
    pw.println("<input type='submit' value='"+"Upload"+"'/>");
    pw.println("<br/><small>It is possible to upload ziped file.<br/></small>");
    pw.println("</p>");
    pw.println("</form>");
  }

 /** Formats the theme name as a file path.
*/

 String fileName(String name) throws IOException {
    // Turns a theme path into a relative file path. First each colon-separated name is cut to 24
    // characters.
    int p = 0;
    int k = -1;
  StringBuffer sb = new StringBuffer();
    for(k = name.indexOf(':', p); k>=0; k = name.indexOf(':', p)) {
        if(k-p>24) {
          sb.append(name.substring(p, p+24));
          }
        else {
          sb.append(name.substring(p, k));
          }
        sb.append(":");
        p = k+1;
      }
    k = name.length();
        if(k-p>24) {
          sb.append(name.substring(p, p+24));
          }
        else {
      sb.append(name.substring(p));
          }

  name = sb.toString();
  /* Handle 'dot' symbols */
    p = 0;
    k = -1;
  sb = new StringBuffer();
    for(k = name.indexOf('.', p); k>=0; k = name.indexOf('.', p+1)) {
    if(k==p) sb.append("_");
      else sb.append(name.substring(p, k));
      p = name.indexOf(':', k+1);
    if(p<0) break;
      }
    if(p>=0) sb.append(name.substring(p));

  name = sb.toString();
  name = Code.rus2eng(name);
  name = name.replace(':', '/');
  return name;
  }

 String themeName(String fileName) throws IOException {

  // The reverse direction for paths found on disk: ASCII letters stay, "/" becomes ":", characters
  // from the listed set become spaces, and anything else, digits and dots included, is kept:
  // "img/a.png" gives "img:a.png".
  StringBuffer sb = new StringBuffer();
  int length = fileName.length();
  for(int p=0; p<length; p++) {
    char c = fileName.charAt(p);
    if(c>='a'&&c<='z'||c>='A'&&c<='Z') {
      sb.append(c);
      }
    else if(c=='/') {
      sb.append(':');
      }
    else {
      int n = "$*#[{(]})^:/\\|~=,;<>".indexOf(c);
      if(n<0) sb.append(c);
      else sb.append(' ');
      }
    }

  return sb.toString();
  }

/** Uploads the file.
*/

 void uploadFile() throws IOException {
    // The node must be file-backed and have a stored file name before anything is read.
    String s = pathName(subject);

  String type = ss.base().attrValue(rsubject, "%Type");
  if(FV.typeCode(type)<=0) {
    hp.show("Error", "Non-file type '"+s+"'.");
    return;
    }

  String value = ss.base().attrValue(rsubject, "Value");
    if(value == null) {
    pw.println("Unrecognized file for '"+s+"'.<br/>");
      return;
    }
  value = value.substring(1, value.length()-1);
  catalogue = false;

	String rootDir = SC.rootPath + SC.datadir;
  // The upload is saved under "~temp" in the data directory with a limit of 128*1024*1024 =
  // 134217728 bytes.
  Uploader up = new Uploader(rootDir+"~temp", 128*1024*1024);
  up.upload(req);
  if(up.filename==null || up.filename.equals("unknown")) {
        hp.open("Error");
        hp.println("Unknown uploaded file. Go back and enter correct file name.<br/>");
        return;
        }

	// An upload without an extension is refused.
	String uext = FV.fileExtension(up.filename);
	if(uext==null) {
      hp.open("Error");
      hp.println("Unknown type of the '"+up.filename+"' file.<br/>");
      return;
      }
  int fcode = FV.typeCode(type);

	File uf = up.getFile();

    // db table:
		if(fcode==FV.DATABASE) {
			// For a database a zip is unpacked into a "~temp" directory that then stands for the
			// upload.
			if(".zip".equals(uext)) {
        File udir = new File(rootDir+"~temp", FV.filePathName(up.filename));
	    Zipper zp = new Zipper(uf, true);
        zp.unzip(udir);
        uf.delete();
        uf = udir;
	      }
      }
      else {
			// For other types only the first plain file in the zip whose code matches the node, or
			// any file for Anyfile, is kept under its own name in "~temp"; the rest and the
			// unpacked directory are deleted.
			if(".zip".equals(uext)) {
        File udir = new File(rootDir+"~temp", FV.filePathName(up.filename));
	    Zipper zp = new Zipper(uf, true);
        zp.unzip(udir);
        uf.delete();
				uf = null;
				File[] ufs = udir.listFiles();
				for(int i=0; i<ufs.length; i++) {
          if(ufs[i].isDirectory()) continue;
					if(uf==null) {
            String ufile1 = ufs[i].getName();
						int ufcode = FV.fileCode(ufile1);
						if(fcode==FV.ANYFILE ||
							fcode==ufcode) {
							up.filename = ufile1;
              uf = new File(rootDir+"~temp", up.filename);
							if(uf.exists()) uf.delete();
              ufs[i].renameTo(uf);
							continue;
							}
						}
					ufs[i].delete();
					}

        // delete empty temp file:
				ufs = udir.listFiles();
				for(int i=0; i<ufs.length; i++) {
					ufs[i].delete();
					}
        udir.delete();
        }
			else {
				// A single non-zip file must match the node's type unless the node is Anyfile,
				// otherwise it is deleted.
				int ufcode = FV.fileCode(uf.getName());
				if(fcode!=FV.ANYFILE &&
					fcode!=ufcode) {
					uf.delete();
					uf = null;
					}
				}

			if(uf==null) {
				hp.open("Error");
				hp.println("Unexpected file type '"+up.filename+"'.<br/>");
				return;
				}
			}

    catalogue = false;
    // s is taken from the multipart body, since getParameters reads nothing else for multipart
    // posts; adaptSubject recomputes rsubject from it.
    subject = up.getParameter("s");
    adaptSubject();

    // import database table:
		if(fcode==FV.DATABASE) {
      // Database import switches the session base to the database file and passes the upload path
      // to a script.
      String dbname = SC.datadir + value;
      ss.closeBase();
      ss.modifyBase(dbname);
      String tablename = uf.getPath();
      script = "$rt($file '"+tablename+"')";
    ss.z(script);
      toFile(null);
      pw.println("The '"+up.filename+"' is imported in '"+dbname+"'.<br/>");
      pw.println("<small>"+"Go back to catalogue."+"</small>");
      return;
			}


        // An Anyfile node takes the upload's extension: stored "a/b.pdf" with upload "x.doc" gives
        // "a/b.doc", and the old "a/b.pdf" is deleted. Other types keep their stored name.
        String ext;
        if(fcode==FV.ANYFILE) ext = FV.fileExtension(up.filename);
  	    else ext = FV.typeExtension(type);
		String file0 = value;
		String file = file0;

		if(fcode==FV.ANYFILE) {
		  String ext0 = FV.fileExtension(file0);
		  if(ext!=null && !ext.equals(ext0)) {
			file = FV.changeExtension(file0, ext);
			}
		  }

		// Reference comparison suffices: file is file0 itself unless changeExtension produced a
		// new string.
		if(file0!=null && file0!=file) {
        File f0 = new File(rootDir, file0);
        if(f0.exists()) f0.delete();
		  }

    // Any existing file at the target is replaced by moving the upload there.
    File f = new File(rootDir, file);
      File dir = f.getParentFile();
      dir.mkdirs();
      if(f.exists()) f.delete();
        uf.renameTo(f);

    // The Value is rewritten only when the name changed.
    if(file0!=file) {
			if(file0!=null) {
        script = rsubject+" ~ (Value:);"+HPage.NL;
				}
			else script = "";
		script += "$rt()<"+HPage.NL+"%Theme; Value"+HPage.NL 
			+ subject + "; '" + file + "'"+HPage.NL +">;";
      ss.z(script);
      }
      toFile(null);
      pw.println("<small>The '"+up.filename+"' is uploaded as '"+file+"'.<br/>");
      pw.println("Go back to catalogue.</small>");
    }

  /**
   * Parser built on MultipartRequest that keeps the part name and file name of the file part.
   */
  class Uploader extends MultipartRequest {
    String parname;
    String filename;

   Uploader(String saveDirectory, int maxPostSize) throws IOException {
      super(saveDirectory, maxPostSize);
      }

 public String upload(HttpServletRequest req) throws IOException {
    String ctype = req.getHeader("Content-Type");
    // Only multipart posts are accepted; a declared length above maxSize fails before anything is
    // read.
    if (ctype==null ||
        !ctype.toLowerCase().startsWith("multipart/form-data")) {
      throw new IOException("Posted content type isn't multipart/form-data");
      }
    int length = req.getContentLength();
    if (length > maxSize) {
      throw new IOException("Posted content length of " + length +
        " exceeds limit of " + maxSize);
      }

    // Get the boundary string.
    String boundary = extractBoundary(ctype);
    if (boundary == null) {
      throw new IOException("Separation boundary was not specified");
      }

    ServletInputStream sis = req.getInputStream();
    MultipartInputStreamHandler in = new MultipartInputStreamHandler(sis, length);
    String line = in.readLine();
    if (line == null) {
      throw new IOException("Corrupt form data: premature ending");
      }

    // Read the above separation line.
    if (!line.startsWith(boundary)) {
      throw new IOException("Corrupt form data: no leading boundary");
      }
    // Three parts are read and only the third is kept: the upload forms send hidden p, hidden s,
    // then the file, so the third part is the file.
    String[] upinfo;
    upinfo = readNextPart(in, boundary);
    upinfo = readNextPart(in, boundary);
    upinfo = readNextPart(in, boundary);
    sis.close();
    // upinfo[1] is the part name and upinfo[2] the file name; null means no third part arrived.
    if(upinfo==null) return null;
    parname = upinfo[1];
    filename = upinfo[2];
    return filename;
    }

    File getFile() {
      return getFile(parname);
      }
    }


/** Zips the file and redirects to the archive.
*/

 void downloadFile() throws IOException {
    // df is checked with HPage.pathError first. The zip goes to "~store" under the data directory,
    // mirroring the file's relative path with a .zip extension: df "a/b.pdf" gives
    // "~store/a/b.zip", and the browser is redirected to that path under the context path.
    String dfile = req.getParameter("df");
    if(HPage.pathError(pw, dfile)) return;
	String rootDir = SC.rootPath + SC.datadir;
    File df = new File(rootDir, dfile);
	String dpath = df.getPath();
	int p = rootDir.length();
	String file = rootDir + "~store" + "/" + dpath.substring(p);
	file = FV.changeExtension(file, ".zip");

    File f = new File(file);
	Zipper zp = new Zipper(f, true);
    zp.zip(df);

    // p strips the data directory prefix, leaving "~store/..." for the URL.
    String path = f.getPath().substring(p);
  path = path.replace('\\', '/');
  String href = req.getContextPath() +"/"+ path;
  href = res.encodeRedirectURL(href);
  res.sendRedirect(href);
    ss.closeBase();
  close = true;
   }

  void exportTable() throws IOException {
  // The table name is the last name of the subject, used as the key column of the export.
  int p = subject.lastIndexOf(':');
  String sname;
  if(p>=0) {
    sname = subject.substring(p+1);
    }
  else sname = subject;

  // The catalogue base is closed and the database file opened instead; the script writes the table
  // to "~store" with a .tab extension, ef "d/t.x" giving "~store/d/t.tab", which is zipped to
  // "~store/d/t.zip" for the redirect.
  ss.closeBase();
    String efile = req.getParameter("ef");
    if(HPage.pathError(pw, efile)) return;
	String dbname = SC.datadir + efile;
	String table = FV.changeExtension(efile, ".tab");
	table = "~store/" + table;
	ss.exploreBase(dbname);
  script = "$pt($file "+Name.toQuote(table)+","+sname+":)";
    if(SC.debug>=2) SC.debug("Manage.exportTable: script="+script);
    // A negative result leaves the page to the finally block without a redirect.
    if(ss.z(script)<0) return;

  String zip = FV.changeExtension(table, ".zip");
	String rootDir = SC.rootPath + SC.datadir;
	File ft = new File(rootDir+table);
	File fz = new File(rootDir+zip);
	Zipper zp = new Zipper(fz, true);
	zp.zip(ft);

  String contextPath = req.getContextPath();
  String href = contextPath + "/"+ zip;
  href = res.encodeRedirectURL(href);
  res.sendRedirect(href);
    ss.closeBase();
    close = true;
  }
}
