/*
 * Holds subscription pricing and merchant settings as static fields loaded from servlet init
 * parameters, plus per-request payment fields used to build notification emails. enddate turns a
 * paid sum into a subscription end date using those prices, and newOrder issues order numbers from
 * the current minute with a counter suffix. mailConfirm and mailDenial call mailEvent to send an
 * event notice to SC.eventto before mailing the customer. Every mail method logs failures through
 * SC.error and SC.wmail instead of throwing them. The instance fields such as req, order, email
 * and service must be set before any mail method runs.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.mail.MessagingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.Sender;

import sav.z.Session;

public class Pay {

  static final int SECLEVEL = 0;

  /** Transaction States */
  protected static final int WAIT=1;
  protected static final int PROCESS=2;
  protected static final int ACCEPT=3;
  protected static final int DECLINE=4;
  protected static final int NONE=6;
  protected static final int REGISTER=8;
  protected static final int CANCEL=9;
  /**
   * Each index matches a state constant above: STATUS[ACCEPT] is "Completed" and STATUS[NONE] is
   * "Expired", while unused indexes hold empty strings.
   */
  protected static final String[] STATUS={"","In-Progress","Processed","Completed","Denied","","Expired","","Registered","Canceled"};

  /** Service Parameters, depending on rate */
  public static float in_price = 2; // initial payment, e.g. $2
  public static float fs_price = 5;
  public static float db_price = 10; // data base payment, e.g. $10
  public static int ms_duration = 6; // months duration for one payment
  public static int fsserv_space = 5, dbserv_space = 50; // Max space
  public static boolean can_prolong = true;
  /**
   * Computed once when the class loads from the default ms_duration of 6, so 180 days in
   * milliseconds; init changing ms_duration does not update it. The 30L literal keeps the product
   * in long arithmetic.
   */
  public static long time_segment = ms_duration*30L*24*60*60*1000; //milliseconds

  public static String payment = SC.sysdir+"payment.sdb";
  public static String omail = null;
  public static String payee = null;
  public static String seller_id = null;
  public static String seckey = null;
  public static String paysite = null;

  /**
   * A parameter replaces its default only when present, and "payment" must also be non-empty; a
   * malformed numeric value makes parseFloat or parseInt throw NumberFormatException out of init.
   */
  static void init(ServletConfig config) throws ServletException {
    String s;
    s = config.getInitParameter("in_price");
    if(s!=null)
      in_price = Float.parseFloat(s);
    s = config.getInitParameter("fs_price");
    if(s!=null)
      fs_price = Float.parseFloat(s);
    s = config.getInitParameter("db_price");
    if(s!=null)
      db_price = Float.parseFloat(s);
    s = config.getInitParameter("ms_duration");
    if(s!=null)
      ms_duration = Integer.parseInt(s);
    s = config.getInitParameter("omail");
    if(s!=null)
      omail = s;
    s = config.getInitParameter("payment");
    if(s!=null && s.length()>0)
      payment = s;
    s = config.getInitParameter("payee");
    if(s!=null)
      payee = s;
    s = config.getInitParameter("seller_id");
    if(s!=null)
      seller_id = s;
    s = config.getInitParameter("seckey");
    if(s!=null)
      seckey = s;
    s=config.getInitParameter("paysite");
    if(s!=null)
      paysite = s;
  }

  /**
   * Subtracts nin initial payments, divides the rest by the period price (fs_price plus db_price
   * for services ending in "DB"), and truncates the result times ms_duration to whole months added
   * to d. With defaults, nsum=32, nin=1 and "XDB": (32-2)/15=2 periods, giving 12 months, so one
   * year is added.
   */
  static Date enddate(Date d, float nsum, int nin, String service) {
    nsum -= in_price*nin;
    float price = fs_price;
    if(service.endsWith("DB"))
      price += db_price;
    float time = nsum/price;
    int ms = (int)(ms_duration*time);
    GregorianCalendar c = new GregorianCalendar();
    c.setTime(d);
    // Whole years go to YEAR first so the remaining months are 0..11; below, a month index of 10
    // plus 3 gives 13, which moves to the next year with month 1.
    if(ms>=12) {
      int ys = ms/12;
      int year = c.get(Calendar.YEAR);
      c.set(Calendar.YEAR,year+ys);
      ms -= 12*ys;
    }
    int month = c.get(Calendar.MONTH);
    if(month+ms>=12) {
      int year = c.get(Calendar.YEAR);
      c.set(Calendar.YEAR, year+1);
      c.set(Calendar.MONTH,month+ms-12);
    } else
      c.set(Calendar.MONTH,month+ms);
    // Only hour and minute are set; seconds and milliseconds keep the values from d.
    c.set(Calendar.HOUR_OF_DAY,23);
    c.set(Calendar.MINUTE,59);
    return c.getTime();
  }

  /**
   * norder holds the last yyMMddHHmm stamp as a number, and norder1 counts further orders issued
   * within that same minute.
   */
  static long norder;
  static int norder1;
  /**
   * Synchronized so concurrent requests never share a counter value. The first order in a minute
   * gets the bare stamp, the second gets "-01", the tenth "-09", and later ones "-10" onward.
   */
  public static synchronized String newOrder() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
    long number = Long.parseLong(sdf.format(new Date()));
    if(number==norder) {
      if(++norder1<=9)
        return norder+"-0"+norder1;
      else
        return norder+"-"+norder1;
    }
    norder1=0;
    norder = number;
    return String.valueOf(norder);
  }

  /**
   * Per-request state; the mail methods read these fields, so callers fill them first.
   */
  protected Session ss;
  protected HttpServletRequest req;
  protected HttpServletResponse res;
  protected PrintWriter pw;
  protected HPage hp;
  protected String script;
  protected String act;

  /**
   * Payment details reported by mailEvent; sum is kept as text and printed after "$".
   */
  protected String bill;
  protected String order;
  protected String customer;
  protected String email;
  protected String service;
  protected String sum;
  protected String in;
  protected String status;
  /**
   * When true and the request came in on port 80, mailConfirm writes port 8080 into the activation
   * link.
   */
  protected boolean testmode;

  protected void mailConfirm(boolean setup) {
    String serverName = req.getServerName();
    String link = "http://"+serverName;
    int port = req.getServerPort();
    if(port!=80)
      link += ":"+port;
    else if(testmode)
      link += ":"+8080;
    String contextPath = req.getContextPath();
    String content=null;
    if(setup) {
      content ="You have subscribed for the '"+service+"' service.\n";
      content += "To activate it, use the following link:\n";
      link += contextPath+SC.servletPath+"/register?g=subscribe&o="+order;
    }
    else {
      content ="You have subscribed for the '"+service+"' service.\n";
      content += "To activate it, use the following link:\n";
      link += contextPath+SC.servletPath+"/register?g=extend&o="+order;
    }
    String mailSubject = "Feedback: "+SC.service+" Subscription";
    String mailContent = content+link;
    Sender sender = new Sender(SC.mhost,SC.mfrom,email,null,mailSubject,mailContent,SC.debug>=2);
    sender.setAuthentication(SC.muser,SC.mpassw);
    // mailEvent catches its own failures, so the customer mail is still sent if the event notice
    // fails.
    try {
      String subject = "Payment Acception";
      mailEvent(subject);
      sender.send();
    } catch(MessagingException exc) {
      String sError="host= "+SC.mhost+", to= "+email+", from= "+SC.mfrom;
      SC.error(sError,exc);
      SC.wmail();
    } catch(IOException exc) {
      SC.error(email,exc);
      SC.wmail();
    }
  }

  /**
   * Returns true only when the customer mail is sent without an exception; the outcome of the
   * event notice does not affect the result.
   */
  protected boolean mailDenial() {
    String mailSubject = "Feedback: Warning from "+SC.service;
    String mailContent="Your registration at the '"+service+"' service is canceled.\n";
    mailContent += "\n\n"+ SC.eventsite;
    Sender sender = new Sender(SC.mhost,SC.mfrom,email,null,mailSubject,mailContent,SC.debug>=2);
    sender.setAuthentication(SC.muser,SC.mpassw);
    try {
      String subject = "Refund Payment";
      mailEvent(subject);
      sender.send();
      return true;
    } catch(MessagingException exc) {
      String sError="host= "+SC.mhost+", to= "+email+", from= "+SC.mfrom;
      SC.error(sError,exc);
      SC.wmail();
    } catch(IOException exc) {
      SC.error(email,exc);
      SC.wmail();
    }
    return false;
  }

  /**
   * Unlike mailConfirm, the server string has no scheme and ignores testmode; any port other than
   * 80 is appended before the context path.
   */
  void mailEvent(String subject) {
   String server = req.getServerName();
   int port = req.getServerPort();
   if(port!=80)
     server += ":"+port;
   server += req.getContextPath();
   String content=subject+"\n\n"+
     "Server: "+server+"\n"+
     "Order: "+order+"\n"+
     "Bill: "+bill+"\n"+
     "Customer: "+customer+"\n"+
     "Email: "+email+"\n"+
     "Sum: $"+sum+"\n"+
     "Service: "+service;
   Sender sender = new Sender(SC.mhost,SC.mfrom,SC.eventto,null,SC.service+": "+subject,content,SC.debug>=2);
   sender.setAuthentication(SC.muser,SC.mpassw);
   try {
     sender.send();
   } catch(MessagingException exc) {
     String sError="host= "+SC.mhost+", to= "+SC.eventto+", from= "+SC.mfrom;
     SC.error(sError,exc);
     SC.wmail();
   } catch(IOException exc) {
     SC.error(SC.eventto,exc);
     SC.wmail();
   }
  }

  /**
   * Sends content unchanged to SC.eventto; a send failure is only logged.
   */
  void mailError(String content) {
    String subject = SC.service+": Error";
    Sender sender = new Sender(SC.mhost,SC.mfrom,SC.eventto,null,SC.service+": "+subject,content,SC.debug>=2);
    sender.setAuthentication(SC.muser,SC.mpassw);
    try {
      sender.send();
    } catch(MessagingException exc) {
      String sError="host= "+SC.mhost+", to= "+SC.eventto+", from= "+SC.mfrom;
      SC.error(sError,exc);
      SC.wmail();
    } catch(IOException exc) {
      SC.error(SC.eventto,exc);
      SC.wmail();
    }
  }
}
