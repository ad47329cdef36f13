package com.bea.netuix.nf.container.jsp.tags;

import com.bea.netuix.nf.UIControl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed control: its control class, its properties in file order and its children.
 */
public class MetaUIControl {
  private Class controlClass;
  /**
   * Keeps document order. A repeated name replaces the value and keeps its first position.
   */
  private Map properties = new LinkedHashMap();
  private List children = new ArrayList();

  public MetaUIControl(Class controlClass) {
    this.controlClass = controlClass;
  }

  public Class getControlClass() {
    return controlClass;
  }

  public void addProperty(String name, Object value) {
    // Same as setProperty. A parsed element can't repeat an attribute, so each name is added once.
    properties.put(name, value);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public Object getPropertyValue(String name) {
    return properties.get(name);
  }

  public void addChild(MetaUIControl child) {
    children.add(child);
  }

  public List getChildren() {
    // Returns the live list, so changes to it change this control.
    return children;
  }

  /** @return a deep copy of this control and its children */
  public MetaUIControl copy() {
    // Property values are shared with the original. Only the control structure is new.
    MetaUIControl copy = new MetaUIControl(controlClass);
    copy.properties.putAll(properties);
    for (Iterator iterator = children.iterator(); iterator.hasNext();) {
      copy.addChild(((MetaUIControl) iterator.next()).copy());
    }
    return copy;
  }

  /** @return a new UIControl tree: an instance of each control class, its properties and children */
  public UIControl createControlTree() {
    UIControl control;
    try {
      // The control class needs an accessible no-argument constructor. Any failure surfaces as
      // IllegalStateException.
      control = (UIControl) controlClass.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Can't create a control of " + controlClass + ": " + e);
    }
    // All properties are set before the children are built and added.
    for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      control.setProperty((String) entry.getKey(), entry.getValue());
    }
    for (Iterator iterator = children.iterator(); iterator.hasNext();) {
      control.addChild(((MetaUIControl) iterator.next()).createControlTree());
    }
    return control;
  }
}
