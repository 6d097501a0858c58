/*
 * Tests a log4j-based logger wrapper and its factory by picking an output mode (console simple or
 * detailed, file simple or detailed, HTML), logging, and checking the exact text produced. Output
 * is read in one of three ways: System.out and System.err are sent into a buffer, a log file is
 * read from a JUnit temporary folder, or FreshJvm runs in a child JVM when the result depends on
 * nothing having been configured in the process yet. Log4j is reset before each test so appenders
 * from earlier tests don't add lines to later ones.
 */
package de.pritevik.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoreLoggerTest {

  /**
   * Matches the leading timestamp of detailed lines, e.g. "14:03:07,215".
   */
  private static final String TIME = "\\d{2}:\\d{2}:\\d{2},\\d{3}";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void resetLog4j() {
    // Drops appenders left by earlier tests; the appender-count checks further down rely on
    // starting with none.
    LogManager.resetConfiguration();
    // The level applies only to loggers built after it, so DEBUG here lets every level through
    // unless a test changes it.
    MoreLoggerFactory.setLevel(Level.DEBUG);
  }

  /** Run in a fresh JVM, where nothing is configured yet: sets the mode given, if any, and logs. */
  public static class FreshJvm {
    public static void main(String[] args) {
      // With no argument the mode stays unset, which the default-mode test needs.
      if (args.length > 0) {
        MoreLoggerFactory.setOutputMode(Integer.parseInt(args[0]));
      }
      new MoreLogger(FreshJvm.class).info("hello");
      // Closes the appenders before exit so the parent reads a complete file.
      MoreLoggerFactory.shutdown();
    }
  }

  /** Runs a main class in a new JVM with dir as its working folder, and returns its System.out. */
  private static String runJava(File dir, String mainClass, String... args) throws Exception {
    // Reuses this JVM's java binary and classpath, so the child sees the same classes.
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    File out = new File(dir, "stdout");
    // Using dir as the working folder puts relative log names such as MoreLogger.txt in the
    // temporary folder. Stderr is inherited, so child errors show in the test output.
    Process process = new ProcessBuilder(command).directory(dir).redirectOutput(out)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // A non-zero exit, e.g. from an uncaught exception, fails the test.
    assertEquals(0, process.waitFor());
    return read(out);
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /** Runs the action with System.out and System.err going to one buffer, and returns what it got. */
  private static String capture(Runnable action) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    PrintStream captured = new PrintStream(buffer, true);
    System.setOut(captured);
    // Both streams share one buffer, so a stack trace printed on stderr also shows up in the
    // returned text.
    System.setErr(captured);
    try {
      action.run();
    }
    finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buffer.toString();
  }

  private File logToFileSimple(String name) throws IOException {
    File file = new File(tmp.getRoot(), name);
    MoreLoggerFactory.setLogname(file.getPath());
    MoreLoggerFactory.setOutputMode(MoreLoggerFactory.OUTPUT_MODE_FILE_SIMPLE);
    return file;
  }

  /** Whether this JVM holds a descriptor open on the file (Linux). */
  private static boolean isOpen(File file) throws IOException {
    // Entries in /proc/self/fd link to real paths, so symlinks are resolved before comparing. This
    // throws if the file doesn't exist.
    Path real = file.toPath().toRealPath();
    // Try-with-resources closes the directory listing, which holds a descriptor of its own.
    try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
      return descriptors.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(real);
        }
        catch (IOException e) {
          // A descriptor can close between listing and reading; it counts as no match.
          return false;
        }
      });
    }
  }

  @Test
  public void demoWritesFileDetailedLogWithLevelsAndStackTraces() throws Exception {
    // Runs the factory's own main as a demo; its relative log file lands in the temporary folder.
    runJava(tmp.getRoot(), MoreLoggerFactory.class.getName());
    String log = read(new File(tmp.getRoot(), "MoreLogger.txt"));
    assertFalse(log.contains("HAllo 1"));
    assertTrue(log.contains("Level: DEBUG\nClass: Test.org.joca2 ( MoreLogger.java )\n"));
    assertTrue(log.contains("Message:  - HAllo 2\n"));
    assertTrue(log.contains("Message:  - java.lang.NumberFormatException: For input string: \"por\"\n\tat "));
    assertTrue(log.contains("Level: ERROR\nClass: Test.org.joca ( MoreLogger.java )\n"));
    assertTrue(log.contains("Message:  - ddd\njava.lang.NumberFormatException: For input string: \"por\"\n\tat "));
  }

  @Test
  public void firstLoggerWithNoModeSetLogsConsoleSimple() throws Exception {
    // The simple layout has no time or name, just "LEVEL - message".
    assertEquals("INFO - hello\n", runJava(tmp.getRoot(), FreshJvm.class.getName()));
  }

  @Test
  public void consoleDetailedPrintsTimeThreadLevelNameAndMessage() {
    String out = capture(() -> {
      MoreLoggerFactory.setOutputMode(MoreLoggerFactory.OUTPUT_MODE_CONSOLE_DETAILED);
      new MoreLogger("console.detailed").error("hello");
    });
    // Passing out as the message shows the captured text on failure. The name is followed by two
    // spaces before the dash.
    assertTrue(out, out.matches(TIME + " \\[main\\] ERROR console\\.detailed  - hello\n"));
  }

  @Test
  public void fileSimpleKeepsSetNameAndOverwritesTheFile() throws Exception {
    File file = tmp.newFile("simple.log");
    // Pre-existing text: the whole-string match fails if "old line" survives.
    Files.write(file.toPath(), "old line\n".getBytes("UTF-8"));
    logToFileSimple("simple.log");
    assertEquals(file.getPath(), MoreLoggerFactory.getLogname());
    new MoreLogger("file.simple").warn("new line");
    String log = read(file);
    // Level names are padded to five characters, so "WARN" becomes "WARN ".
    assertTrue(log, log.matches(TIME + " \\[main\\] WARN  file\\.simple  - new line\n"));
  }

  @Test
  public void htmlAppendsHtmlToNamesWithoutHtm() throws Exception {
    // A name without "htm" gets ".html" appended, so "log" becomes "log.html".
    MoreLoggerFactory.setLogname(new File(tmp.getRoot(), "log").getPath());
    MoreLoggerFactory.setOutputMode(MoreLoggerFactory.OUTPUT_MODE_HTML);
    assertEquals(new File(tmp.getRoot(), "log.html").getPath(), MoreLoggerFactory.getLogname());

    // Reset again so the second setOutputMode starts from no appenders.
    LogManager.resetConfiguration();
    String kept = new File(tmp.getRoot(), "a.htm").getPath();
    MoreLoggerFactory.setLogname(kept);
    MoreLoggerFactory.setOutputMode(MoreLoggerFactory.OUTPUT_MODE_HTML);
    assertEquals(kept, MoreLoggerFactory.getLogname());

    // With mode 4 and no name set, the child writes MoreLogger.html, with the INFO message
    // coloured #007FFF.
    runJava(tmp.getRoot(), FreshJvm.class.getName(), "4");
    assertTrue(read(new File(tmp.getRoot(), "MoreLogger.html")).contains("<font color=\"#007FFF\">hello</font>"));
  }

  @Test
  public void htmlColoursEachRowByLevelAndShutdownClosesTheFile() throws Exception {
    File html = new File(tmp.getRoot(), "colours.html");
    MoreLoggerFactory.setLogname(html.getPath());
    MoreLoggerFactory.setOutputMode(MoreLoggerFactory.OUTPUT_MODE_HTML);
    // Writes one sample line per level into the HTML file.
    MoreLoggerFactory.testz(new MoreLogger("html"));
    // The file stays open until shutdown; the check reads /proc, so it works only on Linux.
    assertTrue(isOpen(html));
    MoreLoggerFactory.shutdown();
    assertFalse(isOpen(html));
    String log = read(html);
    String[][] colours = {{"DEBUG", "#007F00"}, {"INFO ", "#007FFF"}, {"WARN ", "#800080"}, {"ERROR", "#ff0000"},
        {"FATAL", "#ff0000"}};
    for (String[] colour : colours) {
      assertTrue(colour[0], log.contains("<font color=\"" + colour[1] + "\"><strong>" + colour[0] + "</strong>"));
    }
  }

  @Test
  public void logsEachLevelWithMessageThrowableAloneAndBoth() throws Exception {
    File file = logToFileSimple("levels.log");
    // Every call below uses the same exception, so each level shows the same "boom" trace.
    Exception ex = new IllegalStateException("boom");
    MoreLogger logger = new MoreLogger(MoreLoggerTest.class);
    logger.debug("m");
    logger.debug(ex);
    logger.debug("t", ex);
    logger.info("m");
    logger.info(ex);
    logger.info("t", ex);
    logger.warn("m");
    logger.warn(ex);
    logger.warn("t", ex);
    logger.error("m");
    logger.error(ex);
    logger.error("t", ex);
    logger.fatal("m");
    logger.fatal(ex);
    logger.fatal("t", ex);
    new MoreLogger("by.name").info("named");
    // A null name logs through the root logger, shown as "root".
    new MoreLogger((String) null).info("to root");
    String log = read(file);
    for (String level : new String[] {"DEBUG", "INFO ", "WARN ", "ERROR", "FATAL"}) {
      // Level padded to five characters, then the logger name, two spaces and a dash.
      String prefix = "] " + level + " de.pritevik.logger.MoreLoggerTest  - ";
      assertTrue(level, log.contains(prefix + "m\n"));
      // A throwable alone prints its toString as the message, followed by the stack trace.
      assertTrue(level, log.contains(prefix + "java.lang.IllegalStateException: boom\n\tat de.pritevik.logger.MoreLoggerTest."));
      assertTrue(level, log.contains(prefix + "t\njava.lang.IllegalStateException: boom\n\tat "));
    }
    assertTrue(log.contains("] INFO  by.name  - named\n"));
    assertTrue(log.contains("] INFO  root  - to root\n"));
  }

  @Test
  public void setLevelAppliesOnlyToLoggersBuiltAfterIt() throws Exception {
    File file = logToFileSimple("level.log");
    // Built under DEBUG, so it keeps logging INFO after the level is raised to WARN.
    MoreLogger before = new MoreLogger("level.before");
    MoreLoggerFactory.setLevel(Level.WARN);
    MoreLogger after = new MoreLogger("level.after");
    before.info("kept");
    after.info("dropped");
    after.warn("warned");
    String log = read(file);
    assertTrue(log.contains("kept"));
    assertFalse(log.contains("dropped"));
    assertTrue(log.contains("warned"));
  }

  @Test
  public void testzLogsOneSampleLineAtEachLevel() {
    String out = capture(() -> {
      MoreLoggerFactory.setOutputMode(MoreLoggerFactory.OUTPUT_MODE_CONSOLE_SIMPLE);
      MoreLoggerFactory.testz(new MoreLogger("sample"));
    });
    // Exact text: one line per level from DEBUG to FATAL, in the simple layout.
    assertEquals("DEBUG - Here is some DEBUG\nINFO - Here is some INFO\nWARN - Here is some WARN\n"
        + "ERROR - Here is some ERROR. This line could be bigger....\nFATAL - Here is some FATAL\n", out);
  }

  @Test
  public void unknownModeConfiguresNothingButCountsAsInitialized() {
    // 7 matches no mode, yet getOutputMode reports it and the root logger gets no appender.
    MoreLoggerFactory.setOutputMode(7);
    new MoreLogger("unknown").info("dropped");
    assertEquals(7, MoreLoggerFactory.getOutputMode());
    assertFalse(Logger.getRootLogger().getAllAppenders().hasMoreElements());
  }

  @Test
  public void unopenableLogFilePrintsStackTraceAddsNoAppenderAndLoggingGoesOn() throws Exception {
    // A plain file used as a folder, so opening plain/x.log throws FileNotFoundException.
    File notADirectory = tmp.newFile("plain");
    MoreLoggerFactory.setLogname(new File(notADirectory, "x.log").getPath());
    String out = capture(() -> {
      MoreLoggerFactory.setOutputMode(MoreLoggerFactory.OUTPUT_MODE_FILE_DETAILED);
      new MoreLogger("unopenable").error("goes on");
    });
    assertTrue(out, out.contains("java.io.FileNotFoundException"));
    // The failed open leaves the root logger with no appender.
    assertFalse(Logger.getRootLogger().getAllAppenders().hasMoreElements());

    // HTML mode in a fresh JVM, where MoreLogger.html is a folder: logging goes on and it exits 0.
    File dir = tmp.newFolder("html");
    // A folder at the HTML log path makes opening fail; runJava still requires exit code 0.
    new File(dir, "MoreLogger.html").mkdir();
    runJava(dir, FreshJvm.class.getName(), "4");
  }
}
