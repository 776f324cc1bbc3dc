/*
 * Runs a data Writer over either the account base or the payment base, chosen by the constructor's
 * kind. Every request has to pass an Account login at one security level before the writer sees
 * it. That level is a static field, so it is shared by all Admin instances and is usually set once
 * through setSecurityLevel when a servlet starts. The caller must have stored an Account under
 * "telbelor.Account" in the session before calling execute.
 */
package net.telbelor.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telbelor.wdata.SC;
import net.telbelor.wdata.SecureAction;
import net.telbelor.wdata.Writer;

import sav.z.User;

class Admin implements SecureAction {
  static final int AUSERS = 0;
  static final int ABILLS = 1;
  static int SECLEVEL = 50;

  Writer wr;
  int kind;

  static String AUSER = "User";
  static String AROLE = "Role";
  static String APASSW = "Password";

  public Admin(int kind) throws IOException {
    this.kind = kind;
    wr = new Writer();
    switch (kind) {
    case AUSERS:
      wr.setDataBase(SC.account);
      // Access-control columns are set only for the user base; the payment base gets none.
      wr.setAControl(AUSER,AROLE,APASSW);
      break;
    case ABILLS:
      wr.setDataBase(Pay.payment);
      break;
    }
  }

  public int secLevel() {
    return SECLEVEL;
  }

  /**
   * A numeric string such as "70" becomes the level directly; any other string goes through
   * User.access; null leaves the current level as it is.
   */
  static void setSecurityLevel(String value) {
    if (value != null) {
      try {
        SECLEVEL = Integer.parseInt(value);
      } catch (NumberFormatException exc) {
        SECLEVEL = User.access(value);
      }
    }
  }

  public synchronized void execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
    HttpSession ses = req.getSession(false);
    Account ac = (Account)ses.getAttribute("telbelor.Account");

    // The request ends here when login at SECLEVEL fails. Both methods are synchronized, so each
    // Admin's writer serves one request at a time.
    if (!ac.login(SECLEVEL,req,res)) return;
    executeAccounted(req,res);
  }

  public synchronized void executeAccounted(HttpServletRequest req, HttpServletResponse res) throws IOException {
    wr.execute(req,res);
  }
}
