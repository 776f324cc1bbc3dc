/*
 * Tests free registration on a new webapp for each test, so accounts, mails and stored files start
 * fresh every time. A successful registration sends two mails, one holding the password to the
 * user and one to support. It also writes the account and the catalogue entries of the user's
 * site, and the mailed password then logs in. The refusal test covers field checks, reserved and
 * taken names, a reused email, and a run of registrations after which new ones are turned away.
 */
package net.telbelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/** Free registration. */
public class RegisterTest {
  /**
   * A new app for each test, unlike the classes that share one app.
   */
  WebApp app;

  @BeforeEach
  void start() throws Exception {
    app = new WebApp();
  }

  @AfterEach
  void stop() throws Exception {
    // Stops both Jetty and the GreenMail server, so the next test can bind its own ports.
    app.stop();
  }

  String register(String user, String email) throws Exception {
    // Posts the register form with only the name and email fields filled and returns the answer
    // page.
    return app.browser().post("/servlet/register", "p", "Register", "User", user, "First Name", "Ann",
        "Last Name", "Lee", "Email", email, "Telephone", "", "Job Title", "", "Company", "", "Address", "");
  }

  @Test
  void newUserRegistersAndLogsIn() throws Exception {
    assertTrue(app.browser().get("/servlet/register").contains("name='Email'"));
    String page = register("ann", "ann@example.com");
    assertTrue(page.contains("Dear Ann Lee") && page.contains("Thank you and come again."), page);

    // Waits up to 5000 ms until two mails have arrived.
    app.mail.waitForIncomingEmail(5000, 2);
    MimeMessage[] mails = app.mail.getReceivedMessages();
    assertEquals(2, mails.length);
    // The first mail is taken to be the user's, as its recipient is then asserted.
    String body = GreenMailUtil.getBody(mails[0]);
    assertEquals("ann@example.com", mails[0].getAllRecipients()[0].toString());
    assertEquals("support@localhost", mails[1].getAllRecipients()[0].toString());
    assertTrue(GreenMailUtil.getBody(mails[1]).contains("as 'ann'"));
    // Takes the digits after 'Password: '. If they are missing, replaceAll leaves the whole body,
    // and the account check below fails.
    String password = body.replaceAll("(?s).*Password: (\\d+).*", "$1");

    String account = app.file("WEB-INF/telbelor/sys/account.sdb");
    assertTrue(account.contains("User:'ann' (First Name:'Ann', Last Name:'Lee', Email:'ann@example.com'"), account);
    assertTrue(account.contains("Site:'ann'") && account.contains("Role:'edit'")
        && account.contains("Password:'" + password + "'") && account.contains("Service:'Smanshome DB'"), account);
    String catalogue = app.file("WEB-INF/telbelor/sys/catalogue.sdb");
    // The site's index page is catalogued with an Access grant for 'ann' and a path under
    // site/ann.
    assertTrue(catalogue.contains("%Theme:site:ann:index.html (Access:'ann':30, %Type:HTML, Value:'site/ann/index.html'"),
        catalogue);
    assertTrue(catalogue.contains("%Theme:site:ann:images:code.gif"), catalogue);

    Browser b = app.browser();
    String menu = b.post("/servlet/login", "us", "ann", "ps", password);
    // After login, the menu links the user's own site.
    assertTrue(menu.contains("<a href='/site/ann/'>Web Site</a>"), menu);
    assertTrue(b.get("/site/ann/").contains("Welcome to my web site"));
  }

  @Test
  void registrationRefusals() throws Exception {
    // An empty user name is reported under the label 'Site/User Name'.
    assertTrue(register("", "x@example.com").contains("Empty fields: 'Site/User Name'."));
    assertTrue(register("bad", "nomail").contains("The email 'nomail' is not correct."));
    // The uppercase 'B' is named as the unallowed symbol.
    assertTrue(register("Bad", "b@example.com").contains("Unallowable symbols (like 'B')"));
    assertTrue(register("a::b", "c@example.com").contains("Unallowable ':' in 'a::b'."));
    // Each of these three names is refused as an existing user.
    for (String reserved : new String[] {"guest", "member", "sysowner"})
      assertTrue(register(reserved, reserved + "@example.com").contains("The user '" + reserved + "' exists."));
    register("bob", "bob@example.com");
    assertTrue(register("bob", "bob2@example.com").contains("The user 'bob' exists."));
    // bob's email under a new name gets the 'tested already' answer.
    assertTrue(register("bob2", "bob@example.com").contains("You had tested this hosting already."));
    register("carl", "carl@example.com");
    register("dan", "dan@example.com");
    register("eve", "eve@example.com");
    // After bob, carl, dan and eve are accepted, fay is refused with the same message despite a
    // new email.
    assertTrue(register("fay", "fay@example.com").contains("You had tested this hosting already."));
    assertNotNull(app.file("WEB-INF/telbelor/sys/account.sdb"));
    // The refused registration must leave no account behind.
    assertTrue(!app.file("WEB-INF/telbelor/sys/account.sdb").contains("'fay'"));
  }
}
