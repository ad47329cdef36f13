/*
 * Tests that PortalInfoBean rejects a file without the .portal extension, computes response size
 * and control-tree statistics for a portal merged into the test web app, and throws
 * IllegalStateException for a portal never merged. A loopback HTTP server serves one fixed page to
 * every path, so the bean's complete URL points at it and the response size can be checked against
 * the page's byte count. The web app and server start once before all tests, and the server stops
 * after them.
 */
package com.bea.netuix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.bea.netuix.TestWebApp;
import com.bea.netuix.nf.UIControl;
import com.bea.netuix.servlets.controls.portlet.Portlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PortalInfoBeanTest {
  static final byte[] PAGE = "<html><body>Sample portal</body></html>".getBytes();
  static HttpServer server;

  @BeforeAll
  static void serve() throws Exception {
    TestWebApp.start();
    // Port 0 lets the system pick a free port, which bean() reads back to build the URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        // The declared length must equal the bytes written next, or the client sees a short or
        // overlong body.
        exchange.sendResponseHeaders(200, PAGE.length);
        exchange.getResponseBody().write(PAGE);
        exchange.close();
      }
    });
    server.start();
  }

  @AfterAll
  static void stop() {
    // A delay of zero stops the server without waiting for open exchanges.
    server.stop(0);
  }

  private static PortalInfoBean bean(String portalFilename) {
    PortalInfoBean bean = new PortalInfoBean();
    bean.setPortalFilename(portalFilename);
    bean.setCompleteURL("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/page");
    return bean;
  }

  @Test
  void validateWantsAPortalFile() {
    PortalInfoBean bean = bean("/portals/sample.xml");
    assertFalse(bean.validate());
    // The expected text keeps the trailing space and newline, because the comparison is exact.
    assertEquals("Portal File should end with .portal extension \n", bean.getErrorMessage());
    assertTrue(bean("/portals/sample.portal").validate());
  }

  @Test
  void computesStatisticsOfAMergedPortal() throws Exception {
    // The merge must come before computeStatistics; otherwise the bean throws the exception tested
    // below.
    TestWebApp.merge("/stats", "/portals/sample.portal", Locale.ENGLISH);
    PortalInfoBean bean = bean("/portals/sample.portal");
    bean.computeStatistics();
    assertEquals(PAGE.length, bean.getResponseSize());
    assertTrue(bean.getMetaUIControlTreeSize() > 0 && bean.getUiControlTreeSize() > 0);
    // Statistics map a control class to its count: three Portlet and six UIControl entries for
    // this sample.
    assertEquals(new Integer(3), bean.getUiControlTreeStatistics().get(Portlet.class));
    assertEquals(new Integer(6), bean.getUiControlTreeStatistics().get(UIControl.class));
  }

  @Test
  void statisticsNeedAMergedPortal() throws Exception {
    try {
      bean("/portals/unmerged.portal").computeStatistics();
      fail("statistics of a portal that was never merged");
    } catch (IllegalStateException e) {
      assertEquals("Couldn't retrieve necessary object model for the given portal file </portals/unmerged.portal>", e.getMessage());
    }
  }
}
