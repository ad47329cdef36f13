package com.bea.netuix.servlets.manager;

/**
 * The application's portal settings.
 */
public class AppDescriptor {
  private static final AppDescriptor instance = new AppDescriptor();

  public static AppDescriptor getInstance() {
    return instance;
  }

  /** @return the system property netuix-serialization-enabled, false when unset */
  public boolean isSerializationEnabled() {
    // Read on every call, so setting the property at run time takes effect at once, as the tests
    // rely on.
    return Boolean.getBoolean("netuix-serialization-enabled");
  }
}
