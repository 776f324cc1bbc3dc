/*
 * Handles a contact form: it reads the fname, from, subj and msg parameters, rejects the first
 * empty one or a sender without '@' after its first character, then mails the text to SC.eventto
 * through Sender with SMTP login. Failures are logged with SC.error and SC.wmail and answered with
 * an error page.
 */
package net.telbelor.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telbelor.wdata.HPage;
import net.telbelor.wdata.SC;
import net.telbelor.wdata.Sender;

class Email {

  /**
   * Recipient is read from SC.eventto once, when the class loads.
   */
  static String to = SC.eventto;

  HttpServletRequest req;
  HttpServletResponse res;
  PrintWriter pw;
  HPage hp;
  String fname;
  String from;
  String subj;
  String msg;

  void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
    this.req = req;
    this.res = res;
    pw = res.getWriter();
    fname = req.getParameter("fname");
    from = req.getParameter("from");
    subj = req.getParameter("subj");
    msg = req.getParameter("msg");
    // Checks run in order, so only the first empty field is named; empty subject and message
    // report "Empty Subject".
    String field = null;
    if ((fname==null)||(fname.length()==0))
      field = "From Name";
    else if ((from==null)||(from.length()==0))
      field = "From Mail";
    else if ((subj==null)||(subj.length()==0))
      field = "Subject";
    else if ((msg==null)||(msg.length()==0))
      field = "Message";
    if (field != null) {
      HPage.show(pw,"Error","Empty "+field+". Go back and write a text in the field.<br/>");
      return;
    }
    // indexOf of 0 or below rejects a missing '@' (-1) and a leading one (0), e.g. "@x.org"; "a@x"
    // passes. The value is escaped before being echoed.
    if (from.indexOf('@')<=0) {
      HPage.show(pw,"Error","The '"+HPage.toHtml(from)+"' is not email address. Go back and correct.<br/>");
      return;
    }
    hp = new HPage(pw);
    // Other exceptions are logged with the query string and shown only when SC.debug is at least
    // 1; the page is closed in every case.
    try {
      mail();
    } catch (Exception e) {
      SC.error(req.getQueryString(),e);
      SC.wmail();
      if (SC.debug >= 1)
        hp.println(e.toString()+"<br/>");
    } finally {
      hp.close();
    }
  }

  void mail() throws IOException {
    // The subject gets the SC.service prefix, and the body lists name and sender before the
    // message.
    String mailSubject = SC.service+": "+subj;
    String mailContent =
      "Name: "+fname+"\n"+
      "Email: "+from+"\n\n"+
      msg;
    // Sender debugging is on when SC.debug is 2 or more.
    Sender sender = new Sender(SC.mhost,from,to,null,mailSubject,mailContent,SC.debug>=2);
    sender.setAuthentication(SC.muser,SC.mpassw);
    try {
      sender.send();
      hp.show("Email","Your message will be considered in three days. Thanks.");
    } catch (MessagingException exc) {
      String sError = "host= "+SC.mhost+", to= "+to+", from= "+from;
      SC.error(sError,exc);
      SC.wmail();
      hp.show("Error","Your message is not sent. Please try again later.");
    } catch (IOException exc) {
      SC.error(to,exc);
      SC.wmail();
      hp.show("Error","Your message is not sent. Please try again later.");
    }
  }
}
