package com.bea.netuix.servlets.util;

import com.bea.netuix.util.ConcurrentHashMap;

import java.util.Map;

import weblogic.management.descriptors.webappext.JspDescriptorMBean;

/**
 * The JSP descriptors that the application server registers for its web applications, by name.
 */
public class NetuixApplicationHelper {
  /**
   * A concurrent map accepts no nulls, so a null name or descriptor throws NullPointerException.
   */
  private static Map jspDescriptors = new ConcurrentHashMap();

  public static void setJspDescriptor(String webAppName, JspDescriptorMBean jspDescriptor) {
    // Registering the same name again replaces the earlier descriptor.
    jspDescriptors.put(webAppName, jspDescriptor);
  }

  /** @return the descriptor registered for the web application, or null */
  public static JspDescriptorMBean getJspDescriptor(String webAppName) {
    return (JspDescriptorMBean) jspDescriptors.get(webAppName);
  }
}
