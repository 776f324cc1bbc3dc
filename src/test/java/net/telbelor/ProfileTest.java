/*
 * Drives the profile servlet through a logged-in browser, then checks both the pages it answers
 * and the account file it writes. The first test takes the form from display, through two refused
 * posts, to a password change, and then shows that only the new password logs in. The second test
 * uses submit to try renaming a user onto taken names. It shows that a refused post leaves the
 * stored account as it was, while an accepted one renames the user and drops the telephone.
 */
package net.telbelor;

import static net.telbelor.WebApp.check;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The user's profile. */
public class ProfileTest extends WebAppTest {

  @Test
  void profileIsUpdatedWithANewPassword() throws Exception {
    // The password is read from the welcome mail that register waits for. The result is null if no
    // mail to this user holds one.
    String password = app.register("gil");
    Browser b = app.login("gil", password);
    String form = b.get("/servlet/profile");
    // 'First' is the first name that register posted, so the form is filled from the stored
    // account.
    assertTrue(form.contains("*First Name:") && form.contains("value='First'") && form.contains("Telephone:"), form);

    // Only the first name is blank and the passwords match, so the empty-field check alone can
    // refuse this post.
    String empty = b.post("/servlet/profile", "p", "Submit", "User", "gil", "First Name", "", "Last Name", "Last",
        "Email", "gil@example.com", "Password", password, "Same Password", password);
    assertTrue(empty.contains("Empty fields: 'First Name'."), empty);
    // Every required field is filled, so only the differing password pair can cause the refusal.
    String differ = b.post("/servlet/profile", "p", "Submit", "User", "gil", "First Name", "Gil", "Last Name", "Last",
        "Email", "gil@example.com", "Password", "new1", "Same Password", "new2");
    assertTrue(differ.contains("Confirmation of password is not correct."), differ);

    String done = b.post("/servlet/profile", "p", "Submit", "User", "gil", "First Name", "Gil", "Last Name", "Last",
        "Email", "gil@example.com", "Telephone", "555", "Password", "secret", "Same Password", "secret");
    assertTrue(done.contains("Profile is updated.") && done.contains(">Query<"), done);
    // file sleeps 300 ms before reading, because the servlet may write the account after its
    // answer has been sent.
    String account = app.file("WEB-INF/telbelor/sys/account.sdb");
    // The registered password must be gone from the record, not merely joined by the new one.
    assertTrue(account.contains("First Name:'Gil'") && account.contains("Telephone:555")
        && account.contains("Password:'secret'") && !account.contains("Password:'" + password + "'"), account);

    // A fresh browser with no session tries the old password.
    assertTrue(app.browser().post("/servlet/login", "us", "gil", "ps", password).contains("Your password is not correct."));
    assertTrue(app.login("gil", "secret").get("/servlet/profile").contains("value='Gil'"));
    // The guest account logs in with an empty password and is still refused the profile page.
    assertTrue(app.login("guest", "").get("/servlet/profile").contains("The 'guest' cannot edit profile."));
  }

  /**
   * Posts a fixed profile with both password fields blank. The final login with the registered
   * password shows that this keeps the stored password.
   */
  static String submit(Browser b, String user, String first, String telephone) throws Exception {
    return b.post("/servlet/profile", "p", "Submit", "User", user, "First Name", first, "Last Name", "Hall",
        "Email", "hal@example.com", "Telephone", telephone, "Password", "", "Same Password", "");
  }

  @Test
  void nameIsCheckedAndARefusedSubmitChangesNothing() throws Exception {
    String password = app.register("hal");
    Browser b = app.login("hal", password);
    assertFalse(b.get("/servlet/profile").contains(password));
    // 'owner' and 'admin' are refused with differently worded messages.
    check(submit(b, "owner", "Hal", "555"), "The user like 'owner' exists.");
    check(submit(b, "admin", "Hal", "555"), "The user 'admin' exists.");
    check(submit(b, "hal", "Hal", "555"), "Profile is updated.");
    // This refusal must not rename 'hal', which the following post then does with a blank
    // telephone.
    check(submit(b, "hal2", "", "555"), "Empty fields: 'First Name'.");
    check(submit(b, "hal2", "Hal", ""), "Profile is updated.");
    String account = app.file("WEB-INF/telbelor/sys/account.sdb");
    // The admin record is checked whole, so the rename must not have touched any other account.
    assertTrue(account.contains("User:'hal2' (First Name:'Hal'") && !account.contains("User:'hal' (")
        && !account.contains("Telephone:555, Job") && account.contains("User:'admin' (First Name:'System', Last Name:'Administrator', Email:'admin@localhost', Role:'admin', Password:'telbelor');"), account);
    // The renamed user logs in with the password that was registered under the old name.
    check(app.browser().post("/servlet/login", "us", "hal2", "ps", password), "Data Site");
  }
}
