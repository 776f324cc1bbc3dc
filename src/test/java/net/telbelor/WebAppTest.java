package net.telbelor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A test class on one webapp, started before its tests and stopped after them. */
abstract class WebAppTest {
  /**
   * Shared by all tests of a class, so data written by one test is seen by the next.
   */
  static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp();
  }

  @AfterAll
  static void stop() throws Exception {
    app.stop();
  }
}
