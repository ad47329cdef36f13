package com.bea.netuix.util;

import com.bea.netuix.nf.UIControl;
import com.bea.netuix.nf.container.jsp.tags.JspUIControlFactory;
import com.bea.netuix.nf.container.jsp.tags.MetaUIControl;
import com.bea.netuix.nf.container.jsp.tags.ReflectionMetaControlFactory;
import com.bea.netuix.servlets.manager.SingleFileProcessor;
import com.vladium.utils.ObjectProfiler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class aims to get statistics on NetUIX portals. This currently includes:
 *
 * <ul>
 *   <li>Complete size of the object model
 *   <li>Count of the number and type of objects involved
 *   <li>Size of the response
 * </ul>
 *
 * The response size automatically does not accept compression.
 */
public class PortalInfoBean {

  private String portalFilename;
  private String completeURL;
  private long metaUIControlTreeSize;
  private long uiControlTreeSize;
  private Map uiControlTreeStatistics;

  private long responseSize;

  private StringBuffer errorMessage = new StringBuffer();

  /** @return Returns the portalFilename. */
  public String getPortalFilename() {
    return portalFilename;
  }

  /**
   * A relative (within the webapp) path to the portal .xml file that describes the portal. For
   * example:
   *
   * <pre>
   *  /WEB-INF/netuix/portals/myportal.portal
   * </pre>
   *
   * @param portalFilename The portalFilename to set.
   */
  public void setPortalFilename(String portalFilename) {
    this.portalFilename = portalFilename;
  }

  /** @return Returns the completeURL. */
  public String getCompleteURL() {
    return completeURL;
  }

  /**
   * Set the complete URL for this webapp.
   *
   * @param completeURL The completeURL to set.
   */
  public void setCompleteURL(String completeURL) {
    this.completeURL = completeURL;
  }

  /** @return The size of the {@link MetaUIControl} tree including all objects reachable from it. */
  public long getMetaUIControlTreeSize() {
    return metaUIControlTreeSize;
  }

  /** @return The size of the {@link UIControl} tree including all objects reachable from it. */
  public long getUiControlTreeSize() {
    return uiControlTreeSize;
  }

  /**
   * @return A map of statistics on the object model created after construction of the {@link
   *     UIControl} tree for this portal. The key to the map is a <code>Class</code> object, and the
   *     value is a <code>Integer</code> that contains the number of instances of the corresponding
   *     key.
   */
  public Map getUiControlTreeStatistics() {
    return uiControlTreeStatistics;
  }

  /** @return The size of the HTTP response (without compression) from the specified URL. */
  public long getResponseSize() {
    return responseSize;
  }

  public String getErrorMessage() {
    return errorMessage.toString();
  }

  /**
   * portalFilename must be set before this is called. Messages are appended and never cleared, so
   * they build up over repeated calls.
   */
  public boolean validate() {
    boolean result = true;

    if (!getPortalFilename().endsWith(".portal")) {
      errorMessage.append("Portal File should end with .portal extension \n");
      result = false;
    }
    return result;
  }

  /** Launch the query for all values */
  public void computeStatistics() throws IOException {
    // The response size is fetched first, so an IOException here leaves the object model
    // statistics at their previous values.
    responseSize = computeResponseSize(getCompleteURL());

    computePortalObjectModelStatistics();
  }

  /**
   * Reads the body one byte at a time and returns the byte count. Connections that are not HTTP
   * return 0 without being read.
   */
  private long computeResponseSize(String url) throws IOException {
    URL portalURL = new URL(url);
    URLConnection connection = portalURL.openConnection();
    long counter = 0;

    if (connection instanceof HttpURLConnection) {
      HttpURLConnection httpURLConnection = (HttpURLConnection) connection;

      httpURLConnection.connect();
      InputStream inputStream = null;
      try {
        inputStream = httpURLConnection.getInputStream();
        while (inputStream.read() != -1) {
          counter++;
        }
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException ignored) {
          }
        }
        httpURLConnection.disconnect();
      }
    }

    return counter;
  }

  private void computePortalObjectModelStatistics() {
    MetaUIControl root = getRootMetaUIControl(getPortalFilename());
    // The meta tree is measured before createControlTree is called on it.
    metaUIControlTreeSize = computeSize(root);

    UIControl uiControlRoot = root.createControlTree();
    uiControlTreeSize = computeSize(uiControlRoot);
    uiControlTreeStatistics = computeUIControlStatistics(uiControlRoot);
  }

  private long computeSize(Object root) {
    // Size of an object is the size of the object and of the objects reachable from it.
    return ObjectProfiler.profile(root).size();
  }

  private MetaUIControl getRootMetaUIControl(String filename) {
    JspUIControlFactory jspUIControlFactory =
        SingleFileProcessor.getMergedControlFactoryFromFile(filename);
    if (jspUIControlFactory != null && jspUIControlFactory instanceof ReflectionMetaControlFactory) {
      ReflectionMetaControlFactory metaControlFactory =
          (ReflectionMetaControlFactory) jspUIControlFactory;
      return metaControlFactory.getMetaRoot();
    } else {
      // Thrown when no factory is returned or it is not a ReflectionMetaControlFactory, since only
      // that type gives the meta root.
      throw new IllegalStateException(
          "Couldn't retrieve necessary object model for the given portal file <" + filename + ">");
    }
  }

  private Map computeUIControlStatistics(UIControl root) {
    Map statistics = new LinkedHashMap();
    traverseUIControlTree(statistics, root);
    return statistics;
  }

  /**
   * Counts controls by exact runtime class, depth first with the parent before its children,
   * recursing once per tree level. A root of class A with two children of class B gives {A=1,
   * B=2}, and the LinkedHashMap keeps that first-seen order.
   */
  private void traverseUIControlTree(Map stats, UIControl control) {
    Class clazz = control.getClass();
    Integer counter = (Integer) stats.get(clazz);
    if (counter == null) {
      counter = new Integer(1);
    } else {
      counter = new Integer(counter.intValue() + 1);
    }
    stats.put(clazz, counter);

    Iterator iterator = control.getChildren();
    while (iterator.hasNext()) {
      UIControl uiControl = (UIControl) iterator.next();
      traverseUIControlTree(stats, uiControl);
    }
  }
}
