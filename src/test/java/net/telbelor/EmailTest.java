package net.telbelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/** The contact mail. */
public class EmailTest extends WebAppTest {

  @Test
  void messageIsDelivered() throws Exception {
    String page = app.browser().post("/servlet/email", "fname", "Ann Lee", "from", "ann@example.com",
        "subj", "Hello", "msg", "Is there a free plan?");
    assertTrue(page.contains("Your message will be considered in three days. Thanks."), page);
    MimeMessage m = app.mail.getReceivedMessages()[0];
    assertEquals("support@localhost", m.getAllRecipients()[0].toString());
    assertEquals("ann@example.com", m.getFrom()[0].toString());
    assertEquals("Smanshome: Hello", m.getSubject());
    String body = GreenMailUtil.getBody(m);
    assertTrue(body.contains("Name: Ann Lee") && body.contains("Is there a free plan?"), body);
  }

  @Test
  void emptyFieldsAndBadAddressAreRefused() throws Exception {
    assertTrue(app.browser().post("/servlet/email", "fname", "", "from", "a@b", "subj", "s", "msg", "m")
        .contains("Empty From Name."));
    assertTrue(app.browser().post("/servlet/email", "fname", "A", "from", "a@b", "subj", "s", "msg", "")
        .contains("Empty Message."));
    assertTrue(app.browser().post("/servlet/email", "fname", "A", "from", "nobody", "subj", "s", "msg", "m")
        .contains("The 'nobody' is not email address."));
    assertTrue(app.browser().post("/servlet/email", "fname", "A", "from", "ann@@example.com", "subj", "s", "msg", "m")
        .contains("Your message is not sent."));
  }
}
