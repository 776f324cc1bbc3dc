package net.telbelor;

import static net.telbelor.WebApp.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import net.telbelor.wdata.HTree;
import net.telbelor.wdata.SC;
import sav.outfit.Node;

/** Configuration reload, the request filter and the tree form printer. */
public class ConfigTest extends WebAppTest {

  @Test
  void scReloadsTheContextParameters() throws Exception {
    SC.mhost = "nowhere";
    check(app.browser().get("/servlet/sc"), "OK");
    assertEquals("localhost", SC.mhost);
  }

  @Test
  void cyrillicValuesAreStoredAndShownUnchanged() throws Exception {
    Browser admin = app.login("admin", "telbelor");
    check(ManageTest.create(admin, null, "Text", "Заметки"), ">Заметки</a>");
    check(app.file("WEB-INF/telbelor/sys/catalogue.sdb"), "%Theme:Заметки (%Type:Text, Value:'Zametki.txt'");
    Browser b = app.login("una", app.register("una"));
    b.get("/servlet/profile");
    b.post("/servlet/profile", "p", "Submit", "User", "una", "First Name", "Анна", "Last Name", "Ли",
        "Email", "una@example.com", "Password", "pw", "Same Password", "pw");
    check(b.get("/servlet/profile"), "value='Анна'", "value='Ли'");
  }

  @Test
  void treeFormPrinter() {
    Node root = new Node("catalogue");
    Node docs = new Node(new Node("docs"));
    root.add(docs);
    docs.add(new Node(new Node("readme.txt")));
    StringWriter out = new StringWriter();
    HTree tree = new HTree(new PrintWriter(out));
    tree.setParams(new String[][] {{"db", "docs.sdb"}});
    tree.printForm(root, "/servlet/editor", "/servlet/tabler?c=");
    check(out.toString(), "<form action='/servlet/editor' method='post'>", "<input type='hidden' name='db' value='docs.sdb'/>",
        "<li><input type='radio' name='c' value='docs' title='docs'/><a href='/servlet/tabler?c=docs'>docs</a></li>",
        "<input type='radio' name='c' value='docs:readme.txt' title='readme.txt'/><a href='/servlet/tabler?c=readme.txt'>",
        "value='Add'/>", "value='Rename'/>", "value='Delete'/>", "</form>");
  }
}
