/*
 * Exercises the record and recall servlets on an app started with a 'dbf-club' context parameter,
 * posting forms as if from a page of the sample site. Record stores one object per post into the
 * .sdb file named by $Table, or into the club database when $Database is 'club'. Recall finds one
 * object by the posted fields and redirects to $Forward, carrying the $Param fields in the query
 * string. Both tests share one admin browser whose referer is a page of the served site.
 */
package net.telbelor;

import static net.telbelor.WebApp.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Recording and recalling form data of a user's site. */
public class RecordTest extends WebAppTest {
  static Browser b;

  @BeforeAll
  static void start() throws Exception {
    // The parameter value names club.sdb, which a later post reaches with $Database 'club'.
    app = new WebApp("dbf-club", "WEB-INF/telbelor/data/club.sdb");
    b = app.login("admin", "telbelor");
    // Refusals show that referers on other hosts, including one that merely begins with
    // 'localhost', are rejected.
    b.referer = app.url + "/site/sample/index.html";
  }

  @Test
  void recordThenRecall() throws Exception {
    // A field named like the table supplies the key, here 'bob'.
    check(b.post("/servlet/record", "$Table", "Person", "Person", "bob", "name", "Bob", "email", "bob@example.com"),
        "Data recorded. Thanks!");
    check(app.file("WEB-INF/telbelor/data/Person.sdb"), "Person:'bob' (name:'Bob', email:'bob@example.com');");
    // With $PKey naming email and no Person field, the object is stored under the numeric key 1.
    // The Cyrillic note checks that UTF-8 survives the round trip, and $Param sends name=Ann to
    // the forward page.
    b.post("/servlet/record", "$Table", "Person", "$PKey", "email", "name", "Ann", "email", "ann@example.com",
        "note", "Привет из Минска", "$Forward", "thanks.html", "$Param", "name");
    assertEquals(app.url + "/thanks.html?name=Ann", b.location);
    check(app.file("WEB-INF/telbelor/data/Person.sdb"), "Person:1 (", "name:'Ann'");
    // A numeric key is written without quotes, as 7.
    b.post("/servlet/record", "$Table", "Member", "$Database", "club", "Member", "7", "name", "Sam");
    check(app.file("WEB-INF/telbelor/data/club.sdb"), "Member:7 (name:'Sam');");

    // The lookup is by key, and the email is URL-encoded in the redirect, so '@' becomes %40.
    b.post("/servlet/recall", "$Table", "Person", "Person", "bob", "$Forward", "/found.html", "$Param", "email");
    assertEquals(app.url + "/found.html?email=bob%40example.com", b.location);
    // The lookup here is by a non-key field, and the note comes back URL-encoded as UTF-8.
    b.post("/servlet/recall", "$Table", "Person", "name", "Ann", "$Forward", "/found.html", "$Param", "note");
    assertEquals(app.url + "/found.html?note=" + java.net.URLEncoder.encode("Привет из Минска", "UTF-8"), b.location);
  }

  @Test
  void refusals() throws Exception {
    b.post("/servlet/record", "$Table", "Pet", "Pet", "rex", "kind", "dog");
    // Posting the same key again is refused, even though the data differ.
    check(b.post("/servlet/record", "$Table", "Pet", "Pet", "rex", "kind", "cat"), "Data are existent already.");
    check(b.post("/servlet/record", "name", "x"), "Missing $Table");
    check(b.post("/servlet/record", "$Table", "$Pet", "name", "x"), "$Table starts with special $ symbol");
    // $PKey is refused when the key field is already posted.
    check(b.post("/servlet/record", "$Table", "Pet", "Pet", "tom", "$PKey", "kind", "kind", "cat"), "the $PKey is not necessary");
    // $PKey must name a field that the form also posts.
    check(b.post("/servlet/record", "$Table", "Pet", "$PKey", "chip", "kind", "cat"), "HTML form must contain 'chip' field");
    // No Pet object has the key 'nobody'.
    check(b.post("/servlet/recall", "$Table", "Pet", "Pet", "nobody", "$Forward", "/found.html"), "Data are not recognized.");
    // A recall needs $Forward even when the object exists.
    check(b.post("/servlet/recall", "$Table", "Pet", "Pet", "rex"), "Missing $Forward");
    Browser other = app.login("admin", "telbelor");
    other.referer = "http://elsewhere.example/form.html";
    check(other.post("/servlet/record", "$Table", "Pet", "Pet", "max"), "Sorry, it looks like security violation.");
    check(other.post("/servlet/recall", "$Table", "Pet", "Pet", "rex", "$Forward", "/f.html"), "security violation");
    other.referer = "http://localhost.example/form.html";
    check(other.post("/servlet/record", "$Table", "Pet", "Pet", "max"), "security violation");
  }
}
