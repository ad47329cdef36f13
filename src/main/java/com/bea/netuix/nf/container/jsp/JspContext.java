package com.bea.netuix.nf.container.jsp;

import com.bea.netuix.nf.UIContext;

import javax.servlet.ServletContext;

/**
 * The context of a control tree built for a JSP page of a web application.
 */
public class JspContext implements UIContext {
  /**
   * ValidatedContent casts its context to this class and looks resources up through the servlet
   * context held here.
   */
  private ServletContext servletContext;

  public JspContext(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }
}
