package com.bea.netuix.servlets.manager;

import com.bea.netuix.i18n.NetUIxLogger;
import com.bea.netuix.l10n.NetUIxExceptionTextFormatter;
import com.bea.netuix.logging.NetUILoggerFactory;
import com.bea.netuix.nf.UIContext;
import com.bea.netuix.nf.UIControl;
import com.bea.netuix.nf.container.jsp.JspContext;
import com.bea.netuix.nf.container.jsp.tags.JspUIControlFactory;
import com.bea.netuix.nf.container.jsp.tags.MetaControlFactory;
import com.bea.netuix.nf.container.jsp.tags.MetaUIControl;
import com.bea.netuix.nf.container.jsp.tags.ReflectionMetaControlFactory;
import com.bea.netuix.nf.container.jsp.tags.ReflectionPageMetadata;
import com.bea.netuix.nf.container.jsp.tags.SlimPageMetadata;
import com.bea.netuix.nf.container.jsp.tags.StreamingControlFactoryBuilder;
import com.bea.netuix.servlets.controls.content.PortionContent;
import com.bea.netuix.servlets.controls.content.PortletInstance;
import com.bea.netuix.servlets.controls.content.ValidatedContent;
import com.bea.netuix.servlets.controls.portlet.Portlet;
import com.bea.netuix.servlets.controls.window.Content;
import com.bea.netuix.servlets.controls.window.Delete;
import com.bea.netuix.servlets.controls.window.Titlebar;
import com.bea.netuix.servlets.controls.window.WindowCapabilities;
import com.bea.netuix.servlets.l10n.L10nResourceManager;
import com.bea.netuix.servlets.l10n.ResolvedLocale;
import com.bea.netuix.servlets.util.NetuixApplicationHelper;
import com.bea.netuix.util.ConcurrentHashMap;
import com.bea.p13n.util.debug.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXParseException;

import weblogic.management.descriptors.webappext.JspDescriptorMBean;
import weblogic.servlet.internal.WebAppServletContext;

public class SingleFileProcessor {
  private static final Debug debug = Debug.getInstance(SingleFileProcessor.class);

  private static final int MAX_ITERATIONS_DEFAULT = 20;

  private ServletConfig servletConfig;
  private WebAppServletContext servletContext;
  private int maxIterations;
  private Map factoryMap = new ConcurrentHashMap();
  private Map rawFactoryMap = new ConcurrentHashMap();
  private int reloadCheckMillis = -1;

  private static final String RAW_KEY_DECORATOR = "?rawFile=";
  
  private static final String MERGED_KEY_DECORATOR = "?mergedFile=";
  
  private static final String CONTENT_URI_ATTRIBUTE = "contentUri";

  private static SingleFileProcessor instance = null;
  
  private String defaultContentType = null;

  /**
   * Reads the iteration limit and the JSP descriptor settings of the application.
   * 
   * @param config A reference to the servlet configuration for the servlet deployment
   */
  protected SingleFileProcessor(ServletConfig config) {
    servletConfig = config;
    servletContext = (WebAppServletContext) servletConfig.getServletContext();

    maxIterations = MAX_ITERATIONS_DEFAULT;
    try {
      // An unparseable value is ignored by the catch below, and the default of 20 passes stays.
      String sValue = System.getProperty("netuix-pinc-disassembler-iterations");
      if (sValue != null) {
        maxIterations = Integer.parseInt(sValue);
        if (debug.ON) {
          debug.out("iterations from system property: " + maxIterations);
        }
      }
    } catch (Exception ignore) {
      // do nothing, using default set above
    }
    
    // grab the jsp descriptor for this application
    String defaultEncoding = null;
    JspDescriptorMBean jspDescriptor = NetuixApplicationHelper.getJspDescriptor(servletContext.getName());
    if (jspDescriptor != null)
    {
      // pageCheckSeconds is converted to milliseconds, so 5 becomes 5000. A descriptor value of -1
      // gives -1000, which disables reload checks.
      reloadCheckMillis = NetuixApplicationHelper.getJspDescriptor(servletContext.getName()).getPageCheckSeconds() * 1000;
      if(debug.ON) {debug.out("reloadCheckMillis: " + reloadCheckMillis);}
      defaultEncoding = NetuixApplicationHelper.getJspDescriptor(servletContext.getName()).getEncoding();
    } else {
      NetUIxLogger.jspDescriptorNotFound(servletContext.getName());
    }
    
    // For example, the encoding UTF-8 yields "text/html;charset=UTF-8". With no encoding the type
    // is plain "text/html".
    if(defaultEncoding != null)
      defaultContentType = "text/html;charset=" + defaultEncoding;
    else
      defaultContentType = "text/html";
  }
  
  /**
   * Retrieve the instance of the SingleFileProcessor.  This method creates an 
   * instance of the SingleFileProcessor with the passed-in servlet configuration
   * if it has not already been created.  If it has been created, then it returns the
   * instance.
   * @param config the ServletConfig necessary for instantiating the SingleFileProcessor
   * @return an instance of the SingleFileProcessor
   */
  public static SingleFileProcessor getInstance(ServletConfig config)
  {
    // The lock is on the class, so concurrent callers create one instance. Once the instance
    // exists, later configs are ignored.
    synchronized(SingleFileProcessor.class)
    {
      if(instance == null)
      {
        if(debug.ON) debug.out("Creating an instance");
        instance = new SingleFileProcessor(config);
      }
    }
    return instance;
  }
  
  public static JspUIControlFactory getMergedControlFactoryFromFile(String filename)
  {
	  // Returns null until getInstance has created the processor.
	  if(instance == null) return null;
	  
	  Set entries = instance.factoryMap.entrySet();

	    // look for a merged entry whose key ends with the merged marker and the given file name
	    Iterator iterator = entries.iterator();
	    String requiredKey = null;
	    while (iterator.hasNext()) {
	        Map.Entry entry = ((Map.Entry) iterator.next());
	        String key = (String) entry.getKey();
	        if(debug.ON)
	        {
	        	debug.out("The key is <" + key + ">");
	        }
	        // Keys look like requestPattern + "?mergedFile=" + filename. For example, "/p" and
	        // "/a.portal" give "/p?mergedFile=/a.portal". If several patterns match, the last one
	        // in iteration order wins.
	        if(key.endsWith(MERGED_KEY_DECORATOR + filename) && (key.indexOf(MERGED_KEY_DECORATOR) > -1))
	        {
	        	if(debug.ON)
	        	{
	        		debug.out("The key found for the given file <" + filename + "> the key is <" + key + ">");
	        	}
	        	requiredKey = key;
	        }
	    }
	    
	    JspUIControlFactory jspUIControlFactory = null;
	    if(requiredKey != null)
	    {
	    	MergedControlFactory mergedControlFactory = (MergedControlFactory) instance.factoryMap.get(requiredKey);
	    	
	    	jspUIControlFactory = mergedControlFactory.controlFactory;
	    }
	    
	    return jspUIControlFactory;
  }
  
  /**
   * Merges a multi-file control from one or more sub-files
   * @param requestPattern the UIControl request pattern
   * @param uiContext the context for the jsp
   * @param filename the file name passed in by the TagHandler
   * @param request the requst passed in from jsp
   * @param response the response passed in from jsp
   * @param setContentType if set auto-sets the content type of the document
   * @return a UIControl object constructed from the corresponding file
   * @throws IOException if the file cannot be read
   */
  public UIControl getMergedControlFromFile(String requestPattern, UIContext uiContext, String filename, HttpServletRequest request, HttpServletResponse response, boolean setContentType) throws IOException, ServletException {
    // The "?mergedFile=" marker keeps merged entries apart from raw ones, so the same file can be
    // cached both ways.
    String key = requestPattern + MERGED_KEY_DECORATOR + filename;

    MergedControlFactory rootMcf = (MergedControlFactory) factoryMap.get(key);
    if (rootMcf != null && reloadCheckMillis >= 0) {
      long now = System.currentTimeMillis();
      // check if we should see if the target files have been changed
      if(now > (rootMcf.lastChecked + reloadCheckMillis) ) {
        if (rootMcf.isStale())
          rootMcf = null;
        else
          rootMcf.lastChecked = now;
      }
    }

    if (rootMcf == null) {
      // need to merge from sub-files
      if ( AppDescriptor.getInstance().isSerializationEnabled() ) {
        // If serialization is turned on, create a new mcf based on an UIControl root,
        // otherwise create a new mcf based on a MetaUIControl.
        
        // for serialization on
        MergedControlFactory rawRootMcf = getControlFactoryFromFile(requestPattern, filename, response, setContentType, true);
        if (rawRootMcf == null) return null;
        // This copy is edited in place by the passes and later wrapped as the cached slim
        // metadata.
        UIControl root = rawRootMcf.controlFactory.newInstance();
        
        LinkedList stack = new LinkedList();
        boolean controlChanged = false;
        // Passes repeat until one makes no change or maxIterations is reached. A negative limit
        // from the system property means no pass runs and the raw tree is used.
        for (int i = 0; i < maxIterations; ++i) {
          stack.clear();
          stack.add(root);
          
          while (stack.size() > 0) {
            UIControl control = (UIControl) stack.removeLast();
            for (int j = 0, numChildren = control.getChildCount(); j < numChildren; j++) {
              UIControl child = control.getChild(j);
              // Each pass swaps content references for their parsed trees but does not push the
              // swapped-in subtree. References nested inside an included file are therefore
              // expanded on the next pass. This means the include depth is bounded by
              // maxIterations.
              if (child instanceof ValidatedContent) {
                // This check sits outside the try block, so the RuntimeException is not turned
                // into pruning. It aborts the whole merge.
                if (child.getChildCount() > 0) {
                  throw new RuntimeException(new NetUIxExceptionTextFormatter().validatedContentCantHaveChildren());
                }
                // expand this validated content reference
                ValidatedContent vc = (ValidatedContent) child;
                vc.initializeRoot(uiContext);
                try {
                  
                  URL url = servletContext.getResource(vc.getContentUri());
                  if (rootMcf == null) rootMcf = new MergedControlFactory();
                  rootMcf.addFile(vc.getContentUri(), new File(url.getFile()));
                  
                  vc.validateContent();

                  UIControl childTree = getControlFromFile(requestPattern, vc.getContentUri(), request, response, false, true);

                  control.setChild(j, childTree);
                  controlChanged = true;
                } catch (Exception e) {
                  // this content didn't make it through validation,
                  // we have to prune the tree up to this node
                  
                  control.removeChild(j);
                  // After removeChild the following sibling shifts into slot j. Decrementing both
                  // j and the bound makes the loop visit that sibling next without running past
                  // the end. For example, with 3 children and removal at j=1, the old child 2 is
                  // visited as j=1 with a bound of 2.
                  --numChildren;
                  --j;
                  controlChanged = true;
                  
                  NetUIxLogger.invalidValidatedContentControl(vc.getContentUri(), e);
                }
              } else if (child instanceof PortionContent) {

                PortionContent pc = (PortionContent) child;

                pc.initializeRoot(uiContext);
                try {
                  
                  URL url = servletContext.getResource(pc.getContentUri());
                  if (rootMcf == null) rootMcf = new MergedControlFactory();
                  rootMcf.addFile(pc.getContentUri(), new File(url.getFile()));
                  
                  // PortionContent has no special tests

                  UIControl childTree = getControlFromFile(requestPattern, pc.getContentUri(), request, response, false, true);

                  control.setChild(j, childTree);
                  controlChanged = true;
                } catch (Exception e) {
                  // we can't get anything for this PortionContent,
                  // we have to prune the tree up to this node
                  control.removeChild(j);
                  --numChildren;
                  --j;
                  controlChanged = true;
                  
                  NetUIxLogger.logTaskException("getMergedControlFromFile", "SingleFileProcessor", e);
                } // try-catch
              } else if (child instanceof PortletInstance) {
                try {
                  ResolvedLocale rLocale = new ResolvedLocale();
                    
                  PortletInstance portletInstance = (PortletInstance) child;
                  String decodedContentUri =
                    URLDecoder.decode(portletInstance.getContentUri(), servletContext.getDefaultEncoding());
                  // resolve may localize the URI and fills rLocale, which is later copied onto the
                  // portlet.
                  decodedContentUri = L10nResourceManager.getInstance(servletContext).resolve(decodedContentUri, request, rLocale);

                  MergedControlFactory portletFactory =
                    getControlFactoryFromFile(requestPattern, decodedContentUri, response, false, false);
                  if (portletFactory != null) {
                    // It found it!

                    URL url = servletContext.getResource(decodedContentUri);
                    if (rootMcf == null) rootMcf = new MergedControlFactory();
                    rootMcf.addFile(decodedContentUri, new File(url.getFile()));
                    
                    // Make a tmp copy of that tree, we'll pull the portlet off of
                    // that and wing it
                    UIControl controlTreeRoot = portletFactory.controlFactory.newInstance();
                    // A portlet file is expected to hold the Portlet as child 0 of its parsed
                    // root. Only that child is grafted in.
                    UIControl controlContent = controlTreeRoot.getChild(0);

                    assert (controlContent instanceof Portlet):
                      "The control tree constructed from the content found at "
                      + portletInstance.getContentUri()
                      + " is not a valid Portlet.  Please verify that the portlet conforms to the schema.";

                    Portlet portlet = (Portlet) controlContent;

                    // Per-instance attributes and the resolved locale are applied to the grafted
                    // portlet.
                    PortletInstance.setUpPortlet(portlet, portletInstance, rLocale);

                    control.setChild(j, controlContent);
                    controlChanged = true;
                  } else {
                    NetUIxLogger.portletContentMissing(portletInstance.getContentUri());
                    
                    // Missing portlet content is replaced with a placeholder showing a deleted
                    // portlet. No exception is raised, so the page still renders.
                    Portlet portlet = Portlet.createDeletedPortletDisplay();
                    PortletInstance.setUpPortlet(portlet, portletInstance, rLocale);
                    control.setChild(j, portlet);
                    
                    // we need to add this file that doesn't exist to the mcf
                    if (rootMcf == null) rootMcf = new MergedControlFactory();
                    // This records the missing URI with no file so that isStale notices when it
                    // appears.
                    rootMcf.addFile(portletInstance.getContentUri(), null);
                  }
                } catch (Throwable e) {
                  // Any Throwable leaves the PortletInstance child in place and does not set
                  // controlChanged, so the tree keeps the unexpanded reference.
                  NetUIxLogger.logTaskException("PortletInstance Replacement", getClass().getName(), e);
                }

              } else {
                stack.add(child);
              }
            } // end for each child in the control
          } // end while there are controls in the stack
          if (controlChanged) {
            controlChanged = false;
          } else {
            break;
          }
        } // endfor iterations

        // rootMcf is only created when some reference was processed. With none, the raw factory
        // itself is cached under the merged key.
        if (rootMcf == null) {
          rootMcf = rawRootMcf;
        } else {
          // we need to swap the root element for a finalized version ie streaming -> slim
          rootMcf.controlFactory = new MetaControlFactory(new SlimPageMetadata(root), rawRootMcf.controlFactory.getContentType());
          // since we'll be storing a validated version, add this guy to the
          // dependency list (that last))
          URL url = servletContext.getResource(filename);
          // The top-level file is added after all sub-files, so every file that built the merged
          // tree is tracked for staleness.
          rootMcf.addFile(filename, new File(url.getFile()));
        }
        factoryMap.put(key, rootMcf);
        
      } else {
        // serialization disabled
        MergedControlFactory rawRootMcf = getControlFactoryFromFile(requestPattern, filename, response, setContentType, true);
        if (rawRootMcf == null)
          return null;

        // The serialization-off path assumes the raw factory is a ReflectionMetaControlFactory and
        // works on its meta tree.
        MetaUIControl root = ((ReflectionMetaControlFactory) rawRootMcf.controlFactory).getMetaRoot();

        // at this point we have a meta root that we can work with
        
        LinkedList stack = new LinkedList();
        boolean controlChanged = false;

        for (int i = 0; i < maxIterations; ++i) {
          stack.clear();
          stack.add(root);

          while (stack.size() > 0) {

            MetaUIControl control = (MetaUIControl) stack.removeLast();
            for (int j = 0, numChildren = control.getChildren().size(); j < numChildren; j++) {
              MetaUIControl child = (MetaUIControl) control.getChildren().get(j);

              if (ValidatedContent.class.isAssignableFrom(child.getControlClass())) {
                if (child.getChildren().size() > 0) {
                  throw new RuntimeException(new NetUIxExceptionTextFormatter().validatedContentCantHaveChildren());
                }
                String uri = null;
                try {
                  // lookup this file
                  uri = (String) child.getPropertyValue(CONTENT_URI_ATTRIBUTE);
                  
                  URL url = servletContext.getResource(uri);
                  if (rootMcf == null) rootMcf = new MergedControlFactory();
                  rootMcf.addFile(uri, new File(url.getFile()));

                  ValidatedContent.validateContent(uri, (JspContext) uiContext);

                  MergedControlFactory childMcf = getControlFactoryFromFile(requestPattern, uri, response, false, false);
                  // A copy is grafted so that later edits of this tree do not alter the cached
                  // sub-file factory.
                  MetaUIControl childTree = ((ReflectionMetaControlFactory) childMcf.controlFactory).getMetaRoot().copy();
                  control.getChildren().set(j, childTree);
                  controlChanged = true;
                } catch (Exception e) {
                  // this content didn't make it through validation,
                  // we have to prune the tree up to this node
                  
                  control.getChildren().remove(j);
                  --numChildren;
                  --j;
                  controlChanged = true;
                  
                  NetUIxLogger.invalidValidatedContentControl(uri, e);
                }
              } else if (child.getControlClass().equals(PortionContent.class)) {
                String uri = null;
                try {
                  uri = (String) child.getPropertyValue(CONTENT_URI_ATTRIBUTE);
                  
                  URL url = servletContext.getResource(uri);
                  if (rootMcf == null) rootMcf = new MergedControlFactory();
                  rootMcf.addFile(uri, new File(url.getFile()));
                  
                  // PortionContent has no special tests

                  MergedControlFactory childMcf = getControlFactoryFromFile(requestPattern, uri, response, false, false);
                  MetaUIControl childTree = ((ReflectionMetaControlFactory) childMcf.controlFactory).getMetaRoot().copy();
                  control.getChildren().set(j, childTree);
                  controlChanged = true;
                } catch (Exception e) {
                  // we can't get anything for this PortionContent,
                  // we have to prune the tree up to this node
                  
                  control.getChildren().remove(j);
                  --numChildren;
                  --j;
                  controlChanged = true;
                  
                  NetUIxLogger.invalidValidatedContentControl(uri, e);
                }

              } else if (child.getControlClass().equals(PortletInstance.class)) {

                try { 
                  String uri = (String) child.getPropertyValue(CONTENT_URI_ATTRIBUTE);
                      
                  ResolvedLocale rLocale = new ResolvedLocale();
                  String decodedContentUri =
                    URLDecoder.decode(uri, servletContext.getDefaultEncoding());
                  decodedContentUri = L10nResourceManager.getInstance(servletContext).resolve(decodedContentUri, request, rLocale);

                  MergedControlFactory childMcf =
                    getControlFactoryFromFile(requestPattern, decodedContentUri, response, false, false);
                  if (childMcf != null) {
                    // It found it!

                    URL url = servletContext.getResource(decodedContentUri);
                    if (rootMcf == null) rootMcf = new MergedControlFactory();
                    rootMcf.addFile(decodedContentUri, new File(url.getFile()));
                    
                    // Make a tmp copy of that tree, we'll pull the portlet off of
                    // that and wing it
                    MetaUIControl controlTreeRoot = ((ReflectionMetaControlFactory) childMcf.controlFactory).getMetaRoot();
                    // Only the first child is copied, which leaves the cached portlet file tree
                    // untouched.
                    MetaUIControl portlet = ((MetaUIControl) controlTreeRoot.getChildren().get(0)).copy();

                    assert (Portlet.class.isAssignableFrom(portlet.getControlClass())):
                      "The control tree constructed from the content found at "
                      + uri
                      + " is not a valid Portlet.  Please verify that the portlet conforms to the schema.";

                    // set up portlet with the properties from the PortletInstance
                    setUpPortlet(portlet, child, rLocale);

                    control.getChildren().set(j, portlet);
                    controlChanged = true;
                  } else {
                    NetUIxLogger.portletContentMissing(uri);
                    
                    MetaUIControl portlet = SingleFileProcessor.createDeletedPortletDisplay();
                    setUpPortlet(portlet, child, rLocale);
                    control.getChildren().set(j, portlet);
                    
                    // we need to add this file that doesn't exist to the mcf
                    if (rootMcf == null) rootMcf = new MergedControlFactory();
                    // Null file: this marks a dependency on content that does not exist yet.
                    rootMcf.addFile(uri, null);

                  }
                } catch (Throwable e) {
                    NetUIxLogger.logTaskException("PortletInstance Replacement", getClass().getName(), e);
                }
              } else {
                // The child does not need special processing,
                // so just stick it on the stack to be traversed later
                stack.add(child);
              } // endif

            } // end for each child in the control
          } // end while there are controls in the stack

          if (controlChanged) {
            controlChanged = false;
          } else {
            break;
          }
        } // endfor iterations

        if (rootMcf == null) {
          rootMcf = rawRootMcf;
        } else {
          // we need to swap the root element for a finalized version
          rootMcf.controlFactory = new ReflectionMetaControlFactory(new ReflectionPageMetadata(root), rawRootMcf.controlFactory
                  .getContentType());
          // since we'll be storing a validated version, add this guy to the
          // dependency list (that last))
          URL url = servletContext.getResource(filename);
          rootMcf.addFile(filename, new File(url.getFile()));
        }
        // The entry is replaced whole. A stale entry was discarded above, so this rebuild takes
        // its place.
        factoryMap.put(key, rootMcf);
      } // end if serialization enabled
    } // end if rootMcf is null

    // do the content type
    if (setContentType && !response.containsHeader("Content-Type")) {
      String contentType = rootMcf.controlFactory.getContentType();
      if (contentType == null)
      {
        contentType = defaultContentType;
      }
      setContentType(response, contentType);
    }

    // Callers always get a fresh instance, never the cached tree.
    return rootMcf.controlFactory.newInstance();
  }
  
  /**
   * Retrieves the UIControl version of the file, either as a new copy built from the
   * cached factory or as the factory's own root.
   * @param requestPattern the UIControl request pattern
   * @param filename the file name passed in by the TagHandler
   * @param request the requst passed in from jsp
   * @param response the response passed in from jsp
   * @param setContentType if set auto-sets the content type of the document
   * @param makeCopy if set returns a new instance instead of the factory root
   * @return a UIControl object constructed from the corresponding file
   * @throws IOException if there are problems parsing the content from the file
   */
  private UIControl getControlFromFile(String requestPattern, String filename, HttpServletRequest request, HttpServletResponse response, boolean setContentType, boolean makeCopy) throws IOException {
    // A null file name is logged and yields null instead of a lookup.
    if (filename == null) {
      NetUILoggerFactory.getLogger().log("com.bea.netuix.i18n.NetUILogger",
              "nullFileName", requestPattern, String.class);
      return null;
    }
    MutableBoolean reloadedFromSource = new MutableBoolean(false);

    MergedControlFactory mcf =
      getControlFactoryFromFile(requestPattern, filename, response, setContentType, reloadedFromSource, false);

    UIControl tree = null;
    // makeCopy gives an independent tree built for this request. Otherwise the factory's shared
    // root is returned.
    if (makeCopy) {
      tree = mcf.controlFactory.newInstance(request);
    } else {
      tree = (UIControl) mcf.controlFactory.getFactoryRoot();
    }
    // This tells the tree whether its factory was just parsed from source rather than served from
    // the cache.
    tree.setIsLoadedFromFreshSource(reloadedFromSource.value);
    
    return tree;
  }

  /**
   * Retrieves the MergedControlFactory version of the file.  You can always
   * use getControlFactoryFromFile(requestPattern, filename, response, false, false).
   * @param requestPattern the UIControl request pattern
   * @param filename the file name passed in by the TagHandler
   * @param response the response passed in from jsp
   * @param setContentType if set auto-sets the content type of the document
   * @param forceReload if we want to ignore the cache and reload straight from the file
   * @return a MergedControlFactory object constructed from the corresponding file
   * @throws IOException if there are problems parsing the content from the file
   */
  private MergedControlFactory getControlFactoryFromFile(String requestPattern, String filename, HttpServletResponse response, boolean setContentType, boolean forceReload) throws IOException {
    return getControlFactoryFromFile(requestPattern, filename, response, setContentType, new MutableBoolean(false), forceReload);
  }
  /**
   * Retrieves the MergedControlFactory version of the file.  You can always
   * use getControlFactoryFromFile(requestPattern, filename, response, false, false).
   * @param requestPattern the UIControl request pattern
   * @param filename the file name passed in by the TagHandler
   * @param response the response passed in from jsp
   * @param setContentType if set auto-sets the content type of the document
   * @param reloadedFromSource flag to be set to true if we loaded from the original source, not from the cache
   * @param forceReload if we want to ignore the cache and reload straight from the file
   * @return a MergedControlFactory object constructed from the corresponding file
   * @throws IOException if there are problems parsing the content from the file
   */
  private MergedControlFactory getControlFactoryFromFile(String requestPattern, String filename, HttpServletResponse response, boolean setContentType, MutableBoolean reloadedFromSource, boolean forceReload) throws IOException {
    // Raw keys use "?rawFile=" and live in rawFactoryMap, separate from merged results.
    String key = requestPattern + RAW_KEY_DECORATOR + filename;

    MergedControlFactory mcf = (MergedControlFactory) rawFactoryMap.get(key);

    long now = System.currentTimeMillis();
    
    // check if we should see if the target file has been changed
    if ((mcf != null) && (!forceReload)
        && (now > (mcf.lastChecked + reloadCheckMillis))
        && (reloadCheckMillis >= 0)) {
      if (mcf.isStale()) {
        mcf = null;
      } else {
        mcf.lastChecked = now;
      }
    }

    // forceReload skips the cache but still stores the newly parsed factory, replacing any
    // existing entry.
    if( (mcf == null) || forceReload) {
      // need to load from file
      URL url = servletContext.getResource( filename );
      // An unresolvable resource returns null, and callers treat null as not found.
      if(url == null) {
          NetUILoggerFactory.getLogger().log("com.bea.netuix.i18n.NetUILogger",
                  "streamingFileNotFound", filename, String.class);
        return null;
      } 
      InputStream is = servletContext.getResourceAsStream( filename );
      if(is == null) {
          NetUILoggerFactory.getLogger().log("com.bea.netuix.i18n.NetUILogger",
                  "streamingFileNotFound", filename, String.class);
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return null;
      }
      mcf = new MergedControlFactory();
      StreamingControlFactoryBuilder sf = new StreamingControlFactoryBuilder();
      try {
        mcf.controlFactory = sf.getNetuixControlFactory(is, servletConfig);
      } catch (SAXParseException se)
      {
        // file contained unparseable content - log an error, not die
          NetUILoggerFactory.getLogger().log("com.bea.netuix.i18n.NetUILogger",
          "errorParsingStreamingFile", new Object[] {filename, se}, new Class[] {String.class, Throwable.class});
        // A parse error is logged and yields null rather than propagating.
        return null;
      }
      // This tells the caller the result came from source, not the cache.
      reloadedFromSource.value = true;
      mcf.lastChecked = now;
      // The raw factory depends only on its own file.
      mcf.addFile(filename, new File(url.getFile()));
      rawFactoryMap.put(key, mcf);
    }

    // do the content type
    if(setContentType && !response.containsHeader("Content-Type")) {
      String contentType = mcf.controlFactory.getContentType();
      if(contentType == null)
      {
    	  contentType = defaultContentType;
      }
      setContentType(response, contentType);
    }

    return mcf;
  }

  private void setContentType(HttpServletResponse response, String contentType) {
    response.setContentType(contentType);
  }

  /**
   * Only non-empty values from the instance are copied, so the portlet file's own values remain as
   * defaults.
   */
  private void setUpPortlet(MetaUIControl portlet, MetaUIControl portletInstance, ResolvedLocale rLocale) {
    String title = (String) portletInstance.getPropertyValue("title");
    if (title != null && title.length() > 0) {
      portlet.setProperty("title", title);
    }

    String instanceId = (String) portletInstance.getPropertyValue("instanceId");
    if (instanceId != null && instanceId.length() > 0) {
      portlet.setProperty("instanceId", instanceId);
    }

    String orientation = (String) portletInstance.getPropertyValue("orientation");
    if (orientation != null && orientation.length() > 0) {
      portlet.setProperty("orientation", orientation);
    }
    
    String label = (String) portletInstance.getPropertyValue("instanceLabel");
    if (label != null && label.length() > 0) {
      portlet.setProperty("instanceLabel", label);
    }

    String portletUri = (String) portletInstance.getPropertyValue(CONTENT_URI_ATTRIBUTE);
    if (portletUri != null && portletUri.length() > 0) {
      portlet.setProperty("portletUri", portletUri);
    }

    // overwrite the markuptype with what was in the PortletInstance
    portlet.setProperty("markupType", portletInstance.getPropertyValue("markupType"));
    if(rLocale.getLocale() != null)
      portlet.setProperty("resolvedLocaleString", rLocale.getLocale().toString());

    // overwrite customizations if defaultMinimized is set
    if(portletInstance.getPropertyValue("defaultMinimized") != null)
      portlet.setProperty("defaultMinimized", portletInstance.getPropertyValue("defaultMinimized"));
  }

  /**
   * This builds a placeholder portlet with a titlebar holding a delete control and empty content.
   * It is used when the content of a PortletInstance cannot be found.
   */
  public static MetaUIControl createDeletedPortletDisplay() {
    // Build this:
    /* <Portlet deleted="true" windowStateString="NORMAL">
     *   <Titlebar>
     *     <Delete/>
     *   </Titlebar>
     *   <Content/>
     * </Portlet>
     */
    MetaUIControl portlet = new MetaUIControl(Portlet.class);

    portlet.addProperty("deleted", "true");
    
    portlet.addProperty("windowStateString", WindowCapabilities.NORMAL.getName());

    MetaUIControl titlebar = new MetaUIControl(Titlebar.class);
    MetaUIControl delete = new MetaUIControl(Delete.class);
    titlebar.addChild(delete);
    portlet.addChild(titlebar);
    
    MetaUIControl content = new MetaUIControl(Content.class);
    portlet.addChild(content);

    return portlet;
  }

  /**
   * This holds a cached factory plus every file URI it was built from, for reload checks.
   */
  private class MergedControlFactory {
    Map dependentFiles = new HashMap();
    JspUIControlFactory controlFactory;
    /**
     * This starts at construction, so files changed later than this time make the entry stale.
     */
    long lastChecked = System.currentTimeMillis();

    MergedControlFactory() {
    }

    void addFile(String uri, File f) {
      dependentFiles.put(uri, f);
    }

    boolean isStale() {
  	    Set entries = dependentFiles.entrySet();

    	    // stale if a missing file has appeared, or a known file is gone or changed
    	    Iterator iterator = entries.iterator();
    	    while (iterator.hasNext()) {
    	        Map.Entry entry = ((Map.Entry) iterator.next());
    	        File file = (File) entry.getValue();
    	        if (file == null) {
    	          String key = (String) entry.getKey();
    	          URL url = servletContext.getResource(key);
    	          if (url != null) {
    	            return true;
    	          }
    	        } else if (!file.exists() || file.lastModified() > lastChecked) {
    	          return true;
    	        }
    	    }
    	    return false;
    }

  }

  /**
   * This lets a callee report back whether a factory was reloaded from source.
   */
  private class MutableBoolean {
    MutableBoolean(boolean val) {
      value = val;
    }
    boolean value;
  }

}
