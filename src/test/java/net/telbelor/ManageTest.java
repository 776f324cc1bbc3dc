package net.telbelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.telbelor.WebApp.check;

/** The catalogue management. */
public class ManageTest extends WebAppTest {
  static Browser admin;

  @BeforeAll
  static void login() throws Exception {
    admin = app.login("admin", "telbelor");
  }

  static String create(Browser b, String theme, String type, String name) throws Exception {
    return theme == null ? b.post("/servlet/manage", "p", "okea", "tp", type, "ex", "png", "s1", name)
        : b.post("/servlet/manage", "p", "okea", "t", theme, "tp", type, "ex", "png", "s1", name);
  }

  String catalogue() throws Exception {
    return app.file("WEB-INF/telbelor/sys/catalogue.sdb");
  }

  @Test
  void createAndValues() throws Exception {
    String page = admin.get("/servlet/manage?h=menu");
    assertTrue(page.contains("value='Create'") && page.contains(">information</a>"), page);
    check(create(admin, null, "List", "docs"), ">docs</a>");
    for (String[] t : new String[][] {{"Text", "notes"}, {"HTML", "page"}, {"Anyfile", "logo"}, {"DB Table", "base"},
        {"URL", "link"}, {"Reply", "answer"}, {"Item", "thing"}})
      create(admin, "docs", t[0], t[1]);
    String c = catalogue();
    assertTrue(c.contains("%Theme:docs (Creator:admin)"), c);
    assertTrue(c.contains("%Theme:docs:notes (%Type:Text, Value:'docs/notes.txt', Creator:admin)"), c);
    assertTrue(c.contains("%Theme:docs:page (%Type:HTML, Value:'docs/page.html'"), c);
    assertTrue(c.contains("%Theme:docs:logo (%Type:Anyfile, Value:'docs/logo.png'"), c);
    assertTrue(c.contains("%Theme:docs:base (%Type:DB Table, Value:'docs/base.sdb'"), c);
    assertTrue(c.contains("%Theme:docs:link (%Type:URL, Creator:admin)"), c);
    assertTrue(c.contains("%Theme:docs:thing (%Type:Item, Creator:admin)"), c);

    check(create(admin, null, "List", ""), "Empty field.");
    check(create(admin, null, "List", "docs"), "The 'docs' exists already.");
    check(create(admin, "docs:notes", "List", "sub"), "The 'docs:notes' is not a list.");
    check(create(admin, null, "List", "a!b"), "Unallowable '!' special symbol");

    page = admin.get("/servlet/manage?g=Value&t=docs");
    assertTrue(page.contains(">notes</a> (T)") && page.contains("thing (I)"), page);
    assertTrue(admin.get("/servlet/manage?g=Value&t=docs%3Aanswer").contains("name='rp'"));
    admin.post("/servlet/manage", "p", "okvrp", "s", "docs:answer", "rp", "Yes, we can.");
    check(catalogue(), "Value:'Yes, we can.'");
    assertTrue(admin.get("/servlet/manage?g=Value&t=docs%3Alink").contains("name='ur'"));
    admin.post("/servlet/manage", "p", "okvur", "s", "docs:link", "ur", "http://example.com/");
    check(catalogue(), "Value:'http://example.com/'");
    assertTrue(admin.get("/servlet/manage?g=Value&t=docs%3Anotes").contains("name='tx'"));
    admin.post("/servlet/manage", "p", "okvtx", "s", "docs:notes", "tx", "Some notes.");
    assertEquals("Some notes.", app.file("docs/notes.txt"));
    assertTrue(admin.get("/servlet/manage?g=Value&t=docs%3Apage").contains("name='ht2'"));
    admin.post("/servlet/manage", "p", "okvht", "s", "docs:page", "ht1", "<html><body>", "ht2", "Hi", "ht3", "</body></html>");
    assertTrue(app.file("docs/page.html").contains("Hi"));
    assertTrue(admin.get("/servlet/manage?g=Value&t=docs%3Alogo").contains("name='uf'"));
    admin.get("/servlet/manage?g=Value&t=docs%3Abase");
    assertTrue(admin.location.contains("/servlet/editor?") && admin.location.contains("db=docs%2Fbase.sdb"), admin.location);
  }

  @Test
  void copyMoveRenameDelete() throws Exception {
    create(admin, null, "List", "src");
    create(admin, null, "List", "dst");
    create(admin, "src", "Text", "a");
    admin.post("/servlet/manage", "p", "okvtx", "s", "src:a", "tx", "A text");
    create(admin, "src", "List", "sub");
    create(admin, "src:sub", "Text", "b");
    admin.post("/servlet/manage", "p", "okvtx", "s", "src:sub:b", "tx", "B text");

    check(admin.post("/servlet/manage", "p", "Copy", "s", "src:a"), "value='Copy'", "value='Move'");
    admin.post("/servlet/manage", "p", "okec", "s", "src:a", "s1", "dst:a", "e", "Copy");
    check(catalogue(), "%Theme:dst:a (%Type:Text, Value:'dst/a.txt'");
    assertEquals("A text", app.file("dst/a.txt"));
    assertEquals("A text", app.file("src/a.txt"));

    admin.post("/servlet/manage", "p", "okec", "s", "src", "s1", "copy", "e", "Copy");
    check(catalogue(), "%Theme:copy:sub:b (%Type:Text, Value:'copy/sub/b.txt'");
    assertEquals("B text", app.file("copy/sub/b.txt"));

    admin.post("/servlet/manage", "p", "okec", "s", "src:sub", "s1", "dst:sub", "e", "Move");
    String c = catalogue();
    assertTrue(c.contains("%Theme:dst:sub:b (%Type:Text, Value:'dst/sub/b.txt'") && !c.contains("%Theme:src:sub"), c);
    assertEquals("B text", app.file("dst/sub/b.txt"));
    assertFalse(new File(app.root, "src/sub/b.txt").exists());

    check(admin.post("/servlet/manage", "p", "Name", "s", "dst:a"), "name='s1' value='a'");
    admin.post("/servlet/manage", "p", "okec", "s", "dst:a", "cx", "dst", "s1", "renamed", "e", "Rename");
    c = catalogue();
    assertTrue(c.contains("%Theme:dst:renamed (%Type:Text, Value:'dst/renamed.txt'") && !c.contains("%Theme:dst:a "), c);
    assertEquals("A text", app.file("dst/renamed.txt"));

    check(admin.post("/servlet/manage", "p", "Del", "s", "copy"), "List will be deleted with correspondent themes 'a, sub'");
    admin.post("/servlet/manage", "p", "oked", "s", "copy");
    assertFalse(catalogue().contains("%Theme:copy"));
    assertFalse(new File(app.root, "copy/sub/b.txt").exists());
  }

  @Test
  void typeChangeWithItsWarning() throws Exception {
    create(admin, null, "Text", "memo");
    admin.post("/servlet/manage", "p", "okvtx", "s", "memo", "tx", "Memo");
    check(admin.post("/servlet/manage", "p", "Type", "s", "memo"), "value='oktp'", "value='Text' title='Text' checked='checked'");
    check(admin.post("/servlet/manage", "p", "oktp", "s", "memo", "tp", "HTML"),
        "The correspondent file 'memo.txt' will have '.html' extension.", "value='oktp1'");
    admin.post("/servlet/manage", "p", "oktp1", "s", "memo", "tp", "HTML");
    check(catalogue(), "%Theme:memo (Creator:admin, %Type:HTML, Value:'memo.html')");
    assertEquals("Memo", app.file("memo.html"));
    check(admin.post("/servlet/manage", "p", "oktp", "s", "memo", "tp", "Reply"), "The correspondent file 'memo.html' will be deleted.");
    admin.post("/servlet/manage", "p", "oktp1", "s", "memo", "tp", "Reply");
    check(catalogue(), "%Theme:memo (Creator:admin, %Type:Reply)");
    assertFalse(new File(app.root, "memo.html").exists());
  }

  @Test
  void filesSeeDownloadUploadExportImport() throws Exception {
    create(admin, null, "Text", "readme");
    admin.post("/servlet/manage", "p", "okvtx", "s", "readme", "tx", "Read me");
    check(admin.post("/servlet/manage", "p", "See", "f", "readme.txt", "tp", "Text"), "Read me");
    admin.post("/servlet/manage", "p", "Download", "s", "readme", "df", "readme.txt");
    assertTrue(admin.location.endsWith("/~store/readme.zip"), admin.location);
    check(new String(admin.get(admin.location).getBytes("ISO-8859-1"), "ISO-8859-1"), "readme.txt");

    create(admin, null, "Anyfile", "logo");
    check(admin.post("/servlet/manage", "p", "File", "s", "logo"), "logo.png (0b)", "name='uf'");
    check(admin.upload("/servlet/manage", "uf", "logo.png", "PNG".getBytes(), "p", "okuf", "s", "logo"),
        "The 'logo.png' is uploaded as 'logo.png'.");
    assertEquals("PNG", app.file("logo.png"));
    java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
      z.putNextEntry(new java.util.zip.ZipEntry("new.png"));
      z.write("PNG2".getBytes());
    }
    admin.post("/servlet/manage", "p", "File", "s", "logo");
    check(admin.upload("/servlet/manage", "uf", "pics.zip", zip.toByteArray(), "p", "okuf", "s", "logo"),
        "The 'new.png' is uploaded as 'logo.png'.");
    assertEquals("PNG2", app.file("logo.png"));

    create(admin, null, "DB Table", "people");
    admin.post("/servlet/manage", "p", "File", "s", "people");
    check(admin.upload("/servlet/manage", "if", "people.txt", "people; name\n'ann'; 'Ann Lee'\n'bob'; 'Bob'\n".getBytes(),
        "p", "okit", "s", "people"), "The 'people.txt' is imported in 'people.sdb'.");
    check(app.file("people.sdb"), "people:'ann' (name:'Ann Lee');");
    check(admin.post("/servlet/manage", "p", "File", "s", "people"), "value='Export'");
    admin.post("/servlet/manage", "p", "Export", "s", "people", "ef", "people.sdb");
    assertTrue(admin.location.endsWith("/~store/people.zip"), admin.location);
    check(app.file("~store/people.tab"), "people; name\n'ann'; 'Ann Lee'\n'bob'; 'Bob'\n");
  }

  @Test
  void uploadStoresWhatIsSent() throws Exception {
    create(admin, null, "Text", "long");
    admin.post("/servlet/manage", "p", "File", "s", "long");
    check(admin.upload("/servlet/manage", "uf", "", new byte[0], "p", "okuf", "s", "long"), "Unknown uploaded file.");
    String line = new String(new char[8191]).replace('\0', 'A');
    admin.upload("/servlet/manage", "uf", "long.txt", line.getBytes(), "p", "okuf", "s", "long");
    assertEquals(line, app.file("long.txt"));
  }

  @Test
  void apostropheInAValueKeepsTheCatalogue() throws Exception {
    create(admin, null, "List", "faq");
    create(admin, "faq", "Reply", "worry");
    create(admin, "faq", "Item", "after");
    admin.post("/servlet/manage", "p", "okvrp", "s", "faq:worry", "rp", "Don't worry");
    create(admin, null, "List", "later");
    check(catalogue(), "%Theme:faq:worry (%Type:Reply, Creator:admin, Value:'Don't worry')", "%Theme:faq:after (",
        "%Theme:later (");
    check(admin.get("/servlet/manage?g=Value&t=faq%3Aworry"), "Don&#039;t worry");
  }

  @Test
  void userAccess() throws Exception {
    create(admin, null, "List", "club");
    create(admin, "club", "Text", "rules");
    create(admin, null, "List", "private");
    String password = app.register("ivy");
    check(admin.post("/servlet/manage", "p", "User", "s", "club"), "- No user -", "value='Append'");
    check(admin.post("/servlet/manage", "p", "Append", "s", "club"), "name='un' value='guest'", "name='un' value='member'");
    check(admin.post("/servlet/manage", "p", "Append1", "s", "club", "un", "guest"), "value='okaca'", "name='in'");
    check(admin.post("/servlet/manage", "p", "okaca", "s", "club", "un", "guest", "um", "Read", "in", "1"),
        "The 'guest (Read)' user is appended.", "<i>guest</i> (Read)", "<i>member</i> (Read)");
    check(catalogue(), "%Theme:club:rules (%Type:Text, Value:'club/rules.txt', Creator:admin, Access:'guest':10, Access:'member':10)");
    check(admin.post("/servlet/manage", "p", "Append1", "s", "club", "un", "un", "unt", "ivy"), "ivy", "value='Edit'");
    check(admin.post("/servlet/manage", "p", "Append1", "s", "club", "un", "un", "unt", "nobody"), "The user 'nobody' is not registered.");
    check(admin.post("/servlet/manage", "p", "okaca", "s", "club", "un", "ivy", "um", "Edit", "in", "1"), "ivy (Edit)");
    check(admin.post("/servlet/manage", "p", "Correct", "s", "club", "ua", "member:10"), "value='okacc'", "value='Edit'");
    check(admin.post("/servlet/manage", "p", "okacc", "s", "club", "un", "member", "um", "Write", "in", "1"),
        "The 'member (Write)' user is corrected.", "<i>member</i> (Write)");
    check(admin.post("/servlet/manage", "p", "Remove", "s", "club", "ua", "guest:10"), "value='okacr'");
    String page = admin.post("/servlet/manage", "p", "okacr", "s", "club", "un", "guest", "in", "1");
    check(page, "The 'guest' user is removed.");
    assertFalse(page.contains("<i>guest</i>"));
    String c = catalogue();
    assertTrue(c.contains("%Theme:club:rules (%Type:Text, Value:'club/rules.txt', Creator:admin, Access:'member':20, Access:'ivy':30)")
        || c.contains("%Theme:club:rules (%Type:Text, Value:'club/rules.txt', Creator:admin, Access:'ivy':30, Access:'member':20)"), c);

    Browser ivy = app.login("ivy", password);
    page = ivy.get("/servlet/manage?h=menu");
    check(page, "value='club'", "value='site:ivy'");
    assertFalse(page.contains("private"));
    check(ivy.get("/servlet/manage?g=Value&t=private"), "Non-authorized access.");
    create(ivy, "club", "Text", "mine");
    check(catalogue(), "%Theme:club:mine (%Type:Text, Value:'club/mine.txt', Creator:ivy, Access:'member':10, Access:'ivy':30)");
  }

  @Test
  void treesAndRenew() throws Exception {
    check(admin.get("/servlet/manage?m=catalogue_tree&h=menu"), "value='%Theme'", "value='information:Telbelor Developer Help'");
    check(admin.get("/servlet/manage?m=files_tree&h=menu"), "<font color='red'>code.gif</font>", "Renew Catalogue");
    check(admin.post("/servlet/manage", "p", "oknewc"), "Catalogue is changed.");
    check(catalogue(), "%Theme:site:sample:images:code.gif (%Type:Anyfile, Value:'site/sample/images/code.gif', Creator:admin)");
    assertFalse(admin.get("/servlet/manage?m=files_tree&h=menu").contains("code.gif</font>"));
  }
}
