/*
 * Hands out control trees from a SlimPageMetadata: each newInstance call deserializes a new copy
 * and ignores the request, while getFactoryRoot returns the tree that was serialized.
 */
package com.bea.netuix.nf.container.jsp.tags;

import com.bea.netuix.nf.UIControl;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds control trees as copies of a serialized UIControl tree.
 */
public class MetaControlFactory implements JspUIControlFactory {
  private SlimPageMetadata metadata;
  private String contentType;

  public MetaControlFactory(SlimPageMetadata metadata, String contentType) {
    this.metadata = metadata;
    this.contentType = contentType;
  }

  public UIControl newInstance() {
    return metadata.readRoot();
  }

  public UIControl newInstance(HttpServletRequest request) {
    return newInstance();
  }

  /**
   * Changes to this tree don't reach newInstance copies, which come from the bytes taken at
   * construction.
   */
  public Object getFactoryRoot() {
    return metadata.root;
  }

  public String getContentType() {
    return contentType;
  }
}
