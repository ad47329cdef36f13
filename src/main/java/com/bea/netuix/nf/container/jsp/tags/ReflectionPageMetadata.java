package com.bea.netuix.nf.container.jsp.tags;

/**
 * The parsed control tree of a page, as MetaUIControls.
 */
public class ReflectionPageMetadata {
  /**
   * Package-private, so the factories in this package read it directly.
   */
  final MetaUIControl root;

  public ReflectionPageMetadata(MetaUIControl root) {
    this.root = root;
  }
}
