/*
 * Tests the portal merge of SingleFileProcessor against the one shared copy of the sample web app
 * that TestWebApp sets up. It covers serialization off and on, the cache of merged factories,
 * rebuilds after file changes, the placeholder portlet, localized portlets, validatedContent
 * rules, the parser and a broken include. Because the processor and folder are shared, each test
 * merges under its own request pattern and file names. Tests that switch serialization clear the
 * system property in a finally block.
 */
package com.bea.netuix.servlets.manager;

import static com.bea.netuix.TestWebApp.merge;
import static com.bea.netuix.TestWebApp.render;
import static com.bea.netuix.TestWebApp.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.bea.netuix.TestWebApp;
import com.bea.netuix.l10n.NetUIxExceptionTextFormatter;
import com.bea.netuix.nf.UIControl;
import com.bea.netuix.nf.container.jsp.tags.JspUIControlFactory;
import com.bea.netuix.nf.container.jsp.tags.MetaControlFactory;
import com.bea.netuix.nf.container.jsp.tags.StreamingControlFactoryBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class SingleFileProcessorTest {
  /** The sample portal merged in English. */
  static final String SAMPLE = "UIControl {title=Sample portal}\n"
      + "  UIControl {title=Home}\n"
      + "    Portlet {title=Local weather, orientation=left, instanceId=weather1, portletUri=/portlets/weather.portlet, markupType=null, defaultMinimized=true}\n"
      + "      Titlebar {}\n"
      + "      Content {contentUri=/weather.jsp}\n"
      + "    Portlet {deleted=true, windowStateString=normal, instanceLabel=retired1, portletUri=/portlets/retired.portlet, markupType=null}\n"
      + "      Titlebar {}\n"
      + "        Delete {}\n"
      + "      Content {}\n"
      + "    UIControl {}\n"
      + "      UIControl {title=News column}\n"
      + "        Portlet {title=News, instanceLabel=news1, portletUri=/portlets/news.portlet, markupType=null}\n"
      + "          Content {contentUri=/news.jsp}\n"
      + "    UIControl {}\n"
      + "      UIControl {text=Sample footer}\n";

  @BeforeAll
  static void start() throws Exception {
    TestWebApp.start();
  }

  /**
   * Copies sample.portal's text under a new name, so a test can merge the sample portal under a
   * file name that no other test has merged.
   */
  private static void copySample(String filename) throws Exception {
    write(filename, new String(Files.readAllBytes(new File(TestWebApp.folder, "portals/sample.portal").toPath()), "UTF-8"));
  }

  @Test
  void mergesPortalWithSerializationOff() throws Exception {
    // Every Portlet line in SAMPLE has markupType=null because setUpPortlet copies the instance's
    // markupType even when it has none. The retired portlet shows the placeholder's deleted=true
    // and windowStateString=normal, followed by its instance values.
    assertEquals(SAMPLE, render(merge("/off", "/portals/sample.portal", Locale.ENGLISH)));
    assertEquals("text/html;charset=UTF-8", TestWebApp.response.getContentType());
  }

  @Test
  void mergesPortalWithSerializationOnIntoNewCopies() throws Exception {
    copySample("/portals/serialized.portal");
    // AppDescriptor reads this with Boolean.getBoolean, so only "true" turns serialization on;
    // clearing it restores false for the other tests.
    System.setProperty("netuix-serialization-enabled", "true");
    try {
      UIControl first = merge("/on", "/portals/serialized.portal", Locale.ENGLISH);
      UIControl second = merge("/on", "/portals/serialized.portal", Locale.ENGLISH);
      assertEquals(SAMPLE, render(first));
      assertEquals(SAMPLE, render(second));
      // The first portlet of the first page is a distinct object in each merge; the cached factory
      // is a MetaControlFactory, whose newInstance deserializes a new copy each call.
      assertNotSame(first.getChild(0).getChild(0), second.getChild(0).getChild(0));
      assertTrue(SingleFileProcessor.getMergedControlFactoryFromFile("/portals/serialized.portal") instanceof MetaControlFactory);
    } finally {
      System.clearProperty("netuix-serialization-enabled");
    }
  }

  @Test
  void findsMergedFactoryOnceMerged() throws Exception {
    assertNull(SingleFileProcessor.getMergedControlFactoryFromFile("/portals/found.portal"));
    copySample("/portals/found.portal");
    merge("/found", "/portals/found.portal", Locale.ENGLISH);
    assertEquals(SAMPLE, render(SingleFileProcessor.getMergedControlFactoryFromFile("/portals/found.portal").newInstance()));
  }

  @Test
  void rebuildsWhenAFileChangesOrAppears() throws Exception {
    write("/includes/reload.pinc", "<portalInclude><part name=\"old\"/></portalInclude>");
    write("/portals/reload.portal", "<portal contentType=\"text/xml\"><portionContent contentUri=\"/includes/reload.pinc\"/>"
        + "<portletInstance contentUri=\"/portlets/later.portlet\"/></portal>");
    // The include's part element has no class of its own, so it shows as UIControl {name=old}.
    assertTrue(render(merge("/reload", "/portals/reload.portal", Locale.ENGLISH)).indexOf("UIControl {name=old}") > 0);
    assertEquals("text/xml", TestWebApp.response.getContentType());
    JspUIControlFactory cached = SingleFileProcessor.getMergedControlFactoryFromFile("/portals/reload.portal");
    Thread.sleep(20);
    merge("/reload", "/portals/reload.portal", Locale.ENGLISH);
    // A later merge with no file changed, 20 ms on, still gets the same cached factory object.
    assertSame(cached, SingleFileProcessor.getMergedControlFactoryFromFile("/portals/reload.portal"));

    // Changing only the include rebuilds the portal; later.portlet still doesn't exist, so its
    // place still holds the deleted-portlet placeholder.
    write("/includes/reload.pinc", "<portalInclude><part name=\"new\"/></portalInclude>");
    String changed = render(merge("/reload", "/portals/reload.portal", Locale.ENGLISH));
    assertTrue(changed.indexOf("UIControl {name=new}") > 0 && changed.indexOf("deleted=true") > 0, changed);

    // Once the missing portlet file is written, the next merge puts its Portlet in place of the
    // placeholder.
    write("/portlets/later.portlet", "<portalFile><portlet title=\"Later\"/></portalFile>");
    String appeared = render(merge("/reload", "/portals/reload.portal", Locale.ENGLISH));
    assertTrue(appeared.indexOf("Portlet {title=Later, portletUri=/portlets/later.portlet") > 0, appeared);
  }

  @Test
  void placeholderPortlet() {
    assertEquals("Portlet {deleted=true, windowStateString=normal}\n  Titlebar {}\n    Delete {}\n  Content {}\n",
        render(SingleFileProcessor.createDeletedPortletDisplay().createControlTree()));
  }

  @Test
  void picksTheLocalizedPortletByTheRequestsLocale() throws Exception {
    // resolvedLocaleString is set by setUpPortlet from the resolved locale's toString, so "de",
    // not "de_CH", means a language-only match was found for this de_CH request.
    UIControl portlet = merge("/de_CH", "/portals/sample.portal", new Locale("de", "CH")).getChild(0).getChild(0);
    assertEquals("de", portlet.getProperty("resolvedLocaleString"));
    // Child 1 is the Content after the Titlebar, taken from the German portlet.
    assertEquals("/weather_de.jsp", portlet.getChild(1).getProperty("contentUri"));
  }

  @Test
  void validatedContentIsMergedOnlyForAnIncludeOfTheWebApp() throws Exception {
    // Only /includes/footer.pinc survives here: the first validatedContent names an include the
    // web app lacks and the second is not a .pinc, as ValidatedContent.validateContent requires.
    write("/portals/validated.portal", "<portal><validatedContent contentUri=\"/includes/missing.pinc\"/>"
        + "<validatedContent contentUri=\"/portlets/news.portlet\"/><validatedContent contentUri=\"/includes/footer.pinc\"/></portal>");
    write("/portals/children.portal", "<portal><validatedContent contentUri=\"/includes/footer.pinc\"><content/></validatedContent></portal>");
    // The same checks run with serialization off and on, under a different request pattern each
    // time.
    String[] serialization = {"false", "true"};
    for (int i = 0; i < serialization.length; i++) {
      System.setProperty("netuix-serialization-enabled", serialization[i]);
      try {
        assertEquals("UIControl {}\n  UIControl {}\n    UIControl {text=Sample footer}\n",
            render(merge("/validated" + i, "/portals/validated.portal", Locale.ENGLISH)));
        merge("/children" + i, "/portals/children.portal", Locale.ENGLISH);
        // fail throws an AssertionFailedError, which is an Error, so the RuntimeException catch
        // below doesn't swallow it, nor a failed assertEquals above.
        fail("a validatedContent with children was merged");
      } catch (RuntimeException e) {
        assertEquals(new NetUIxExceptionTextFormatter().validatedContentCantHaveChildren(), e.getMessage());
      } finally {
        System.clearProperty("netuix-serialization-enabled");
      }
    }
  }

  @Test
  void parserMapsElementsToControlsAndAttributesToProperties() throws Exception {
    String xml = "<n:portal xmlns:n=\"urn:n\" contentType=\"text/xml\"><n:portlet title=\"T\"/><portletInstance/>"
        + "<portionContent/><validatedContent/><titlebar/><delete/><content/><book/></n:portal>";
    JspUIControlFactory factory = new StreamingControlFactoryBuilder().getNetuixControlFactory(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
    assertEquals("text/xml", factory.getContentType());
    // The default parser isn't namespace-aware, so xmlns:n is kept as a property, and book, having
    // no class of its own, becomes a plain UIControl.
    assertEquals("UIControl {xmlns:n=urn:n, contentType=text/xml}\n  Portlet {title=T}\n  PortletInstance {}\n  PortionContent {}\n"
        + "  ValidatedContent {}\n  Titlebar {}\n  Delete {}\n  Content {}\n  UIControl {}\n", render(factory.newInstance()));
    try {
      new StreamingControlFactoryBuilder().getNetuixControlFactory(new ByteArrayInputStream("<portal>".getBytes("UTF-8")), null);
      fail("a malformed file was parsed");
    } catch (SAXParseException expected) {
    }
  }

  @Test
  void malformedIncludeIsLoggedAndPruned() throws Exception {
    write("/includes/broken.pinc", "<portalInclude>");
    write("/portals/broken.portal", "<portal><portionContent contentUri=\"/includes/broken.pinc\"/></portal>");
    final List messages = new ArrayList();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    // A handler on com.bea.netuix collects the messages of both logger classes; it is removed in
    // finally so later tests don't feed it.
    Logger logger = Logger.getLogger("com.bea.netuix");
    logger.addHandler(handler);
    try {
      // The broken include is dropped, leaving only the portal's root.
      assertEquals("UIControl {}\n", render(merge("/broken", "/portals/broken.portal", Locale.ENGLISH)));
    } finally {
      logger.removeHandler(handler);
    }
    // The raw message is compared, which is errorParsingStreamingFile's text; the cause travels
    // separately in the record.
    assertTrue(messages.contains("The file /includes/broken.pinc could not be parsed."), messages.toString());
  }
}
