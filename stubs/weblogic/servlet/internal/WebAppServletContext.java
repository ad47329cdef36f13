/*
 * Stand-in for the application server's servlet context of a web application (the host is not
 * rebuilt): it serves the files of one web app folder, on Spring's MockServletContext.
 */
package weblogic.servlet.internal;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

public class WebAppServletContext extends MockServletContext {
  private String name;

  public WebAppServletContext(String name, File folder) {
    super("file:" + folder.getAbsolutePath(), new FileSystemResourceLoader());
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getDefaultEncoding() {
    return "UTF-8";
  }

  /** @return the URL of the web app's file, or null where the folder lacks it */
  public URL getResource(String path) {
    // A malformed path gives null here, whereas the servlet API throws MalformedURLException.
    try {
      return super.getResource(path);
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
