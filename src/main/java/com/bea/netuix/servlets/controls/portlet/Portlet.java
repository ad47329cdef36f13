package com.bea.netuix.servlets.controls.portlet;

import com.bea.netuix.nf.UIControl;
import com.bea.netuix.servlets.manager.SingleFileProcessor;

/**
 * A portlet: the control of a .portlet file.
 */
public class Portlet extends UIControl {

  /** @return the placeholder shown where a portlet's file is missing */
  public static Portlet createDeletedPortletDisplay() {
    // Each call builds a new tree, so callers may change it. The cast needs the template's root to
    // be a Portlet.
    return (Portlet) SingleFileProcessor.createDeletedPortletDisplay().createControlTree();
  }
}
