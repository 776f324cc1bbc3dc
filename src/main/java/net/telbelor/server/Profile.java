/*
 * Shows the logged-in user a form for editing their profile and password, and applies the form
 * once it is posted back. execute checks the user's access level through the session's Account,
 * then executeAccounted reads the User and Session from the HTTP session. It shows the form when
 * parameter "p" is absent and calls submit otherwise. Submission converts each posted field into a
 * quoted script value, sets per-column flags for bad input, and runs a script that rewrites the
 * user's row. A second script runs when the name or password changed. Request state lives in
 * instance fields shared by these methods, which is why both entry points are synchronized.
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

import sav.outfit.Fielder;
import sav.z.Name;
import sav.z.Session;
import sav.z.User;

/*
 * Profile shows a form for editing the user's profile and password.
 */
class Profile implements SecureAction {

  /**
   * Minimum access level given to Account.login; setSecurityLevel can replace it.
   */
  static int SECLEVEL=10;
  static String ausername = "User";
  /**
   * Column names of the account table; index 0 is the user key, and the same names serve as form
   * parameter names and as attribute lists for row and type lookups.
   */
  static String [] HEAD = {ausername,"First Name","Last Name","Email","Telephone","Job Title","Company","Address"};
  static String apassword = "Password";
  static String apassword1 = "Same Password";
  Session ss;
  Account ac;
  User u;
  String script;

  HttpServletRequest req;
  HttpServletResponse res;
  PrintWriter pw;
  HPage hp;
  String serPath;
  String post;
  /**
   * row holds stored values while the form is shown and converted posted values during submit;
   * row0 holds the stored row read at submit time so its key can be compared with the posted one.
   */
  String[] row0,row=new String[HEAD.length];
  /**
   * Type codes for HEAD: the first character selects numeric ('N'), character ('C') or other
   * handling, and a second character 'R' marks a required field.
   */
  String[] schema;
  /**
   * Per-column flags: tcontrol marks bad type or size, econtrol marks a required field left empty;
   * gcontrol is set when any flag is raised.
   */
  boolean[] tcontrol=new boolean[HEAD.length];
  boolean[] econtrol=new boolean[HEAD.length];
  boolean gcontrol;

  public Profile() throws IOException {
  }

  public int secLevel() {
    return SECLEVEL;
  }

  /**
   * A numeric string such as "20" sets the level directly; any other string is resolved by
   * User.access; null leaves the level unchanged.
   */
  static void setSecurityLevel(String value) {
    if(value!=null)
      try {
        SECLEVEL = Integer.parseInt(value);
      } catch(NumberFormatException exc){
        SECLEVEL = User.access(value);
      }
  }

  void getParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {
    serPath = req.getContextPath()+req.getServletPath();
    serPath = res.encodeURL(serPath);
    // "p" is the name of the form's submit button, so it is non-null only on a post-back.
    post = req.getParameter("p");
  }

  public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
    getParameters(req,res);
    HttpSession ses = req.getSession(false);
    Account ac = (Account)ses.getAttribute("telbelor.Account");
    // Processing stops here when login does not grant the required level.
    if(!ac.login(SECLEVEL,req,res))
      return;
    executeAccounted(req,res);
  }

  public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws IOException {
    this.req = req;
    this.res = res;
    pw = res.getWriter();
    HttpSession ses = req.getSession(false);
    u = (User)ses.getAttribute("telbelor.user");
    ss =  (Session) ses.getAttribute("telbelor.session");
    if(u.name().equals("guest")) {
      HPage.show(pw,"Error","The 'guest' cannot edit profile.");
      return;
    }
    hp = new HPage(pw);
    // The type codes are fetched once per instance and reused on later requests.
    if(schema==null)
      schema = ss.base().be().attrTypes(HEAD[0],HEAD);
    try {
      if(post==null) { 
        ss.exploreBase(SC.account);
        toSubmit();
      } else {
        ss.modifyBase(SC.account);
        submit();
      }
    } catch(Exception e) {
      SC.error(req.getQueryString(),e);
      SC.wmail();
      if(SC.debug>=1)
        hp.println(e.toString()+"<br/>");
    } finally {
      // Errors collected by the session during either branch are mailed as warnings and echoed to
      // the page at debug level 1 or higher.
      ss.closeBase();
      sav.z.Error[] errors = ss.errors();
      ss.clearWarnings();
      if(errors.length>0) {
        SC.warn(HPage.message(script,errors,false));
        SC.wmail();
        if(SC.debug>=1)
          pw.println(HPage.message(script,errors,true));
      }
      hp.close();
    }
  }

  void toSubmit() throws IOException {
    // Looks the user up by key, e.g. User:'bob'; a null key column means no row matched.
    row = ss.base().row(HEAD[0]+":'"+u.name()+"'",HEAD);
    if(row[0]==null) {
      hp.show("Error","The user is not recognized.");
      return;
    }
    hp.open("Profile");
    pw.println("<form action='"+serPath+"' method='"+SC.postas+"'>");
    for(int i=1; i<HEAD.length; i++) {
      if(i>1) pw.println("<br/>");
      // Required fields are prefixed with '*', matching the note printed under the form.
      if(schema[i].charAt(1)=='R')
        pw.print("*");
      pw.println(HEAD[i]+":<br/>");
      if(row[i]==null)
        pw.println("<input type='text' title='"+HEAD[i]+"' name='"+HEAD[i]+"'/>");
      else
        pw.println("<input type='text' title='"+HEAD[i]+"' name='"+HEAD[i]+"' value='"+HPage.toHtmlField(row[i])+"'/>");
    }
    pw.println("<br/>");
    pw.println("<b>*"+ausername+":</b><br/>");
    pw.println(HPage.toHtml(row[0]));
    // The user name is shown as text and posted back through this hidden field, so submit reads it
    // like the other columns.
    pw.println("<input type='hidden' title='"+ausername+"' name='"+HEAD[0]+"' value='"+HPage.toHtmlTerm(row[0])+"'/>");
    pw.println("<br/>");
    // Both password inputs start empty; leaving both empty keeps the current password.
    String password = "";
    pw.println("<b>"+apassword+":</b><br/>");
    pw.println("<input type='password' title='"+apassword+"' name='"+apassword+"' value='"+HPage.toHtmlTerm(password)+"'/>");
    pw.println("<br/>");
    pw.println("<b>"+apassword1+":</b><br/>");
    pw.println("<input type='password' title='"+apassword1+"' name='"+apassword1+"' value='"+HPage.toHtmlTerm(password)+"'/>");
    pw.println("<p>");
    pw.println("<input type='submit' name='p' value='Submit'/>");
    pw.println("</p>");
    pw.println("</form>");
    pw.println("<small>All * fields are required.</small><br/>");
  }

  void submit() throws IOException {
    row0 = ss.base().row(HEAD[0]+":'"+u.name()+"'",HEAD);
    gcontrol = false;
    // The key column goes through fromHtmlTerm as a single value; the other columns go through
    // fromHtmlField as comma-separated lists.
    for(int i=0; i<HEAD.length; i++) {
      row[i] = req.getParameter(HEAD[i]);
      if(i==0)
        row[i] = fromHtmlTerm(i);
      else
        row[i] = fromHtmlField(i);
    }
    if(gcontrol) {
      hp.open("Error");
      StringBuffer sbe = new StringBuffer();
      StringBuffer sbt = new StringBuffer();
      int nt=0,ne=0;
      for(int i=0; i<tcontrol.length; i++) {
        // An empty-field flag wins over a type flag, so each column is listed at most once.
        if(econtrol[i]) {
          if(++ne>1) sbe.append(", ");
          if(i==0)
            sbe.append("'"+ausername+"'");
          else
            sbe.append("'"+HEAD[i]+"'");
        }
        else if(tcontrol[i]) {
          if(++nt>1) sbt.append(", ");
          if(i==0)
            sbt.append("'"+ausername+"'");
          else
            sbt.append("'"+HEAD[i]+"'");
        }
      }
      if(sbe.length()>0) {
        pw.print("Empty fields: ");
        pw.print(sbe);
        pw.println(".<br/>");
      }
      if(sbt.length()>0) {
        pw.print("Insufficient data (type or size) in fields: ");
        pw.print(sbt);
        pw.println(".<br/>");
      }
      pw.println("Please, go back and enter correct values. <br/>");
      return;
    }
    String vuser = row[0];
    // vuser is already quoted by fromHtmlTerm, so this matches the name owner.
    if("'owner'".equals(vuser)) {
      hp.show("Error","The user like '"+HPage.toHtmlTerm(vuser)+"' exists. Try to enter another name.<br/>");
      return;
    }
    // The existence check runs only when the key differs from the stored one, so resubmitting
    // one's own name passes.
    if(!row0[0].equals(vuser) && ss.base().has(HEAD[0],vuser)) {
      hp.show("Error","The user '"+HPage.toHtmlTerm(vuser)+"' exists. Try to enter another name.<br/>");
      return;
    }
    String vpassw = req.getParameter(apassword);
    String vpassw1 = req.getParameter(apassword1);
    if(!vpassw.equals(vpassw1)) {
      hp.show("Error","Confirmation of password is not correct.<br/>");
      return;
    }
    // Two empty inputs compare equal above and fall back to the stored password.
    if(vpassw.length()==0) vpassw = u.password();
    vpassw = Name.toQuote(vpassw);
    // The update script names the stored key, then a $rt() block with a line of column names and a
    // line of values, both separated by ';'; with key 'bob' and only First Name 'Bob' filled, the
    // value line is 'bob';'Bob';;;;;;.
    script = HEAD[0]+":"+row0[0]+" ~ ("+Register.head()+");"+HPage.NL;
    StringBuffer sb0 = new StringBuffer();
    sb0.append(HEAD[0]);
    for(int i=1; i<HEAD.length; i++) {
      sb0.append(";"+HEAD[i]);
    }
    StringBuffer sb = new StringBuffer();
    sb.append(vuser);
    for(int i=1; i<HEAD.length; i++) {
      sb.append(";");
      if(row[i]!=null && row[i].length()!=0)
        sb.append(row[i]);
    }
    script += "$rt()<"+HPage.NL+sb0.toString()+HPage.NL+sb.toString()+HPage.NL+">";
    ss.z(script);
    // A failed row update stops here, and its errors are reported in the finally block of
    // executeAccounted.
    if(ss.hasErrors()) {
      return;
    }
    String script1 = "";
    boolean bname=false, bpassword=false;
    // Quoted forms are compared; a rename maps the new name to the old one in the User records.
    if(!vuser.equals("'"+u.name()+"'")) {
      bname=true;
      script1 = "User:["+vuser+" = '"+u.name()+"'];"+HPage.NL;
    }
    // A password change replaces the stored password attribute with the new quoted value.
    if(!vpassw.equals(Name.toQuote(u.password()))) {
      bpassword=true;
      script1 += "User:"+vuser+" ~ (Password:"+Name.toQuote(u.password())+");"+HPage.NL+
        "User:"+vuser+" (Password:"+vpassw+");";
    }
    ss.z(script1);
    ss.clearFailures();
    if(!ss.hasErrors()) {
      if(bname||bpassword) {
        String name = u.name();
        if(bname)
          u.context.clear();
        String password = u.password();
        // Strips the surrounding quotes, e.g. 'bob' becomes bob.
        if(bname) name = vuser.substring(1,vuser.length()-1);
        if(bpassword) password = vpassw.substring(1,vpassw.length()-1);
        u.init(name,password);
        // Reinitializing and logging in again makes the session use the new name and password.
        ss.login(u);
      }
      Menu.menu(res,req,"Profile is updated.");
    } else {
      pw.println("Your data are not updated. Please, inform administrator.<br/>");
      return;
    }
  }

  String fromHtmlField(int i) {
    String field = row[i];
    tcontrol[i]=false;
    econtrol[i]=false;
    // An empty required field returns null and sets its empty flag.
    if(schema[i].charAt(1)=='R' && (field==null || field.length()==0)) {
      gcontrol = true;
      econtrol[i]=true;
      return null;
    }
    // Each comma-separated value is checked against the column type: numbers stay bare, character
    // values are quoted with ' replaced by `, and other values are quoted unless numeric. Values
    // longer than 250 characters are flagged but still appended, so "a,b" in a character column
    // becomes 'a','b'.
    Fielder values = new Fielder(field,',');
    StringBuffer sb = new StringBuffer();
    while(values.hasNext()) {
      if(sb.length()!=0) sb.append(",");
      String value = values.nextField();
      if(schema[i].startsWith("N")) {
        if(!Name.isNumber(value)) {
          gcontrol = true;
          tcontrol[i]=true;
        }
        sb.append(value);
      }
      else if(schema[i].startsWith("C")) {
        if(value.length()>250) {
          gcontrol = true;
          tcontrol[i]=true;
        }
        sb.append("'"+value.replace('\'','`')+"'");
      } else {
        if(value.length()>250) {
          gcontrol = true;
          tcontrol[i]=true;
        }
        if(!Name.isNumber(value))
          sb.append("'"+value.replace('\'','`')+"'");
        else
          sb.append(value);
      }
    }
    return sb.toString();
  }

  String fromHtmlTerm(int i) {
    String term = row[i];
    tcontrol[i]=false;
    econtrol[i]=false;
    if(schema[i].charAt(1)=='R' && (term==null || term.length()==0)) {
      gcontrol = true;
      econtrol[i]=true;
      return null;
    }
    // A numeric key may also be "#"; otherwise quoting follows the same rules as fromHtmlField.
    term = term.trim();
    if(schema[i].startsWith("N")) {
      if(!Name.isNumber(term) && !term.equals("#")) {
        gcontrol = true;
        tcontrol[i]=true;
      }
    }
    else if(schema[i].startsWith("C")) {
      if(term.length()>250) {
        gcontrol = true;
        tcontrol[i]=true;
      }
      term = "'"+term.replace('\'','`')+"'";
    } else {
      if(term.length()>250) {
        gcontrol = true;
        tcontrol[i]=true;
      }
      if(!Name.isNumber(term))
        term = "'"+term.replace('\'','`')+"'";
    }
    return term;
  }
}
