package com.bea.netuix.nf.container.jsp.tags;

import com.bea.netuix.nf.UIControl;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the control trees of one parsed file.
 */
public interface JspUIControlFactory {
  /** @return a new control tree on each call */
  UIControl newInstance();

  /** @return a new control tree on each call */
  UIControl newInstance(HttpServletRequest request);

  /** @return the factory's own control tree, the same on each call */
  Object getFactoryRoot();

  /** @return the content type that the file names, or null */
  String getContentType();
}
