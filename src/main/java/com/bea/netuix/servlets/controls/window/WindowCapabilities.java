/*
 * A fixed set of named window states: the private constructor leaves NORMAL, named "normal", as
 * the only instance.
 */
package com.bea.netuix.servlets.controls.window;

/**
 * The states of a portlet window.
 */
public class WindowCapabilities {
  public static final WindowCapabilities NORMAL = new WindowCapabilities("normal");

  private String name;

  private WindowCapabilities(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
