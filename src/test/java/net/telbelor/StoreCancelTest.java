/*
 * Tests the store and cancel servlets, each driven by g=execute, start and stop and a pr period.
 * The store test runs the job twice in one day and inspects the two zip archives each run writes:
 * one of the served tree and one of the sys directory. The second run's archives get a -1 suffix.
 * The cancel test inserts three users whose end dates fall yesterday, within a week and within a
 * month. It runs the cancel job and checks the Role and Rest marks in the account file and the
 * warning mails.
 */
package net.telbelor;

import static net.telbelor.WebApp.check;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** Backup and subscription expiry. */
public class StoreCancelTest extends WebAppTest {

  /**
   * Collects the entry names of a zip archive. The try-with-resources closes the file even when
   * listing fails.
   */
  static List<String> entries(File zip) throws Exception {
    List<String> l = new ArrayList<String>();
    try (ZipFile z = new ZipFile(zip)) {
      z.stream().forEach(e -> l.add(e.getName()));
    }
    return l;
  }

  @Test
  void storeWritesTheTwoArchives() throws Exception {
    Browser b = app.browser();
    // Before any run, the last store time is shown as null.
    check(b.get("/servlet/store"), "Last store: null");
    // A file under ~temp and a cdate.nul file are made so that the assertions below can show both
    // are left out of the archives.
    new File(app.root, "~temp").mkdirs();
    new File(app.root, "~temp/upload.txt").createNewFile();
    new File(app.root, "WEB-INF/telbelor/sys/cdate.nul").createNewFile();
    check(b.get("/servlet/store?g=execute"), "Executed successful");
    // The date pattern is the one that appears in the archive names, such as data.<day>.zip.
    String day = new SimpleDateFormat("yy-MM-dd").format(new Date());
    File store = new File(app.root, "WEB-INF/telbelor/sys/store");
    List<String> data = entries(new File(store, "data." + day + ".zip"));
    assertTrue(data.contains("WEB-INF/telbelor/sys/account.sdb") && data.contains("site/sample/index.html"), data.toString());
    assertFalse(data.contains("~temp/upload.txt"), data.toString());
    List<String> sys = entries(new File(store, "telbelor." + day + ".zip"));
    assertTrue(sys.contains("account.sdb") && sys.contains("catalogue.sdb"), sys.toString());
    // No entry comes from the store folder itself, so earlier archives are never nested.
    assertFalse(sys.contains("cdate.nul") || sys.toString().contains("store/"), sys.toString());

    check(b.get("/servlet/store?g=execute"), "Executed successful");
    // The second run on the same day adds -1 to the name, and its data archive holds no earlier
    // zip.
    data = entries(new File(store, "data." + day + "-1.zip"));
    assertFalse(data.toString().contains(".zip"), data.toString());
    assertTrue(new File(store, "telbelor." + day + "-1.zip").exists());
    // Only the start of the value is matched, so any shown time beginning with 20 passes, where
    // null was shown before.
    check(b.get("/servlet/store"), "Last store: 20");
    check(b.get("/servlet/store?g=start&pr=week"), "Period: week", "Started successful");
    check(b.get("/servlet/store?g=stop"), "Stopped successful");
    check(b.get("/servlet/store?g=start&pr=day"), "Started successful");
  }

  @Test
  void cancelMarksExpiringUsers() throws Exception {
    Browser admin = app.login("admin", "telbelor");
    admin.get("/servlet/adminu?h=menu");
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    // One day is 86400000 ms.
    long now = System.currentTimeMillis(), day = 86400000L;
    // The users fall one into each bucket: 'old' ended a day ago, 'soon' ends in 3 days (within
    // 7), and 'later' ends in 20 days (within 30).
    String[][] users = {{"old", f.format(new Date(now - day))}, {"soon", f.format(new Date(now + 3 * day))},
        {"later", f.format(new Date(now + 20 * day))}};
    for (String[] u : users)
      check(admin.post("/servlet/adminu", "p", "Insert", "User", u[0], "First Name", "F", "Last Name", "L",
          "Email", u[0] + "@example.com", "End Date", u[1], "Role", "edit", "Password", "pw"), "- Inserted");

    new File(app.root, "WEB-INF/telbelor/sys/cdate.nul").delete();
    // Each bucket counts exactly one of the three inserted users.
    check(app.browser().get("/servlet/cancel?g=execute"), "1 - now", "1 - in 7 days", "1 - in 30 days", "Executed successful");
    String account = app.file("WEB-INF/telbelor/sys/account.sdb");
    // The expired user gets Role 'none' and Rest '0', all within its own record line.
    assertTrue(account.matches("(?s).*User:'old' \\([^\\n]*Role:'none', Rest:'0'.*"), account);
    // The user ending within a week keeps Role 'edit' and is marked Rest '7'.
    assertTrue(account.matches("(?s).*User:'soon' \\([^\\n]*Role:'edit'[^\\n]*Rest:'7'.*"), account);
    assertTrue(account.matches("(?s).*User:'later' \\([^\\n]*Rest:'30'.*"), account);
    // Waits up to 5000 ms for three mails before reading them per recipient.
    app.mail.waitForIncomingEmail(5000, 3);
    check(PayTest.mailTo(app, "old@example.com"), "Warning: Cancelation of Smanshome", "service is canceled now.");
    check(PayTest.mailTo(app, "soon@example.com"), "service will be canceled for you on the");

    // With ct=0, every bucket reports 0.
    check(app.browser().get("/servlet/cancel?g=execute&ct=0"), "0 - now", "0 - in 7 days", "0 - in 30 days");
    check(app.browser().get("/servlet/cancel"), "Last cancel: 20");
    check(app.browser().get("/servlet/cancel?g=stop"), "Stopped successful");
    check(app.browser().get("/servlet/cancel"), "Stopped now");
    check(app.browser().get("/servlet/cancel?g=start&pr=day"), "Period: day", "Started successful");
  }
}
