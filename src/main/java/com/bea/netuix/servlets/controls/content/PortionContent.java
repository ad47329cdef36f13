package com.bea.netuix.servlets.controls.content;

import com.bea.netuix.nf.UIContext;
import com.bea.netuix.nf.UIControl;

/**
 * A reference to a portal include file, replaced by the file's control tree when a portal is merged.
 */
public class PortionContent extends UIControl {
  /** Not serialized, so that trees holding this control stay serializable. */
  protected transient UIContext uiContext;

  public String getContentUri() {
    // Null when the element has no contentUri attribute.
    return (String) getProperty("contentUri");
  }

  public void initializeRoot(UIContext uiContext) {
    // ValidatedContent later casts this context to JspContext.
    this.uiContext = uiContext;
  }
}
