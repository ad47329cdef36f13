package com.bea.netuix.servlets.controls.content;

import com.bea.netuix.nf.container.jsp.JspContext;

import java.net.MalformedURLException;

/**
 * A PortionContent that is merged only when it names a portal include (.pinc) of the web application.
 */
public class ValidatedContent extends PortionContent {

  public void validateContent() throws MalformedURLException {
    // initializeRoot must have been given a JspContext first.
    validateContent(getContentUri(), (JspContext) uiContext);
  }

  public static void validateContent(String uri, JspContext context) throws MalformedURLException {
    // Rejects a null uri, any uri not ending in .pinc such as a .portlet, and a .pinc that the web
    // app doesn't hold. It throws IllegalArgumentException in each case.
    if (uri == null || !uri.endsWith(".pinc") || context.getServletContext().getResource(uri) == null) {
      throw new IllegalArgumentException("Not a portal include of this web application: " + uri);
    }
  }
}
