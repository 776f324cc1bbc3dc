/*
 * Checks the query servlet on four fronts: public browsing, per-user menus, opening each value
 * type and paging and searching a table. Before all tests the admin builds one catalogue. It holds
 * a list 'lib' that guest may read with one entry of each type, a list 'hidden' with no guest
 * grant, and a 23-row films table written straight into the served tree. The tests then read that
 * catalogue as guest, as newly registered users and as admin.
 */
package net.telbelor;

import static net.telbelor.WebApp.check;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Public browsing and table queries. */
public class QueryTest extends WebAppTest {
  /**
   * Static so that the static setup and every test share the same logged-in admin session.
   */
  static Browser admin;

  @BeforeAll
  static void fillCatalogue() throws Exception {
    admin = app.login("admin", "telbelor");
    // Both lists show up on the top query page, as against the entries below, which go inside
    // 'lib'.
    ManageTest.create(admin, null, "List", "lib");
    ManageTest.create(admin, null, "List", "hidden");
    for (String[] t : new String[][] {{"Reply", "note"}, {"Text", "text"}, {"URL", "site"}, {"HTML", "page"},
        {"Anyfile", "pic"}, {"Item", "thing"}, {"DB Table", "films"}})
      ManageTest.create(admin, "lib", t[0], t[1]);
    // These three posts give the reply, text and URL entries the contents that
    // adminOpensEachValueType expects to see.
    admin.post("/servlet/manage", "p", "okvrp", "s", "lib:note", "rp", "Open at nine.");
    admin.post("/servlet/manage", "p", "okvtx", "s", "lib:text", "tx", "Plain text");
    admin.post("/servlet/manage", "p", "okvur", "s", "lib:site", "ur", "http://example.com/");
    // Only 'lib' gets a Read grant for guest, so guest sees 'lib' and is refused 'hidden'.
    admin.post("/servlet/manage", "p", "okaca", "s", "lib", "un", "guest", "um", "Read", "in", "1");
    // The table header declares the key column films and the columns genre and director.
    StringBuilder films = new StringBuilder("$Content:films ();\n$Column:films:films ($Type:'CR-O');\n"
        + "$Column:films:genre ($Type:'C-QO');\n$Column:films:director ($Type:'C-Q-');\n");
    String[] names = {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliet", "Kilo",
        "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango", "Uniform", "Victor", "Whiskey"};
    // Every row whose index divides by 3 is drama (Alpha, Delta, Golf, Juliet and so on); the rest
    // are comedy. That gives 23 rows in total.
    for (int i = 0; i < names.length; i++)
      films.append("films:'" + names[i] + "' (genre:'" + (i % 3 == 0 ? "drama" : "comedy") + "', director:'Director "
          + names[i] + "');\n");
    // The data file goes straight into the served root, so the query servlet reads it as the table
    // of the 'films' entry.
    Files.write(app.root.toPath().resolve("lib/films.sdb"), films.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void guestBrowsesWhatGuestMayRead() throws Exception {
    Browser guest = app.browser();
    String page = check(guest.get("/servlet/query"), ">information</a>", ">lib</a>");
    assertFalse(page.contains("hidden"));
    check(guest.get("/servlet/query?t=Theme%3Alib"), ">note</a>", ">films</a>", "thing<br/>");
    check(guest.get("/servlet/query?t=Theme%3Ahidden"), "Non-authorized access to the 'hidden'.");
    String password = app.register("kim");
    Browser kim = app.login("kim", password);
    check(kim.get("/servlet/query"), ">kim</a>", ">lib</a>");
    app.register("lou");
    // kim asks for lou's menu with un=lou, and lou's entry must not appear.
    assertFalse(kim.get("/servlet/query?un=lou").contains(">lou</a>"));
    // un=guest shows kim the guest view, which lacks kim's own entry.
    page = check(kim.get("/servlet/query?un=guest&h=menu"), ">lib</a>");
    assertFalse(page.contains(">kim</a>"), page);
    check(kim.get("/servlet/query?h=menu"), ">kim</a>", ">lib</a>");
    // The guest browser logs in as kim, and from then on its menu is kim's.
    guest.post("/servlet/login", "us", "kim", "ps", password);
    check(guest.get("/servlet/query?h=menu"), ">kim</a>");
  }

  @Test
  void adminOpensEachValueType() throws Exception {
    check(admin.get("/servlet/query?h=menu"), ">hidden</a>", ">lib</a>", "Home</small>");
    check(admin.get("/servlet/query?t=Theme%3Alib%3Anote"), "Open at nine.");
    check(admin.get("/servlet/query?t=Theme%3Alib%3Atext"), "Plain text");
    admin.get("/servlet/query?t=Theme%3Alib%3Asite");
    // A URL entry answers with a redirect to the stored address.
    assertTrue(admin.location.equals("http://example.com/"), admin.location);
    admin.get("/servlet/query?t=Theme%3Alib%3Apage");
    // HTML and file entries redirect to the file under the list's folder.
    assertTrue(admin.location.endsWith("/lib/page.html"), admin.location);
    admin.get("/servlet/query?t=Theme%3Alib%3Apic");
    assertTrue(admin.location.endsWith("/lib/pic.png"), admin.location);
  }

  @Test
  void tableIsQueriedSearchedAndPaged() throws Exception {
    Browser b = app.login("admin", "telbelor");
    check(b.get("/servlet/query?t=Theme%3Alib%3Afilms"), "23 objects", "value='View'", "value='Query'", "value='Search'");
    // The first page runs from Alpha to Hotel, eight rows, and offers Next; India, the ninth row,
    // is left for the next page.
    String page = check(b.post("/servlet/query", "p", "rt", "db", "lib/films.sdb", "t", "films", "rt", "View"),
        "<li>Alpha; drama</li>", "<li>Hotel; comedy</li>", "<b>Next</b>");
    assertFalse(page.contains("<li>India"));
    // Cuts the href of the Next link out of the page and turns the escaped '&#038;' back into '&'
    // so that it can be fetched.
    String next = page.replaceAll("(?s).*<p><a href='([^']*)' accesskey='1' method='post'><b>Next.*", "$1").replace("&#038;", "&");
    page = check(b.get(next), "<li>India; comedy</li>", "<li>Juliet; drama</li>");
    assertFalse(page.contains("<li>Alpha"), page);

    check(b.post("/servlet/query", "p", "rt", "db", "lib/films.sdb", "t", "films", "rt", "Query"), ">genre</a>");
    // g=f lists the values of one field, and each of the 23 directors is distinct.
    check(b.get("/servlet/query?g=f&db=lib%2Ffilms.sdb&t=films&f=director"), "23 values.", "value='Select'");
    check(b.post("/servlet/query", "p", "rf", "db", "lib/films.sdb", "t", "films", "f", "director", "rf", "Select"),
        ">Director Kilo</option>");
    // The lowercase 'kilo' still finds 'Director Kilo'.
    check(b.post("/servlet/query", "p", "rf", "db", "lib/films.sdb", "t", "films", "f", "director", "rf", "Query", "pt", "kilo"),
        "<li>Kilo; comedy</li>");
    check(b.get("/servlet/query?g=f&db=lib%2Ffilms.sdb&t=films&f=genre"), "<option value=\"&#039;drama&#039;\">drama</option>");
    // Selecting the quoted value 'drama' returns rows 0, 3, 6 and 9 among the others, and no
    // comedy row such as Bravo.
    page = check(b.post("/servlet/query", "p", "fv", "db", "lib/films.sdb", "t", "films", "fd", "genre", "fv", "'drama'"),
        "<li>Alpha; drama</li>", "<li>Delta; drama</li>", "<li>Golf; drama</li>", "<li>Juliet; drama</li>");
    assertFalse(page.contains("<li>Bravo"), page);
    // The three letters 'lph' match inside 'Alpha'.
    page = check(b.post("/servlet/query", "p", "rt", "db", "lib/films.sdb", "t", "films", "rt", "Search", "pt", "lph"),
        "<li>Alpha; drama</li>");
    assertFalse(page.contains("<li>Bravo"), page);

    check(b.post("/servlet/query", "p", "rt", "db", "lib/films.sdb", "t", "films", "rt", "Search", "pt", ""),
        "Field is empty. Go back and type text.");
    // Two letters are refused as too short, while the three letters above were accepted.
    check(b.post("/servlet/query", "p", "rt", "db", "lib/films.sdb", "t", "films", "rt", "Search", "pt", "al"),
        "Name is very short. Enter more symbols.");
    check(b.post("/servlet/query", "p", "rt", "db", "lib/films.sdb", "t", "films", "rt", "Search", "pt", "zulu"),
        "The 'zulu' objects are not found.");
    // The fv parameter is left out, so no value is selected.
    check(b.post("/servlet/query", "p", "fv", "db", "lib/films.sdb", "t", "films", "fd", "genre"),
        "Values are not selected. Please go back and select.");
    ManageTest.create(admin, "lib", "DB Table", "emptylist");
    b.get("/servlet/manage?g=Value&t=lib%3Aemptylist");
    b.get(b.location);
    // The new table entry has no data file, so its database cannot be found.
    check(b.get("/servlet/query?t=Theme%3Alib%3Aemptylist"), "Database of 'emptylist' is undeterminable.");
    // A browser with no session posts a step number and is told its session has expired.
    check(app.browser().post("/servlet/query", "p", "rt", "s", "2", "t", "films", "rt", "View"), "Session is expired. Go back.");
  }
}
