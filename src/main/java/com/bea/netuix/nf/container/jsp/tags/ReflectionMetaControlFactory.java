/*
 * Builds control trees by reflection from a ReflectionPageMetadata's MetaUIControl root, a new
 * tree on each newInstance call, ignoring the request; the content type is kept as given.
 */
package com.bea.netuix.nf.container.jsp.tags;

import com.bea.netuix.nf.UIControl;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds control trees by reflection from a page's MetaUIControl tree.
 */
public class ReflectionMetaControlFactory implements JspUIControlFactory {
  private ReflectionPageMetadata metadata;
  private String contentType;
  private UIControl factoryRoot;

  public ReflectionMetaControlFactory(ReflectionPageMetadata metadata, String contentType) {
    this.metadata = metadata;
    this.contentType = contentType;
  }

  public MetaUIControl getMetaRoot() {
    return metadata.root;
  }

  public UIControl newInstance() {
    return getMetaRoot().createControlTree();
  }

  public UIControl newInstance(HttpServletRequest request) {
    return newInstance();
  }

  /**
   * Built on the first call and kept, so later calls return that same tree, separate from any
   * newInstance tree.
   */
  public Object getFactoryRoot() {
    if (factoryRoot == null) {
      factoryRoot = newInstance();
    }
    return factoryRoot;
  }

  public String getContentType() {
    return contentType;
  }
}
