/*
 * Holds process-wide static log4j settings that every MoreLogger reads: an output mode, a log file
 * name and a level. setOutputMode defaults the file name if none was set and then attaches one
 * appender for console, plain file, detailed file or HTML output. verifyInitialization falls back
 * to simple console output when no mode was chosen before the first MoreLogger is built. In HTML
 * mode five colored row patterns are prepared, and changeHTMLLayout swaps them onto the one shared
 * appender before each event.
 */
package de.pritevik.logger;

import java.io.FileOutputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

public class MoreLoggerFactory {

  /**
   * Values for setOutputMode; any other number matches no case, so it is stored and marked
   * initialized but no appender is attached.
   */
  public static final int OUTPUT_MODE_CONSOLE_SIMPLE = 0;
  public static final int OUTPUT_MODE_CONSOLE_DETAILED = 1;
  public static final int OUTPUT_MODE_FILE_SIMPLE = 2;
  public static final int OUTPUT_MODE_FILE_DETAILED = 3;
  public static final int OUTPUT_MODE_HTML = 4;

  /**
   * Built only when HTML mode is configured and null otherwise, which is why changeHTMLLayout
   * returns early outside that mode.
   */
  private static PatternLayout PatternDEBUG;
  private static PatternLayout PatternINFO;
  private static PatternLayout PatternWARN;
  private static PatternLayout PatternERROR;
  private static PatternLayout PatternFATAL;

  /**
   * Target file for the file and HTML modes; HTML mode may lengthen it with ".html".
   */
  private static String m_Logname;
  private static WriterAppender HTMLAppender;
  /**
   * Opened only in HTML mode and closed by shutdown.
   */
  private static FileOutputStream outputStream;

  /**
   * Guards the lazy fallback in verifyInitialization.
   */
  private static boolean m_bInitialized = false;
  private static int m_iOutputMode = OUTPUT_MODE_CONSOLE_SIMPLE;
  private static Level m_Level = Level.DEBUG;



  public static void setLogname(String filename) {
    m_Logname = filename;
  }

  public static String getLogname() {
    return m_Logname;
  }

  public static void shutdown() {
    // Alle die exklusiv für Log4J benötigten Streams müssen verabschiedet werden.
    try {
      if (outputStream != null) {
        outputStream.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    LogManager.shutdown();
  }



  public static int getOutputMode() {
    return m_iOutputMode;
  }

  public static void setOutputMode(final int outputMode) {
    m_iOutputMode = outputMode;
    // Defaults apply only while no name is set, so setLogname must come before setOutputMode to
    // choose another file.
    if (m_Logname == null) {
      switch (outputMode) {
        case OUTPUT_MODE_FILE_DETAILED:
        case OUTPUT_MODE_FILE_SIMPLE:
          m_Logname = "MoreLogger.txt";
          break;
        case OUTPUT_MODE_HTML:
          m_Logname = "MoreLogger.html";
          break;
      }
    }

    configureOutputMode();
    // Set even when the chosen case threw and only printed the error, so verifyInitialization will
    // not try again.
    m_bInitialized = true;
  }


  private static void configureOutputMode() {
    String detailedFilePattern = "--------------------------------------------------------------------------------------%nTime: %d{HH:mm:ss,SSS}%nThread: [%t]%nLevel: %-5p%nClass: %c ( %F )%nMethod: %M ( Line: %L )%nMessage: %x - %m%n";
    String simplePattern = "%d{HH:mm:ss,SSS} [%t] %-5p %c %x - %m%n";

    switch (m_iOutputMode) {

      case OUTPUT_MODE_CONSOLE_SIMPLE:
        // der SimpleLayout gibt die Loglevel und den Log(MSG)-String aus
        SimpleLayout consoleSimpleLayout = new SimpleLayout();
        ConsoleAppender consoleappender = new ConsoleAppender(consoleSimpleLayout);
        // BasicConfigurator adds the appender to the root logger, and named loggers such as
        // MoreLogger's delegate reach it through inheritance; a later setOutputMode call adds a
        // further appender instead of replacing this one.
        BasicConfigurator.configure(consoleappender);
        break;

      case OUTPUT_MODE_CONSOLE_DETAILED:
        // der PatternLayout kann ein Pattern haben (mittels "print" formatierte Variablen)
        PatternLayout consoleLayout = new PatternLayout(simplePattern);
        consoleappender = new ConsoleAppender(consoleLayout);
        BasicConfigurator.configure(consoleappender);
        break;

      case OUTPUT_MODE_FILE_SIMPLE:
        try {
          PatternLayout fileLayout = new PatternLayout(simplePattern);
          // The false flag truncates an existing file rather than appending to it.
          FileAppender fileAppender = new FileAppender(fileLayout, m_Logname, false);
          BasicConfigurator.configure(fileAppender);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;

      case OUTPUT_MODE_FILE_DETAILED:
        try {
          PatternLayout fileLayout = new PatternLayout(detailedFilePattern);
          FileAppender fileAppender = new FileAppender(fileLayout, m_Logname, false);
          BasicConfigurator.configure(fileAppender);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;

      case OUTPUT_MODE_HTML:
        configureHTMLPatterns();
        // Both a missing ".htm" (index -1) and one at position 0 lead to appending: "log" becomes
        // "log.html", "report.txt" becomes "report.txt.html", and "a.htm" stays as it is.
        if (m_Logname.indexOf(".htm") < 1) {
          m_Logname = new StringBuffer(m_Logname).append(".html").toString();
        }
        try {
          outputStream = new FileOutputStream(m_Logname);
          HTMLLayout htmlLayout = new HTMLLayout();
          HTMLAppender = new WriterAppender(htmlLayout, outputStream);
          BasicConfigurator.configure(HTMLAppender);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        break;
    }
  }


  /**
   * Called from each MoreLogger constructor, so a mode set after the first logger exists adds to
   * the console output instead of replacing it.
   */
  static void verifyInitialization() {
    if (!m_bInitialized) {
      setOutputMode(OUTPUT_MODE_CONSOLE_SIMPLE);
    }
  }


  private static void configureHTMLPatterns() {
    PatternDEBUG = new PatternLayout(createPattern("#007F00"));
    PatternINFO = new PatternLayout(createPattern("#007FFF"));
    PatternWARN = new PatternLayout(createPattern("#800080"));
    PatternERROR = new PatternLayout(createPattern("#ff0000"));
    PatternFATAL = new PatternLayout(createPattern("#ff0000"));
  }


  /**
   * Produces one table row with cells for time, thread, bold level, logger name and message, each
   * wrapped in a font tag with the given color. Once a MoreLogger logs, these rows replace the
   * HTMLLayout output.
   */
  private static String createPattern(String color) {
    return new StringBuffer("<tr>")
        .append("<td>").append("<font color=\"").append(color).append("\">").append("%d{HH:mm:ss,SSS}").append("</font>").append("</td>")
        .append("<td>").append("<font color=\"").append(color).append("\">").append("%t").append("</font>").append("</td>")
        .append("<td>").append("<font color=\"").append(color).append("\">").append("<strong>").append("%-5p").append("</strong>").append("</font>").append("</td>")
        .append("<td>").append("<font color=\"").append(color).append("\">").append("%c").append("</font>").append("</td>")
        .append("<td>").append("<font color=\"").append(color).append("\">").append("%m").append("</font>").append("</td>")
        .append("</tr>").toString();
  }


  public static void testz(Logger logger) {
    logger.debug("Here is some DEBUG");
    logger.info("Here is some INFO");
    logger.warn("Here is some WARN");
    logger.error("Here is some ERROR. This line could be bigger....");
    logger.fatal("Here is some FATAL");
  }


  public static void main(String args[]) {

    // The mode is chosen before any logger is built, so no console fallback happens, and output
    // goes to the default "MoreLogger.txt".
    setOutputMode(OUTPUT_MODE_FILE_DETAILED);

    setLevel(Level.ERROR);
    MoreLogger loggerx = new MoreLogger("Test.org.joca");
    // Dropped, because this logger was built while the level was ERROR.
    loggerx.debug("HAllo 1");


    setLevel(Level.DEBUG);
    MoreLogger logger2 = new MoreLogger("Test.org.joca2");
    logger2.debug("HAllo 2");
    try {
      Integer.parseInt("por");
    }
    catch (Exception ex) {
      // The single-argument path writes the stack trace as the message, while the next call hands
      // the exception to log4j and still passes the ERROR threshold.
      logger2.info(ex);
      loggerx.error("ddd", ex);
    }

    MoreLoggerFactory.shutdown();
  }


  public static void setLevel(Level level) {
    m_Level = level;
  }

  public static Level getLevel() {
    return m_Level;
  }



  /**
   * Outside HTML mode, or when the HTML file could not be opened, this does nothing. Otherwise it
   * swaps the layout of the single shared appender before each event. A level outside these five
   * keeps the previous layout.
   */
  static void changeHTMLLayout(Level level) {
    if (m_iOutputMode != OUTPUT_MODE_HTML || HTMLAppender == null) {
      return;
    }

    if (level == Level.DEBUG) {
      HTMLAppender.setLayout(PatternDEBUG);
    }
    else if (level == Level.INFO) {
      HTMLAppender.setLayout(PatternINFO);
    }
    else if (level == Level.WARN) {
      HTMLAppender.setLayout(PatternWARN);
    }
    else if (level == Level.ERROR) {
      HTMLAppender.setLayout(PatternERROR);
    }
    else if (level == Level.FATAL) {
      HTMLAppender.setLayout(PatternFATAL);
    }
  }



}
