package com.bea.netuix;

import com.bea.netuix.nf.UIControl;
import com.bea.netuix.nf.container.jsp.JspContext;
import com.bea.netuix.servlets.manager.SingleFileProcessor;
import com.bea.netuix.servlets.util.NetuixApplicationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import weblogic.management.descriptors.webappext.JspDescriptorMBean;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * The host's part for the tests, as the example does it: SingleFileProcessor is a singleton, so all
 * tests share one copy of the sample web app, with a JSP descriptor of page check 0 s and UTF-8.
 */
public class TestWebApp {
  /**
   * Shared by all test classes through the single processor.
   */
  public static File folder;
  public static WebAppServletContext context;
  public static SingleFileProcessor processor;
  public static MockHttpServletResponse response;

  /**
   * Synchronized and returns early after the first call, so the setup runs only once.
   */
  public static synchronized void start() throws IOException {
    if (processor != null) return;
    // A temporary copy lets the tests write files without changing example/webapp.
    folder = Files.createTempDirectory("webapp").toFile();
    // The relative path requires the tests to run from the project root.
    copy(new File("example/webapp"), folder);
    // The name "test" must match the key the descriptor is registered under.
    context = new WebAppServletContext("test", folder);
    NetuixApplicationHelper.setJspDescriptor("test", new JspDescriptorMBean() {
      public int getPageCheckSeconds() {
        return 0;
      }

      public String getEncoding() {
        return "UTF-8";
      }
    });
    processor = SingleFileProcessor.getInstance(new MockServletConfig(context));
  }

  private static void copy(File from, File to) throws IOException {
    if (from.isDirectory()) {
      to.mkdirs();
      String[] names = from.list();
      for (int i = 0; i < names.length; i++) copy(new File(from, names[i]), new File(to, names[i]));
    } else {
      // The target folder is new, so Files.copy never finds an existing file.
      Files.copy(from.toPath(), to.toPath());
    }
  }

  /** Writes a file of the web app, a few milliseconds apart from what was merged before. */
  public static void write(String path, String text) throws Exception {
    // The pause before separates this write from the previous merge. The pause after separates it
    // from the next merge.
    Thread.sleep(20);
    Files.write(new File(folder, path).toPath(), text.getBytes("UTF-8"));
    Thread.sleep(20);
  }

  public static UIControl merge(String requestPattern, String filename, Locale locale) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest(context);
    request.addPreferredLocale(locale);
    // Replaced on every merge, so the content type read afterwards is always that of the latest
    // merge.
    response = new MockHttpServletResponse();
    return processor.getMergedControlFromFile(requestPattern, new JspContext(context), filename, request, response, true);
  }

  /** One line a control, indented by depth: its class name without the package, and its properties. */
  public static String render(UIControl control) {
    StringBuffer out = new StringBuffer();
    render(control, "", out);
    return out.toString();
  }

  private static void render(UIControl control, String indent, StringBuffer out) {
    // Strips a lowercase package prefix up to the last dot before the class name. For example,
    // "com.bea.netuix.nf.UIControl {title=Home}" becomes "UIControl {title=Home}".
    out.append(indent).append(control.toString().replaceAll("^[a-z.]*\\.", "")).append('\n');
    for (Iterator iterator = control.getChildren(); iterator.hasNext();) {
      render((UIControl) iterator.next(), indent + "  ", out);
    }
  }
}
