package com.bea.netuix.servlets.l10n;

import java.net.MalformedURLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the localized variant of a web application's file for a request's locale.
 */
public class L10nResourceManager {
  private ServletContext servletContext;

  private L10nResourceManager(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public static L10nResourceManager getInstance(ServletContext servletContext) {
    // Returns a new manager on every call. Nothing is cached.
    return new L10nResourceManager(servletContext);
  }

  /**
   * For /a/b.portlet and the locale de_CH, this is the first of /a/b_de_CH.portlet and
   * /a/b_de.portlet that the web application holds, with its locale set into rLocale. Else the uri
   * is returned unchanged and rLocale is left empty.
   */
  public String resolve(String uri, HttpServletRequest request, ResolvedLocale rLocale) throws MalformedURLException {
    Locale locale = request.getLocale();
    int dot = uri.lastIndexOf('.');
    // For de_CH the order is de_CH, then de. A language-only locale gives the same candidate
    // twice.
    Locale[] candidates = {new Locale(locale.getLanguage(), locale.getCountry()), new Locale(locale.getLanguage())};
    for (int i = 0; i < candidates.length; i++) {
      // An empty language, as with the root locale, leaves the uri unlocalized.
      if (candidates[i].getLanguage().length() == 0) continue;
      // The uri needs a dot. Without one, dot is -1 and substring throws.
      String localized = uri.substring(0, dot) + "_" + candidates[i] + uri.substring(dot);
      if (servletContext.getResource(localized) != null) {
        rLocale.setLocale(candidates[i]);
        return localized;
      }
    }
    // rLocale stays null here, which callers use to tell that no localized file exists.
    return uri;
  }
}
