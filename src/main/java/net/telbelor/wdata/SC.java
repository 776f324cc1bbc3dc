/*
 * Holds the web application's process-wide settings as static fields. Their initial values are
 * defaults, and init overwrites them from the servlet context's init parameters and passes the
 * resolved root path on to sav.z.PN. Other code reads these fields directly, so init has to run
 * before anything uses rootPath, the mail settings or dbfs. wmail sends a throttled warning e-mail
 * built from the mail fields. The log helpers write prefixed lines to standard error or standard
 * output.
 */
package net.telbelor.wdata;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import javax.servlet.ServletContext;

/** Static configuration. */
public class SC {

  /** Telbelor Web Application environment context. */
  public static ServletContext context;
  /** Real absolute path of Telbelor Web Application environment. */
  public static String rootPath;
  /** Свойство "post", значении которого определяется,
      как рассматривать HTTP Get запрос как post. */
  public static String postas = "post";

  /** Root path of servlets. */
  public static String servletPath = "/servlet";

  /**
   * account and catalogue are concatenated from sysdir when the class initializes, so assigning
   * sysdir later does not change them.
   */
  public static String sysdir = "WEB-INF/telbelor/sys/";
  public static String account = sysdir + "account.sdb";
  public static String catalogue = sysdir + "catalogue.sdb";

  /** SMTP host. */
  public static String mhost = "mail.localhost";
  /** SMTP user. */
  public static String muser = "support";
  /** SMTP user's password. */
  public static String mpassw = "";
  /** Sender's e-mail address. */
  public static String mfrom = "noreply@localhost";
  /**  Recipient's e-mail address. */
  public static String eventto = "support@localhost";
  /** Event site address. */
  public static String eventsite = "http://www.events.example";

  /** Server or services name. */
  public static String service = "Smanshome";
  /** Data Server name. */
  public static String dbservice = service + " DB";
  /** File Server name. */
  public static String fsservice = service + " FS";

  /** Debug or control mode of Server.<br/>
      -1 = off,<br/>
      0 = save,<br/>
      1 = error,<br/>
      2 = warning,<br/>
      3 = info. */
  public static int control = 3;
  /** Debug mode: 0, 1, 2. */
  public static int debug = 2;

  /** Role of registration event. */
  public static int regrole = 30;

  /** Data directory in Web data directory. */
  public static String datadir = "";

  /** Theme of help information in SDK. */
  public static String help_theme = "Theme%3Ainformation%3ATelbelor+Developer+Help";

  /** Mail notification timeout, milliseconds; 0 = off. */
  public static int mail_time = 0;

  /** Registration days. */
  public static int reg_days = 365;

  /**
   * Time in milliseconds of the last mail sent by wmail; 0 means none has been sent yet.
   */
  static long ltime;

  /** Папка с базами данных. */
  public static String dbdir = "WEB-INF/telbelor/data/";

  /** Физическое размещение зарегистрированных БД. */
  public static TreeMap dbfs = new TreeMap();

  /** Инициализация. */
  public static void init(ServletContext servletContext) {
    context = servletContext;
    // getRealPath can return null, for example when the application runs from an unpacked-less
    // archive; the fallback "." then becomes "./" below.
    rootPath = context.getRealPath("/");
    if (rootPath == null) {
      error("The servlet container cannot translate the Telbelor"
         + " virtual path to a real path for any reason"
         + " (such as when the content is being made available from a .war archive).");
      rootPath = ".";
      }
    // A trailing separator lets callers append relative paths such as sysdir directly; "/srv/app"
    // becomes "/srv/app/".
    if (!rootPath.endsWith("/") && !rootPath.endsWith("\\")) {
      rootPath += "/";
      }
    // Передача root path в классы пакета sav.z, который им размещен
    sav.z.PN.rootPath = rootPath;

    // Each parameter replaces its default only when present; for the mail settings an empty value
    // is accepted, so an empty mpassw overrides the default.
    String param = context.getInitParameter("mhost");
    if (param != null) {
      mhost = param;
      }
    param = context.getInitParameter("mfrom");
    if (param != null) {
      mfrom = param;
      }
    param = context.getInitParameter("muser");
    if (param != null) {
      muser = param;
      }
    param = context.getInitParameter("mpassw");
    if (param != null) {
      mpassw = param;
      }
    param = context.getInitParameter("eventto");
    if (param != null) {
      eventto = param;
      }
    param = context.getInitParameter("eventsite");
    if (param != null) {
      eventsite = param;
      }

    // dbservice and fsservice were built from the default service at class load and do not pick up
    // this value.
    param = context.getInitParameter("service");
    if (param != null && param.length() > 0) {
      service = param;
      }

    // Integer.parseInt throws NumberFormatException on a non-numeric value, and that exception
    // leaves init with the remaining parameters unread.
    param = context.getInitParameter("control");
    if (param != null) {
      control = Integer.parseInt(param);
      }
    param = context.getInitParameter("debug");
    if (param != null) {
      debug = Integer.parseInt(param);
      }
    param = context.getInitParameter("regrole");
    if (param != null && param.length() > 0) {
      // The text of the parameter is turned into the role number by sav.z.User.access.
      regrole = sav.z.User.access(param);
      }
    param = context.getInitParameter("datadir");
    if (param != null && param.length() > 0) {
      // The slash is appended unconditionally, so "files" becomes "files/" and "files/" becomes
      // "files//".
      datadir = param + "/";
      }
    param = context.getInitParameter("help_theme");
    if (param != null) {
      help_theme = param;
      }

    param = context.getInitParameter("mail_time");
    if (param != null) {
      mail_time = Integer.parseInt(param);
      }

    param = context.getInitParameter("reg_days");
    if (param != null) {
      reg_days = Integer.parseInt(param);
      }

    param = context.getInitParameter("dbdir");
    if (param != null && param.length() > 0) {
      dbdir = param + "/";
      }

    // Устанавливаем отображение имен БД в физические имена файлов БД
    Enumeration paramNames = context.getInitParameterNames();
    // Every parameter named "dbf-<name>" adds the mapping name to value; "dbf-shop" = "shop.db"
    // maps "shop" to "shop.db". Repeated init calls add or overwrite entries but never remove
    // them.
    while (paramNames.hasMoreElements()) {
      String dbname = (String) paramNames.nextElement();
      if (!dbname.startsWith("dbf-")) {
        continue;
        }
      dbname = dbname.substring(4);
      String dbfs_name = context.getInitParameter("dbf-" + dbname);
      dbfs.put(dbname, dbfs_name);
      }
    }


  /**
   * Adds days times 86400000 ms to d, then sets the hour to 23 and the minute to 59 in the default
   * time zone, keeping d's seconds and milliseconds. A days value of 0 is treated as 3. Example: d
   * at 10:15:30 with days 1 gives 23:59:30 on the next day.
   */
  public static Date enddate(Date d, int days) {
    if (days == 0) {
      days = 3;
      }
    GregorianCalendar c = new GregorianCalendar();
    Date ed = new Date(d.getTime() + 86400000L * days);
    c.setTime(ed);
    c.set(Calendar.HOUR_OF_DAY, 23);
    c.set(Calendar.MINUTE, 59);
    return c.getTime();
    }


  /** Mail notification for warning. */
  public static synchronized void wmail() {
    // A mail_time of 0 turns notification off.
    if (mail_time == 0) {
      return;
      }
    Date date = new Date();
    long time = date.getTime();
    // The first call records the time and sends. A later call sends only when more than mail_time
    // ms have passed since the last send: with 60000, calls at 0 s, 30 s and 61 s send the first
    // and the third. ltime is updated before sending, so a failed send still starts a new
    // interval. The method is synchronized, so concurrent callers cannot both pass this check.
    if (ltime == 0) {
      ltime = time;
      }
    else if (time - ltime <= mail_time) {
      return;
      }
    else {
      ltime = time;
      }

    String subject = service + ": Warning Event";
    String content = "See new warning logs for " + eventsite;
    // The last argument is true when debug is 2 or more.
    Sender sender = new Sender(
                          mhost, mfrom, eventto, null,
                          subject, content, debug >= 2);
    sender.setAuthentication(muser, mpassw);
    try {
      sender.send();
      }
    catch (javax.mail.MessagingException exc) {
      String sError = "host= " + mhost
                    + ", to= " + eventto
                    + ", from= " + mfrom;
      error(sError, exc);
      }
    catch (IOException exc) {
      error(eventto, exc);
      }
    }


  /**
   * None of these helpers consult control or debug; they always print.
   */
  public static void warn(String message) {
    System.err.println("WARN: " + message);
    }

  public static void error(String message) {
    System.err.println("ERROR: " + message);
    }

  public static void error(String message, Exception exc) {
    System.err.println("ERROR: " + message);
    exc.printStackTrace(System.err);
    }

  public static void info(String message) {
    System.out.println("info: " + message);
    }

  public static void debug(String message) {
    System.out.println("debug: " + message);
    }

}
