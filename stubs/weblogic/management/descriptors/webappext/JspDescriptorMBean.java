/*
 * Stand-in for the application server's JSP descriptor of a web application (the host is not
 * rebuilt): the settings that the portal framework reads.
 */
package weblogic.management.descriptors.webappext;

public interface JspDescriptorMBean {
  /** @return how many seconds pass between checks for changed pages; -1 for none */
  int getPageCheckSeconds();

  /** @return the pages' character encoding */
  String getEncoding();
}
