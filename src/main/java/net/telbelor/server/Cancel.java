/*
 * Runs a daily job over accounts whose End Date falls at most one month ahead. Each user is tagged
 * with a Rest stage of 0, 7 or 30 and mailed once per stage. Users already past their date also
 * get role User.role(0), and their orders get Pay.STATUS[9] in the payment base. The time of the
 * last run is kept as the modification time of a marker file and becomes the lower bound of the
 * next query. Fields such as ss, ouser, rest, script and the counters carry state from execute1
 * into mailCancel, into execute's cleanup, and into the HTTP report.
 */
package net.telbelor.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.Sender;

import sav.z.Name;
import sav.z.Session;
import sav.z.User;

public class Cancel extends TimerTask {

  static String period = "day";
  static String cfile = SC.sysdir+"cdate.nul";
  static final long DAY = 1000L*60*60*24;
  static final long DAY7 = 1000L*60*60*24*7;
  static final long DAY30 = 1000L*60*60*24*30;

  Timer timer = new Timer();
  /**
   * Built when the instance is created, so any change to cfile has to happen before construction.
   */
  File fcancel = new File(SC.rootPath+cfile);
  Session ss;
  String script;
  String ouser;
  String rest;
  int users0;
  int users7;
  int users30;
  boolean stopped;
  String c_time;

  Cancel() {
  }

  void start(String period) {
    if (period != null)
      Cancel.period = period;
    start();
  }

  /**
   * The first run is tomorrow at 05:00, repeating every DAY. On the last day of a month, day+1
   * rolls over into the next month because GregorianCalendar is lenient by default.
   */
  void start() {
    //tomorrow 5.00, then daily
    GregorianCalendar c = new GregorianCalendar();
    int day = c.get(Calendar.DAY_OF_MONTH);
    c.set(Calendar.DAY_OF_MONTH,day+1);
    c.set(Calendar.HOUR_OF_DAY,5);
    c.set(Calendar.MINUTE,0);
    Date firstTime = c.getTime();
    // a task is scheduled once: a new timer runs this one on each start
    timer.cancel();
    // A cancelled Timer cannot schedule again, so each start needs a new one.
    timer = new Timer();
    timer.schedule(new TimerTask() {
      public void run() {
        Cancel.this.run();
      }
    },firstTime,DAY);
  }

  /**
   * The IOException is dropped here so it does not leave the timer thread.
   */
  public void run() {
    try {
      execute();
    } catch (IOException e) {
    }
  }

  public void execute() throws IOException {
    try {
      execute1();
    } catch (Exception e) {
      String message = "";
      if (ouser != null)
        message = ouser+": ";
      SC.error(message,e);
      SC.wmail();
    } finally {
      // Errors collected by the session are reported with script, which holds the last script run.
      // The session is then closed whatever the outcome.
      sav.z.Error[] errors = ss.errors();
      ss.clearWarnings();
      if (errors.length > 0) {
        String s = HPage.message(script,errors,false);
        SC.warn(s);
        SC.wmail();
      }
      ss.close();
      ss = null;
    }
  }

  void execute1() throws IOException {
    //one month ahead
    GregorianCalendar c = new GregorianCalendar();
    int month = c.get(Calendar.MONTH);
    // December (month 11) moves to January of the next year; any other month just moves forward by
    // one.
    if (month<11)
      c.set(Calendar.MONTH,month+1);
    else {
      int year = c.get(Calendar.YEAR);
      c.set(Calendar.YEAR,year+1);
      c.set(Calendar.MONTH,Calendar.JANUARY);
    }
    Date cd1 = c.getTime();

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    String cdate1 = sdf.format(cd1);

    ss = new Session(SC.rootPath);
    ss.exploreBase(SC.account);
    long ctime = fcancel.lastModified();
    // An HTTP "ct" value in milliseconds replaces the file time. A non-numeric value throws, and
    // execute catches and logs it.
    if (c_time != null)
      ctime = Long.parseLong(c_time);
    String cdate = null;
    // With no marker file, lastModified gives 0. The query then has only the upper bound, and the
    // file is created so later runs have a lower bound.
    if (ctime==0) {
      fcancel.createNewFile();
      script = "$users = User:(End Date:^'"+cdate1+"')";
    } else {
      cdate = sdf.format(new Date(ctime));
      script = "$users = User:(End Date:'"+cdate+"'^'"+cdate1+"')";
    }
    // A negative result from z stops the run. execute's finally still reports errors and closes
    // the session.
    if (ss.z(script)<0)
      return;
    Date d = new Date();

    String ousers[] = ss.var("$users").array();
    ss.closeVar("$users");
    ss.modifyBase(SC.account);
    Vector orders = new Vector();
    users0 = 0;
    users7 = 0;
    users30 = 0;
    for (int i=0;i<ousers.length;i++) {
      ouser = ousers[i];
      String edate = ss.base().attrTerm(ouser,"End Date");
      Date ed = sdf.parse(edate,new ParsePosition(0));
      rest = null;
      String rest0 = ss.base().attrTerm(ouser,"Rest");
      // An End Date already past gives stage 0, one within DAY7 of now gives 7, and a later one
      // gives 30. A user whose Rest already equals the new stage is skipped, so each stage mails
      // once. For example, a user three days out with Rest "30" becomes "7" and is mailed, and is
      // skipped the next day.
      if (ed.before(d)) {
        if ("0".equals(rest0))
          continue;
        users0++;
        rest = "0";
        // Keeps only the text after the first colon. With no colon, indexOf gives -1, p becomes 0,
        // and the whole string is kept.
        int p = ouser.indexOf(':')+1;
        String quser = ouser.substring(p);
        String role = User.role(0);
        script =
            "User:"+quser+" ~ (Role:);"+HPage.NL+
            "User:"+quser+" (Role:'"+role+"');"
            ;
        if (ss.z(script)<0)
          return;
        String order = ss.base().attrTerm(ouser,"Order");
        orders.add(order);
      } else if (ed.getTime()-d.getTime()<=DAY7) {
        if ("7".equals(rest0))
          continue;
        users7++;
        rest = "7";
      } else {
        if ("30".equals(rest0))
          continue;
        users30++;
        rest = "30";
      }
      script =
          ouser+" ~ (Rest:);"+HPage.NL+
          ouser+" (Rest:'"+rest+"');"
          ;
      if (ss.z(script)<0)
        return;
      mailCancel(edate);
    }
    // With a nonzero regrole the run ends here. The marker time is then not updated, so the next
    // run keeps the same lower bound, and orders are left untouched.
    if (SC.regrole != 0)
      return;
    ss.closeBase();
    // The run's start time d becomes the lower bound for the next run.
    fcancel.setLastModified(d.getTime());

    ss.modifyBase(Pay.payment);
    int size = orders.size();
    for (int i=0; i<size; i++) {
      String order = (String)orders.get(i);
      // For each order collected from an expired user, Status is cleared and then set to
      // Pay.STATUS[9].
      script =
          "Order:"+Name.toQuote(order)+" ~ (Status:);"+
          "$rt()<"+HPage.NL+
          "Order;Status"+HPage.NL+
          Name.toQuote(order)+";"+Name.toQuote(Pay.STATUS[9])+HPage.NL+
          ">"
        ;
      if (ss.z(script)<0)
        return;
    }
  }

  /**
   * Depends on the ouser and rest fields set by the loop in execute1. Send failures are logged and
   * mailed but not rethrown, so processing moves on to the next user.
   */
  void mailCancel(String edate) throws IOException {
    String service = ss.base().attrTerm(ouser,"Service");
    String email = ss.base().attrTerm(ouser,"Email");
    String subject = "Warning: Cancelation of "+SC.service;
    String content;
    if (rest.equals("0")) {
      content =
        "The '"+service+"' service is canceled now.\n"+
        "Thank you."
        ;
    } else {
      content =
        "The '"+service+"' service will be canceled for you on the "+edate+".\n";
      if (SC.regrole == 0)
        content += "Please, prolong subscription after login.";
    }
    content +=
        "\n\n"+
        SC.eventsite
        ;
    Sender sender = new Sender(SC.mhost,SC.mfrom,email,null,subject,content,SC.debug>=2);
    sender.setAuthentication(SC.muser,SC.mpassw);
    try {
      sender.send();
    } catch (MessagingException e) {
      String message = "host= "+SC.mhost+", to= "+email+", from= "+SC.mfrom;
      SC.error(message,e);
      SC.wmail();
    } catch (IOException e) {
      SC.error(email,e);
      SC.wmail();
    }
  }

  /**
   * Handles g=stop, start (with an optional "pr" period) and execute (with an optional "ct" time);
   * any other value shows the last run time. Executing reports the counts left in the fields by
   * execute1.
   */
  synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
    PrintWriter pw = res.getWriter();
    HPage hp = new HPage(pw);
    String get = req.getParameter("g");
    try {
      hp.open("Cancel");
      ss = new Session(SC.rootPath);
      ss.exploreBase(SC.account);
      String cdate = null;
      long ctime = fcancel.lastModified();
      if (ctime != 0) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        cdate = sdf.format(new Date(ctime));
      }
      if ("stop".equals(get)) {
        timer.cancel();
        stopped = true;
        pw.println("Stopped successful");
      } else if ("start".equals(get)) {
        pw.println("Last cancel: "+cdate+"</br>");
        String period = req.getParameter("pr");
        start(period);
        stopped = false;
        pw.println("Period: "+Cancel.period+"</br>");
        pw.println("Started successful");
      } else if ("execute".equals(get)) {
        c_time = req.getParameter("ct");
        execute();
        pw.println("</br>");
        pw.println("New Cancel Users: </br>");
        pw.println(users0+" - now</br>");
        pw.println(users7+" - in 7 days</br>");
        pw.println(users30+" - in 30 days</br>");
        pw.println("Executed successful");
      } else {
        pw.println("Last cancel: "+cdate+"</br>");
        if (stopped)
          pw.println("Stopped now</br>");
      }
    } catch (Exception e) {
      SC.error(req.getQueryString(),e);
      hp.println(e.toString()+"<br/>");
    } finally {
      // execute() closes and clears the session itself
      if (ss != null)
        ss.close();
      ss = null;
      hp.close();
    }
  }
}
