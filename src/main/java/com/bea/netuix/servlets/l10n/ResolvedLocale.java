package com.bea.netuix.servlets.l10n;

import java.util.Locale;

/**
 * The locale of the localized file that a resource was resolved to; null until one is found.
 */
public class ResolvedLocale {
  /**
   * Null means the unlocalized file was used.
   */
  private Locale locale;

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }
}
