/*
 * Tests the table editor, writer, tabler and table list servlets, and the user and bill admin
 * pages, with one admin browser logged in before all tests. The editor keeps a step number in a
 * hidden 's' field of its form, so edit reads it from the last page and sends it with each post.
 * Every change is two posts: an action such as Rename, then its ok confirmation with the new name.
 * Tables built in the editor are then filled through the writer and read back from the file or the
 * tabler.
 */
package net.telbelor;

import static net.telbelor.WebApp.check;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Table data: editor, writer, tabler, table tree, users and bills. */
public class TablesTest extends WebAppTest {
  /**
   * Shared by the setup and all tests; the tests that need a second session log in again.
   */
  static Browser admin;

  @BeforeAll
  static void login() throws Exception {
    admin = app.login("admin", "telbelor");
  }

  /** Posts to the editor with the step that the form of its last page holds. */
  static String edit(Browser b, String page, String... form) throws Exception {
    // The leading greedy match picks the last form on the page that holds name='s', and the
    // tempered dot stops the match from crossing a '</form>'. Example: "...<form ...> ... name='s'
    // value='12' ..." yields "12". With no match, replaceAll returns the whole page, which is then
    // posted as the step.
    String step = page.replaceAll("(?s).*<form[^>]*>((?!</form>).)*?name='s' value='(\\d+)'.*", "$2");
    // The array holds 's' and the step first, followed by the caller's name and value pairs.
    String[] f = new String[form.length + 2];
    f[0] = "s";
    f[1] = step;
    System.arraycopy(form, 0, f, 2, form.length);
    return b.post("/servlet/editor", f);
  }

  @Test
  void tableIsBuiltInTheEditorAndFilledInTheWriter() throws Exception {
    ManageTest.create(admin, null, "DB Table", "goods");
    admin.get("/servlet/manage?g=Value&t=goods");
    // A new table starts with the attributes name and value, and the page links the writer for
    // goods.
    String page = check(admin.get(admin.location), "<b>goods</b>", "goods</b></a> (NR--)", "name (CRQO)", "value (CR-O)",
        "/servlet/writer?db=goods.sdb&c=goods&h=menu");

    // Add names the attribute after which the new one goes, and okaa supplies its name.
    page = check(edit(admin, page, "p", "Add", "a", "value"), "value='okaa'");
    page = check(edit(admin, page, "p", "okaa", "t", "price"), "price (----)");
    page = check(edit(admin, page, "p", "Type", "a", "price"), "value='okat'");
    // The type letters N and O turn price's flags into N--O.
    page = check(edit(admin, page, "p", "okat", "at", "N", "at1", "O"), "price (N--O)");
    page = check(edit(admin, page, "p", "Rename", "a", "price"), "value='okra'");
    page = check(edit(admin, page, "p", "okra", "t", "cost"), "cost (N--O)");
    page = check(edit(admin, page, "p", "Move", "a", "cost"), "value='okma'");
    // Moving cost to the table itself puts it before name.
    page = edit(admin, page, "p", "okma", "t", "goods");
    assertTrue(page.indexOf("cost (N--O)") < page.indexOf("name (CRQO)"), page);
    page = check(edit(admin, page, "p", "Delete", "a", "cost"), "The 'cost' attribute will be deleted.");
    page = edit(admin, page, "p", "okda", "t", "cost");
    assertFalse(page.contains("cost ("), page);

    Browser w = app.login("admin", "telbelor");
    check(w.get("/servlet/writer?db=goods.sdb&c=goods&h=menu"), "*<b>goods:</b>", "*name:");
    // The key '#' takes the next free number: 1, then 2.
    check(w.post("/servlet/writer", "p", "Insert", "goods", "#", "name", "Apple", "value", "red"), "- Inserted: 1.");
    check(w.post("/servlet/writer", "p", "Insert", "goods", "#", "name", "Pear", "value", "green"), "- Inserted: 2.");
    check(w.post("/servlet/writer", "p", "Insert", "goods", "3", "name", "", "value", "x"), "Empty fields: 'name'.");
    // The non-numeric key 'abc' fails the type check of the key field.
    check(w.post("/servlet/writer", "p", "Insert", "goods", "abc", "name", "Plum", "value", "x"),
        "Insufficient data (type or size) in fields: 'goods'.");
    // An explicit key that is already taken is refused.
    check(w.post("/servlet/writer", "p", "Insert", "goods", "1", "name", "Plum", "value", "x"), "The '1' exists already.");
    // r names the record being replaced.
    check(w.post("/servlet/writer", "p", "Update", "r", "1", "goods", "1", "name", "Apple", "value", "yellow"),
        "- Updated: 1.", "value='yellow'");
    // Each navigation answer links onward with g=next or g=back.
    check(w.get("/servlet/writer?g=first&r=2"), "value='Apple'", "g=next");
    check(w.get("/servlet/writer?g=next&r=1"), "value='Pear'", "g=back");
    check(w.get("/servlet/writer?g=go&t=1"), "value='Apple'");
    check(w.post("/servlet/writer", "p", "Delete", "goods", "2"), "- Deleted: 2.");
    // Only record 1 remains, holding the updated value.
    check(app.file("goods.sdb"), "goods:1 (name:'Apple', value:'yellow');");

    page = check(admin.get("/servlet/editor?db=goods.sdb"), "value='goods'");
    // Add without an attribute adds a table rather than an attribute.
    page = check(edit(admin, page, "p", "Add"), "value='okac'");
    page = check(edit(admin, page, "p", "okac", "t", "orders"), "value='orders'");
    page = check(edit(admin, page, "p", "Rename", "c", "orders"), "value='okrc'");
    page = check(edit(admin, page, "p", "okrc", "t", "sales"), "value='sales'");
    page = check(edit(admin, page, "p", "Delete", "c", "sales"), "The 'sales' table and subtables will be deleted.");
    // Deleting the table removes it and its subtables from the editor page.
    page = edit(admin, page, "p", "okdc", "t", "sales");
    assertFalse(page.contains("sales"), page);
  }

  @Test
  void renamedColumnsKeepTheirPlaces() throws Exception {
    ManageTest.create(admin, null, "DB Table", "books");
    admin.get("/servlet/manage?g=Value&t=books");
    String page = edit(admin, admin.get(admin.location), "p", "Add", "a", "value");
    page = edit(admin, page, "p", "okaa", "t", "author");
    Browser w = app.login("admin", "telbelor");
    w.get("/servlet/writer?db=books.sdb&c=books&h=menu");
    check(w.post("/servlet/writer", "p", "Insert", "books", "#", "name", "Dune", "value", "5", "author", "Herbert"), "Inserted");
    // The inner edit asks to rename name, and the outer edit confirms the new name title.
    page = edit(admin, edit(admin, page, "p", "Rename", "a", "name"), "p", "okra", "t", "title");
    // The key attribute books is renamed to writers, which also renames the table that the tabler
    // is asked for.
    edit(admin, edit(admin, page, "p", "Rename", "a", "books"), "p", "okra", "t", "writers");
    // Strips the whitespace around th and td tags so that whole rows can be matched.
    page = admin.get("/servlet/tabler?db=books.sdb&c=writers").replaceAll("\\s*<(/?)t([hd])>\\s*", "<$1t$2>");
    // The columns keep their order after both renames, and the stored row follows them.
    check(page, "<th>writers</th><td>title</td><td>value</td><td>author</td>",
        "<td>1</td><td>Dune</td><td>5</td><td>Herbert</td>");
  }

  @Test
  void tablerAndTableViews() throws Exception {
    ManageTest.create(admin, null, "DB Table", "stock");
    admin.post("/servlet/manage", "p", "File", "s", "stock");
    // The uploaded text gives the header first, then one row per line, with fields separated by ';
    // '.
    admin.upload("/servlet/manage", "if", "stock.txt", "stock; name\n1; 'Nail'\n2; 'Screw'\n".getBytes(), "p", "okit", "s", "stock");
    check(admin.get("/servlet/tabler?db=stock.sdb&c=stock"), "<th>\nstock\n</th>", "<td>\nNail\n</td>");
    // A second upload with the key tools adds that table to the same stock database.
    admin.upload("/servlet/manage", "if", "tools.txt", "tools; name\n'h'; 'Hammer'\n".getBytes(), "p", "okit", "s", "stock");
    // A new session lists both tables of stock.sdb.
    check(app.login("admin", "telbelor").get("/servlet/tabler?db=stock.sdb"),
        "<li><a href='/servlet/tabler?db=stock.sdb&#038;c=stock'>stock</a></li>", ">tools</a>");
    // The table page links stock.sdb as a database and shows 'information' without a link.
    check(admin.get("/servlet/table"), "<li><a href='/servlet/tabler?db=stock.sdb'>stock</a></li>", "<li>information</li>");
  }

  @Test
  void userAddedInUsersLogsIn() throws Exception {
    Browser b = app.login("admin", "telbelor");
    check(b.get("/servlet/adminu?h=menu"), "name='Role' value='admin'  checked='checked'", "name='Password'");
    check(b.post("/servlet/adminu", "p", "Insert", "User", "lee", "First Name", "Lee", "Last Name", "Lane",
        "Email", "lee@example.com", "Role", "write", "Password", "pw1"), "- Inserted: &#039;lee&#039;.");
    check(app.browser().post("/servlet/login", "us", "lee", "ps", "pw1"), "Data Site");
    // Here r holds the quoted key 'lee' of the record being replaced.
    check(b.post("/servlet/adminu", "p", "Update", "r", "'lee'", "User", "lee", "First Name", "Lee", "Last Name", "Lane",
        "Email", "lee@example.com", "Role", "edit", "Password", "pw2"), "- Updated: &#039;lee&#039;.");
    // After the role changes from write to edit, the login menu shows Web Site instead of Data
    // Site.
    check(app.browser().post("/servlet/login", "us", "lee", "ps", "pw2"), "Web Site");
    check(b.get("/servlet/adminb?h=menu"), "<b>Order:</b>");
  }
}
