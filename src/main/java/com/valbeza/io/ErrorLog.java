package com.valbeza.io;

/**
 * Provides a static reference to an error log, much like java.lang.System
 * has static references to stdout, stderr, and stdin
 *
 */
public class ErrorLog {

  public static final String LogName = "errors"; // NO i18n or l10n

  /**
   * Created once when the class loads, so every caller shares the same "errors" log.
   */
  private static final Log errorLog = new Log(LogName);

  public static Log getLog() {
    return errorLog;
  }
}
