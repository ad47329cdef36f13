/*
 * Sends the file-parsing messages to the java.util.logging logger com.bea.netuix: warnings for a
 * missing name or file, and SEVERE with the cause for a parse failure.
 */
package com.bea.netuix.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The messages of the file parsing of the portal framework.
 */
public class NetUILogger {
  /**
   * Same logger name as NetUIxLogger, so one handler sees both.
   */
  private static final Logger logger = Logger.getLogger("com.bea.netuix");

  public static void nullFileName(String requestPattern) {
    logger.warning("No file name was given for the request pattern " + requestPattern + ".");
  }

  public static void streamingFileNotFound(String filename) {
    logger.warning("The file " + filename + " was not found.");
  }

  public static void errorParsingStreamingFile(String filename, Throwable t) {
    logger.log(Level.SEVERE, "The file " + filename + " could not be parsed.", t);
  }
}
