package com.bea.p13n.util.debug;

/**
 * Debug output of a class, on when the system property "class name.debug" is true.
 */
public class Debug {
  public final boolean ON;
  private String className;

  private Debug(Class clazz) {
    className = clazz.getName();
    // Read once, at construction. Only "true", in any case, turns it on. For example, class a.B
    // reads a.B.debug.
    ON = Boolean.getBoolean(className + ".debug");
  }

  public static Debug getInstance(Class clazz) {
    return new Debug(clazz);
  }

  public void out(String message) {
    // Prints whether or not ON is set, so callers check ON first.
    System.out.println("[" + className + "] " + message);
  }
}
