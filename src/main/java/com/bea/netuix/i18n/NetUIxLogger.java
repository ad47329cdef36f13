/*
 * Sends the framework's messages to the java.util.logging logger com.bea.netuix. A missing
 * descriptor or portlet file gives a plain warning, while an invalid validatedContent (WARNING) or
 * a failed task (SEVERE) gives a record that carries the Throwable.
 */
package com.bea.netuix.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The messages of the portal framework.
 */
public class NetUIxLogger {
  /**
   * The logger name is shared with NetUILogger, so a handler added there sees these records too.
   */
  private static final Logger logger = Logger.getLogger("com.bea.netuix");

  public static void jspDescriptorNotFound(String webAppName) {
    logger.warning("No JSP descriptor found for the web application " + webAppName
        + ": portal files are not checked for changes.");
  }

  public static void invalidValidatedContentControl(String contentUri, Throwable t) {
    logger.log(Level.WARNING, "The content " + contentUri + " is not valid and was removed from the portal.", t);
  }

  public static void logTaskException(String task, String className, Throwable t) {
    logger.log(Level.SEVERE, "The task " + task + " of " + className + " failed.", t);
  }

  public static void portletContentMissing(String contentUri) {
    logger.warning("The portlet file " + contentUri + " is missing: a deleted portlet is shown instead.");
  }
}
