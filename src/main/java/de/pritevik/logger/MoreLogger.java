/*
 * Wraps the log4j logger of the same name so that each of the five level methods first asks
 * MoreLoggerFactory to pick the HTML row layout for that level and then forwards the call.
 * Single-argument calls turn a Throwable message into its stack trace text. Construction makes
 * sure the factory has configured output and copies its current level.
 */
package de.pritevik.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MoreLogger extends Logger {

  /**
   * The delegate that receives every event; log4j keeps one logger per name, so all MoreLoggers
   * built with the same name share it.
   */
  private Logger myLogger;

  public MoreLogger(final Class clazz) {
    this(clazz.getName());
  }

  public MoreLogger(String name) {
    super(name);
    MoreLoggerFactory.verifyInitialization();
    myLogger = (name != null) ? Logger.getLogger(name) : Logger.getRootLogger();
    // The level is read only here, so a later MoreLoggerFactory.setLevel leaves this logger
    // unchanged, while building another MoreLogger with the same name resets the shared delegate.
    myLogger.setLevel(MoreLoggerFactory.getLevel());
  }

  public void debug(Object message) {
    message = processMessage(message);
    MoreLoggerFactory.changeHTMLLayout(Level.DEBUG);
    myLogger.debug(message);
  }

  /**
   * The two-argument forms skip processMessage and let log4j print the Throwable itself.
   */
  public void debug(Object message, Throwable t) {
    MoreLoggerFactory.changeHTMLLayout(Level.DEBUG);
    myLogger.debug(message, t);
  }

  public void info(Object message) {
    message = processMessage(message);
    MoreLoggerFactory.changeHTMLLayout(Level.INFO);
    myLogger.info(message);
  }

  public void info(Object message, Throwable t) {
    MoreLoggerFactory.changeHTMLLayout(Level.INFO);
    myLogger.info(message, t);
  }

  public void warn(Object message) {
    message = processMessage(message);
    MoreLoggerFactory.changeHTMLLayout(Level.WARN);
    myLogger.warn(message);
  }

  public void warn(Object message, Throwable t) {
    MoreLoggerFactory.changeHTMLLayout(Level.WARN);
    myLogger.warn(message, t);
  }

  public void error(Object message) {
    message = processMessage(message);
    MoreLoggerFactory.changeHTMLLayout(Level.ERROR);
    myLogger.error(message);
  }

  public void error(Object message, Throwable t) {
    MoreLoggerFactory.changeHTMLLayout(Level.ERROR);
    myLogger.error(message, t);
  }

  public void fatal(Object message) {
    message = processMessage(message);
    MoreLoggerFactory.changeHTMLLayout(Level.FATAL);
    myLogger.fatal(message);
  }

  public void fatal(Object message, Throwable t) {
    MoreLoggerFactory.changeHTMLLayout(Level.FATAL);
    myLogger.fatal(message, t);
  }



  /**
   * Example: a NumberFormatException passed as the message is logged as its full printed stack
   * trace, not just its string form.
   */
  private Object processMessage(Object message) {
    if (message instanceof Throwable) {
      return getStackTrace((Throwable) message);
    }
    return message;
  }

  private static String getStackTrace(Throwable throwable) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    throwable.printStackTrace(printWriter);
    return stringWriter.toString();
  }

}
