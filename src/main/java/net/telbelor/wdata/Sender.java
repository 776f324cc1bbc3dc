/*
 * Puts the host, port and an authentication flag into the properties of a new JavaMail session,
 * builds one message with its subject and text in HPage.charset, and hands it to Transport.
 * Credentials set by setAuthentication only count if they are set before send is called.
 */
package net.telbelor.wdata;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends one mail over SMTP to the given host.
    The port is the mail.smtp.port system property, 25 when unset. */
public class Sender {
  String host;
  String from;
  String to;
  String cc;
  String subject;
  String content;
  boolean debug;
  String user;
  String password;

  public Sender(String host, String from, String to, String cc,
                String subject, String content, boolean debug) {
    this.host = host;
    this.from = from;
    this.to = to;
    this.cc = cc;
    this.subject = subject;
    this.content = content;
    this.debug = debug;
  }

  public void setAuthentication(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public void send() throws MessagingException, IOException {
    // Authentication needs both values non-empty; a user with an empty password sends without
    // logging in.
    boolean auth = user != null && user.length() > 0 && password != null && password.length() > 0;
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
    props.put("mail.smtp.auth", String.valueOf(auth));
    Session session = Session.getInstance(props);
    session.setDebug(debug);
    MimeMessage msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress(from));
    // InternetAddress.parse takes a comma-separated list, so to may name several recipients.
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    // A null cc leaves out the CC header.
    if (cc != null)
      msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
    msg.setSubject(subject, HPage.charset);
    msg.setText(content, HPage.charset);
    msg.setSentDate(new Date());
    // The user and password go to the transport only when auth is true.
    if (auth)
      Transport.send(msg, user, password);
    else
      Transport.send(msg);
  }
}
