package net.telbelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Logging in and the menu. */
public class LoginTest extends WebAppTest {

  @Test
  void adminGetsTheMenu() throws Exception {
    String page = app.browser().post("/servlet/login", "us", "admin", "ps", "telbelor");
    for (String link : new String[] {">Query<", ">Manage<", ">Profile<", ">Users<", "TREE:", ">Catalogue<", ">Files<"})
      assertTrue(page.contains(link), link + " in " + page);
  }

  @Test
  void wrongNameOrPasswordIsRefused() throws Exception {
    assertTrue(app.browser().post("/servlet/login", "us", "nobody", "ps", "x").contains("Your name is not correct."));
    assertTrue(app.browser().post("/servlet/login", "us", "admin", "ps", "x").contains("Your password is not correct."));
  }

  @Test
  void menuAsksForLoginFirst() throws Exception {
    Browser b = app.browser();
    String page = b.get("/servlet/menu");
    assertTrue(page.contains("name='us'") && page.contains("name='ps'"), page);
    b.post("/servlet/login", "us", "admin", "ps", "telbelor");
    assertTrue(b.location.endsWith("/servlet/menu"), b.location);
    assertTrue(b.get(b.location).contains(">Manage<"));
  }
}
