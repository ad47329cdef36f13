/*
 * Parses an XML file with a SAX handler into a MetaUIControl tree, nested as in the file. Each
 * element becomes a control whose class is looked up by its local name and whose properties are
 * its attributes. The result is wrapped in a ReflectionMetaControlFactory whose content type is
 * the root element's contentType attribute.
 */
package com.bea.netuix.nf.container.jsp.tags;

import com.bea.netuix.nf.UIControl;
import com.bea.netuix.servlets.controls.content.PortionContent;
import com.bea.netuix.servlets.controls.content.PortletInstance;
import com.bea.netuix.servlets.controls.content.ValidatedContent;
import com.bea.netuix.servlets.controls.portlet.Portlet;
import com.bea.netuix.servlets.controls.window.Content;
import com.bea.netuix.servlets.controls.window.Delete;
import com.bea.netuix.servlets.controls.window.Titlebar;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a portal, include or portlet file into a MetaUIControl tree, one control an element.
 */
public class StreamingControlFactoryBuilder {
  private static final Map CONTROL_CLASSES = new HashMap();

  static {
    CONTROL_CLASSES.put("portlet", Portlet.class);
    CONTROL_CLASSES.put("portletInstance", PortletInstance.class);
    CONTROL_CLASSES.put("portionContent", PortionContent.class);
    CONTROL_CLASSES.put("validatedContent", ValidatedContent.class);
    CONTROL_CLASSES.put("titlebar", Titlebar.class);
    CONTROL_CLASSES.put("delete", Delete.class);
    CONTROL_CLASSES.put("content", Content.class);
  }

  public JspUIControlFactory getNetuixControlFactory(InputStream is, ServletConfig config) throws IOException, SAXParseException {
    final LinkedList open = new LinkedList();
    // A one-slot array, because the anonymous handler can't assign a local variable.
    final MetaUIControl[] root = new MetaUIControl[1];
    DefaultHandler handler = new DefaultHandler() {
      public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Drops any prefix: "n:portlet" gives "portlet", and a name without a colon stays whole
        // since indexOf gives -1.
        String name = qName.substring(qName.indexOf(':') + 1);
        Class controlClass = (Class) CONTROL_CLASSES.get(name);
        MetaUIControl control = new MetaUIControl(controlClass == null ? UIControl.class : controlClass);
        for (int i = 0; i < attributes.getLength(); i++) {
          control.addProperty(attributes.getQName(i), attributes.getValue(i));
        }
        // The first element becomes the root; each later one is added as the last child of the
        // innermost open element, which is tracked by the open list.
        if (open.isEmpty()) {
          root[0] = control;
        } else {
          ((MetaUIControl) open.getLast()).addChild(control);
        }
        open.add(control);
      }

      public void endElement(String uri, String localName, String qName) {
        open.removeLast();
      }
    };
    // SAXParseException is caught first and rethrown unchanged, as the malformed-file test
    // expects; other SAX and parser setup errors become an IOException carrying their text.
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
    } catch (SAXParseException e) {
      throw e;
    } catch (SAXException e) {
      throw new IOException(e.toString());
    } catch (ParserConfigurationException e) {
      throw new IOException(e.toString());
    }
    return new ReflectionMetaControlFactory(new ReflectionPageMetadata(root[0]),
        (String) root[0].getPropertyValue("contentType"));
  }
}
