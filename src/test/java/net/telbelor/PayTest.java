package net.telbelor;

import static net.telbelor.WebApp.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/** Payments and the paid mode. */
public class PayTest extends WebAppTest {

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp("regrole", "none");
  }

  static String paypal(String order, String status, String sum, String custom) throws Exception {
    return app.browser().post("/servlet/paypal", "receiver_id", "TELBELOR", "invoice", order, "item_name", "Smanshome DB",
        "txn_id", "T" + order, "mc_gross", sum, "payer_id", "P1", "payer_email", "payer@example.com", "custom", custom,
        "payment_status", status);
  }

  /** The text of the last mail to the address. */
  static String mailTo(String address) throws Exception {
    return mailTo(app, address);
  }

  static String mailTo(WebApp app, String address) throws Exception {
    String body = null;
    for (MimeMessage m : app.mail.getReceivedMessages())
      if (m.getAllRecipients()[0].toString().equals(address)) body = m.getSubject() + "\n" + GreenMailUtil.getBody(m);
    return body;
  }

  String payment() throws Exception {
    return app.file("WEB-INF/telbelor/sys/payment.sdb");
  }

  String account() throws Exception {
    return app.file("WEB-INF/telbelor/sys/account.sdb");
  }

  /** Pays order o by PayPal and registers user u with it; the user's password. */
  static String paidRegistration(String o, String u) throws Exception {
    paypal(o, "Completed", "17.00", "1-127.0.0.1");
    Browser b = app.browser();
    check(b.get("/servlet/register?g=subscribe&o=" + o), "name='o' value='" + o + "'");
    String page = check(b.post("/servlet/register", "p", "Register", "o", o, "User", u, "First Name", "Pat", "Last Name", "Poe",
        "Email", u + "@example.com", "Telephone", "", "Job Title", "", "Company", "", "Address", ""), "you can login even now");
    return page.replaceAll("(?s).*name='ps' value='(\\d+)'.*", "$1");
  }

  @Test
  void paypalPaidRegistration() throws Exception {
    app.browser().get("/servlet/register");
    assertTrue(app.browser().location == null);
    Browser v = app.browser();
    v.get("/servlet/register");
    assertTrue(v.location.endsWith("/tariff.html"), v.location);
    check(v.get(v.location), "Smanshome DB", "s-estimate.jsp");

    paypal("A1", "Completed", "17.00", "1-127.0.0.1");
    check(payment(), "Order:'A1' (Service:'Smanshome DB', Bill:'TA1', Sum:'17.0', Customer:'P1', Email:'payer@example.com'",
        "RHost:'127.0.0.1', In:'1', Status:'Completed')");
    check(mailTo("payer@example.com"), "/servlet/register?g=subscribe&o=A1");
    check(app.browser().get("/servlet/register?g=subscribe&o=NONE"), "You had not subscribed to this service.");

    String password = paidRegistration("A1", "pat");
    check(account(), "Service:'Smanshome DB', Space:'50', Order:'A1'", "Role:'edit'");
    check(payment(), "Status:'Registered'");
    Browser used = app.browser();
    used.get("/servlet/register?g=subscribe&o=A1");
    assertTrue(used.location.contains("/servlet/menu"), used.location);
    check(app.login("pat", password).get("/servlet/menu"), ">Subscr</a>");
  }

  @Test
  void extensionMovesTheEndDate() throws Exception {
    paidRegistration("B1", "quinn");
    String end = account().replaceAll("(?s).*User:'quinn' \\([^\\n]*End Date:'([^']*)'.*", "$1");
    paypal("B2", "Completed", "15.00", "0-127.0.0.1-quinn");
    check(account(), "Order:'B2'");
    check(mailTo("payer@example.com"), "/servlet/register?g=extend&o=B2");
    Browser b = app.browser();
    b.get("/servlet/register?g=extend&o=B2");
    assertTrue(b.location.contains("/servlet/menu") && b.location.endsWith("?do=home"), b.location);
    String end2 = account().replaceAll("(?s).*User:'quinn' \\([^\\n]*End Date:'([^']*)'.*", "$1");
    assertTrue(end2.compareTo(end) > 0, end + " -> " + end2);
  }

  @Test
  void refundCancelsTheUserAndBadNotificationsChangeNothing() throws Exception {
    paidRegistration("C1", "ray");
    String before = payment();
    paypal("C9", "Pending", "17.00", "1-127.0.0.1");
    paypal("C1", "Reversed", "99.00", "1-127.0.0.1");
    paypal("C1", "Registered", "17.00", "1-127.0.0.1");
    assertEquals(before, payment());
    paypal("C1", "Refunded", "-17.00", "1-127.0.0.1");
    check(payment(), "Order:'C1' (", "Status:'Canceled'");
    assertTrue(account().matches("(?s).*User:'ray' \\([^\\n]*Role:'none'.*"), account());
    check(mailTo("payer@example.com"), "Your registration at the 'Smanshome DB' service is canceled.");
  }

  @Test
  void rupayAddAndSignedUpdate() throws Exception {
    app.browser().post("/servlet/rupay", "rupay_action", "add", "rupay_site_id", "TELBELOR", "rupay_order_id", "R1",
        "rupay_name_service", "Smanshome FS", "rupay_id", "B7", "rupay_sum", "7", "rupay_user", "U1",
        "rupay_email", "ru@example.com", "user_field_rhost", "127.0.0.1", "user_field_in", "1");
    check(payment(), "Order:'R1' (Service:'Smanshome FS', Bill:'B7', Sum:'7'");
    String[] update = {"rupay_action", "update", "rupay_site_id", "TELBELOR", "rupay_order_id", "R1", "rupay_sum", "7",
        "rupay_id", "B7", "rupay_data", "2026-12-01", "rupay_status", "3", "rupay_hash", "wrong"};
    app.browser().post("/servlet/rupay", update);
    assertFalse(payment().contains("Status:'Completed'"));
    String skey = "update::TELBELOR::R1::7::B7::2026-12-01::3::telbelor-key";
    update[update.length - 1] = new BigInteger(1, MessageDigest.getInstance("MD5").digest(skey.getBytes())).toString(16);
    app.browser().post("/servlet/rupay", update);
    check(payment(), "Order:'R1' (", "Status:'Completed'");
    check(mailTo("ru@example.com"), "/servlet/register?g=subscribe&o=R1");
  }

  @Test
  void subscriptionAndEstimate() throws Exception {
    Browser b = app.login("sam", paidRegistration("D1", "sam"));
    check(b.get("/servlet/subscript"), "/s-estimate.jsp", "name='user' value='sam'", "name='in' value='0'", "value='Prolong'");
    check(b.post("/s-estimate.jsp", "order", "D2", "user", "sam", "in", "0", "serv", "Smanshome FS", "ms", "12"),
        "$10.0", "name='business' value='payments@localhost'", "name='invoice' value='D2'",
        "name='custom' value='0-127.0.0.1-sam'", "/servlet/paypal'");
    check(app.login("admin", "telbelor").get("/servlet/adminb?h=menu"), "<b>Order:</b>", "value='A1'");
  }
}
