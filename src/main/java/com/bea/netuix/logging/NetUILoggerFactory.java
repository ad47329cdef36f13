package com.bea.netuix.logging;

import java.util.logging.Level;

/**
 * Gives a logger that calls a message method named by its class and method.
 */
public class NetUILoggerFactory {
  /**
   * A single instance holds no state, so all callers share it.
   */
  private static final ReflectionLogger logger = new ReflectionLogger();

  public static ReflectionLogger getLogger() {
    return logger;
  }

  public static class ReflectionLogger {
    public void log(String className, String methodName, Object arg, Class argType) {
      // getMethod looks a method up by its exact parameter types, so argType must be the declared
      // type, not a subclass.
      log(className, methodName, new Object[] {arg}, new Class[] {argType});
    }

    /** Calls the static method of the class with the arguments. */
    public void log(String className, String methodName, Object[] args, Class[] argTypes) {
      try {
        // Passing null as the target means only static methods can be called. Any failure is
        // logged as SEVERE and never thrown.
        Class.forName(className).getMethod(methodName, argTypes).invoke(null, args);
      } catch (Exception e) {
        java.util.logging.Logger.getLogger("com.bea.netuix").log(Level.SEVERE,
            "Can't log the message " + className + "." + methodName, e);
      }
    }
  }
}
