package com.bea.netuix.servlets.controls.content;

import com.bea.netuix.nf.UIControl;
import com.bea.netuix.servlets.controls.portlet.Portlet;
import com.bea.netuix.servlets.l10n.ResolvedLocale;

/**
 * A reference to a .portlet file, replaced by the file's Portlet with this instance's values when a
 * portal is merged.
 */
public class PortletInstance extends UIControl {
  /**
   * These are copied from the instance onto the portlet.
   */
  private static final String[] INSTANCE_PROPERTIES = {"title", "instanceId", "orientation", "instanceLabel"};

  public String getContentUri() {
    return (String) getProperty("contentUri");
  }

  /**
   * Only non-empty values from the instance are copied, so the portlet file's own values remain as
   * defaults.
   */
  public static void setUpPortlet(Portlet portlet, PortletInstance portletInstance, ResolvedLocale rLocale) {
    for (int i = 0; i < INSTANCE_PROPERTIES.length; i++) {
      String value = (String) portletInstance.getProperty(INSTANCE_PROPERTIES[i]);
      if (value != null && value.length() > 0) {
        // Setting an existing name keeps the portlet's property order.
        portlet.setProperty(INSTANCE_PROPERTIES[i], value);
      }
    }

    String portletUri = portletInstance.getContentUri();
    // Only a non-empty contentUri sets portletUri.
    if (portletUri != null && portletUri.length() > 0) {
      portlet.setProperty("portletUri", portletUri);
    }

    // overwrite the markuptype with what was in the PortletInstance
    portlet.setProperty("markupType", portletInstance.getProperty("markupType"));
    // Only set when a localized file was found. For example, /weather_de.jsp gives "de".
    if (rLocale.getLocale() != null)
      portlet.setProperty("resolvedLocaleString", rLocale.getLocale().toString());

    // overwrite customizations if defaultMinimized is set
    if (portletInstance.getProperty("defaultMinimized") != null)
      portlet.setProperty("defaultMinimized", portletInstance.getProperty("defaultMinimized"));
  }
}
