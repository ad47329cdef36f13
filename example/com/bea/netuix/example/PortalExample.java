/*
 * Runs the portal framework outside an application server for one web app folder. It registers a
 * JSP descriptor for a servlet context over the folder. It then merges the portal file through the
 * SingleFileProcessor singleton with a mock request and response, and prints the content type and
 * the merged tree. Finally it serves the folder over HTTP on loopback and gives a PortalInfoBean
 * the portal's URL there, to print sizes and per-class statistics; the server is stopped in a
 * finally block, early returns included.
 */
package com.bea.netuix.example;

import com.bea.netuix.nf.UIControl;
import com.bea.netuix.nf.container.jsp.JspContext;
import com.bea.netuix.servlets.manager.SingleFileProcessor;
import com.bea.netuix.servlets.util.NetuixApplicationHelper;
import com.bea.netuix.util.PortalInfoBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.util.StringUtils;

import weblogic.management.descriptors.webappext.JspDescriptorMBean;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * Does the application server's part for one web app folder: merges a portal file and prints the
 * tree, then serves the folder over HTTP on loopback and prints the portal's statistics.
 * Arguments: web app folder, portal file, and optionally a locale such as de_CH.
 */
public class PortalExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: PortalExample <web app folder> <portal file> [locale]");
      System.exit(2);
    }
    final File folder = new File(args[0]);
    String portalFile = args[1];

    // The context's name is the folder's last path element, and the descriptor below is registered
    // under that same name before the processor is created.
    WebAppServletContext servletContext = new WebAppServletContext(folder.getName(), folder);
    NetuixApplicationHelper.setJspDescriptor(servletContext.getName(), new JspDescriptorMBean() {
      public int getPageCheckSeconds() {
        return 0;
      }

      public String getEncoding() {
        return "UTF-8";
      }
    });
    SingleFileProcessor processor = SingleFileProcessor.getInstance(new MockServletConfig(servletContext));
    MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
    // A third argument such as de_CH becomes the preferred locale of the mock request.
    if (args.length > 2) {
      request.addPreferredLocale(StringUtils.parseLocale(args[2]));
    }
    MockHttpServletResponse response = new MockHttpServletResponse();

    UIControl root = processor.getMergedControlFromFile("/example", new JspContext(servletContext), portalFile,
        request, response, true);
    System.out.println("Content type: " + response.getContentType());
    // A null root is reported as a missing portal file before any server starts.
    if (root == null) {
      System.out.println("No portal file " + portalFile + " in " + folder);
      return;
    }
    print(root, "");

    // Port 0 lets the system pick a free port, which is read back from getAddress for the URL;
    // backlog 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        // Existing files answer 200 with their bytes; anything else answers 404 with no bytes.
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      }
    });
    server.start();
    try {
      PortalInfoBean info = new PortalInfoBean();
      info.setPortalFilename(portalFile);
      // With port 54321 and /portals/sample.portal the URL ends in :54321/portals/sample.portal,
      // so the portal file argument needs its leading slash.
      info.setCompleteURL("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + portalFile);
      if (!info.validate()) {
        System.out.println(info.getErrorMessage());
        return;
      }
      // An IllegalStateException from the statistics is printed with a hint about
      // netuix-serialization-enabled, and the run ends.
      try {
        info.computeStatistics();
      } catch (IllegalStateException e) {
        System.out.println(e.getMessage() + " (statistics need netuix-serialization-enabled off)");
        return;
      }
      System.out.println("Response size of " + info.getCompleteURL() + ": " + info.getResponseSize() + " bytes");
      System.out.println("MetaUIControl tree size: " + info.getMetaUIControlTreeSize() + " bytes");
      System.out.println("UIControl tree size: " + info.getUiControlTreeSize() + " bytes");
      System.out.println("Controls in the tree:");
      for (Iterator iterator = info.getUiControlTreeStatistics().entrySet().iterator(); iterator.hasNext();) {
        Map.Entry entry = (Map.Entry) iterator.next();
        System.out.println("  " + ((Class) entry.getKey()).getName() + ": " + entry.getValue());
      }
    } finally {
      server.stop(0);
    }
  }

  /**
   * Prints depth first, each control before its children, indented two more spaces per level.
   */
  private static void print(UIControl control, String indent) {
    System.out.println(indent + control);
    for (Iterator iterator = control.getChildren(); iterator.hasNext();) {
      print((UIControl) iterator.next(), indent + "  ");
    }
  }
}
