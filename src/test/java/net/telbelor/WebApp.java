package net.telbelor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The real webapp on an embedded Jetty, served from a fresh copy of src/main/webapp,
    with GreenMail as the mail host. */
public class WebApp {
  public Server server;
  public File root;
  public GreenMail mail;
  public String url;

  /** Starts with context parameters given as name, value pairs over those of web.xml. */
  public WebApp(String... params) throws Exception {
    // Kept under target. stop never deletes it.
    root = Files.createTempDirectory(Paths.get("target"), "webapp").toFile();
    Path src = Paths.get("src/main/webapp");
    try (Stream<Path> s = Files.walk(src)) {
      // The cast lets the stream serve a for-each loop. walk gives a folder before its contents,
      // so each file's folder already exists when it is copied.
      for (Path p : (Iterable<Path>) s::iterator) {
        Path d = root.toPath().resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(d);
        else Files.copy(p, d);
      }
    }
    File webxml = new File(root, "WEB-INF/web.xml");
    String xml = new String(Files.readAllBytes(webxml.toPath()), StandardCharsets.UTF_8);
    // Each pair is inserted after this exact display-name line. If web.xml lacks that line, the
    // parameters are dropped without notice. Values are inserted unescaped.
    for (int i = 0; i < params.length; i += 2)
      xml = xml.replace("<display-name>Telbelor</display-name>", "<display-name>Telbelor</display-name>\n"
          + "  <context-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1]
          + "</param-value></context-param>");
    Files.write(webxml.toPath(), xml.getBytes(StandardCharsets.UTF_8));

    // GreenMail needs a fixed port, so a free one is found by binding port 0 and then closed for
    // GreenMail to take.
    java.net.ServerSocket free = new java.net.ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    // Points mail sent through system properties at GreenMail.
    System.setProperty("mail.smtp.port", String.valueOf(port));

    // Port 0 lets Jetty choose. The real port is read back after start.
    server = new Server(0);
    WebAppContext ctx = new WebAppContext(root.getPath(), "/");
    // Classes come from the test classpath before the webapp's own.
    ctx.setParentLoaderPriority(true);
    // JSP pages need Jasper's initializer and an InstanceManager in the context.
    ctx.setAttribute(org.apache.tomcat.InstanceManager.class.getName(), new org.apache.tomcat.SimpleInstanceManager());
    ctx.addBean(new org.eclipse.jetty.servlet.ServletContextHandler.Initializer(ctx,
        new org.eclipse.jetty.apache.jsp.JettyJasperInitializer()), true);
    server.setHandler(ctx);
    server.start();
    url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** Registers a user through the form; the password that the welcome mail holds. */
  public String register(String user) throws Exception {
    // Mails already received are counted here, so the loop skips them and searches only new ones.
    // Returns null when no new mail to the user holds a password.
    int n = mail.getReceivedMessages().length;
    browser().post("/servlet/register", "p", "Register", "User", user, "First Name", "First", "Last Name", "Last",
        "Email", user + "@example.com", "Telephone", "", "Job Title", "", "Company", "", "Address", "");
    for (javax.mail.internet.MimeMessage m : mail.getReceivedMessages())
      if (--n < 0 && m.getAllRecipients()[0].toString().equals(user + "@example.com")) {
        java.util.regex.Matcher x = java.util.regex.Pattern.compile("Password: (\\d+)")
            .matcher(com.icegreen.greenmail.util.GreenMailUtil.getBody(m));
        if (x.find()) return x.group(1);
      }
    return null;
  }

  /** A browser logged in as the user. */
  public Browser login(String user, String password) throws Exception {
    Browser b = browser();
    b.post("/servlet/login", "us", user, "ps", password);
    return b;
  }

  /** Asserts that the page holds each text. */
  public static String check(String page, String... texts) {
    for (String t : texts) org.junit.jupiter.api.Assertions.assertTrue(page.contains(t), t + " in " + page);
    return page;
  }

  public Browser browser() {
    return new Browser(url);
  }

  /** A file of the served webapp as text, once the request that writes it after its answer is done. */
  public String file(String path) throws Exception {
    // The app writes some files after sending its answer, so the read waits 300 ms first.
    Thread.sleep(300);
    return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
  }

  public void stop() throws Exception {
    server.stop();
    mail.stop();
  }
}
