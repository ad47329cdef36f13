package com.bea.netuix.nf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a control tree. Any element of a portal file without a class of its own is one.
 */
public class UIControl implements Serializable {
  /**
   * Children keep insertion order. The index methods throw IndexOutOfBoundsException when out of
   * range.
   */
  private List children = new ArrayList();
  /**
   * Keeps first-set order: setting an existing name again keeps its place. toString and the tests'
   * expected trees depend on this order.
   */
  private Map properties = new LinkedHashMap();
  private boolean isLoadedFromFreshSource;

  public Iterator getChildren() {
    // The iterator runs over the live list.
    return children.iterator();
  }

  public int getChildCount() {
    return children.size();
  }

  public UIControl getChild(int index) {
    return (UIControl) children.get(index);
  }

  public void setChild(int index, UIControl child) {
    children.set(index, child);
  }

  public void removeChild(int index) {
    children.remove(index);
  }

  public void addChild(UIControl child) {
    children.add(child);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public void setIsLoadedFromFreshSource(boolean isLoadedFromFreshSource) {
    this.isLoadedFromFreshSource = isLoadedFromFreshSource;
  }

  /** The class name and the properties in file order, for example "UIControl {title=Home}". */
  public String toString() {
    return getClass().getName() + " " + properties;
  }
}
