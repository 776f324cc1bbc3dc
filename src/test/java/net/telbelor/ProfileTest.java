package net.telbelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The user's profile. */
public class ProfileTest extends WebAppTest {

  @Test
  void profileIsUpdatedWithANewPassword() throws Exception {
    String password = app.register("gil");
    Browser b = app.login("gil", password);
    String form = b.get("/servlet/profile");
    assertTrue(form.contains("*First Name:") && form.contains("value='First'") && form.contains("Telephone:"), form);

    String empty = b.post("/servlet/profile", "p", "Submit", "User", "gil", "First Name", "", "Last Name", "Last",
        "Email", "gil@example.com", "Password", password, "Same Password", password);
    assertTrue(empty.contains("Empty fields: 'First Name'."), empty);
    String differ = b.post("/servlet/profile", "p", "Submit", "User", "gil", "First Name", "Gil", "Last Name", "Last",
        "Email", "gil@example.com", "Password", "new1", "Same Password", "new2");
    assertTrue(differ.contains("Confirmation of password is not correct."), differ);

    String done = b.post("/servlet/profile", "p", "Submit", "User", "gil", "First Name", "Gil", "Last Name", "Last",
        "Email", "gil@example.com", "Telephone", "555", "Password", "secret", "Same Password", "secret");
    assertTrue(done.contains("Profile is updated.") && done.contains(">Query<"), done);
    String account = app.file("WEB-INF/telbelor/sys/account.sdb");
    assertTrue(account.contains("First Name:'Gil'") && account.contains("Telephone:555")
        && account.contains("Password:'secret'") && !account.contains("Password:'" + password + "'"), account);

    assertTrue(app.browser().post("/servlet/login", "us", "gil", "ps", password).contains("Your password is not correct."));
    assertTrue(app.login("gil", "secret").get("/servlet/profile").contains("value='Gil'"));
    assertTrue(app.login("guest", "").get("/servlet/profile").contains("The 'guest' cannot edit profile."));
  }
}
