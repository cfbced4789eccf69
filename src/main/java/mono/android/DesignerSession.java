/*
 * Hosts one layout-rendering session for a project and answers the designer messages that
 * processMessage receives for it. Initialize has to arrive before the others, because it assigns
 * layoutLibrary and builds what every other handler reads: the configured resource maps, the
 * synthesized theme, the resolver, the HardwareConfig and the image provider. Load creates the
 * RenderSession. View edits (insert, replace, remove, properties, scroll) then locate views by
 * their cookies and mutate that session, and RenderLayout renders it to PNG bytes along with a
 * tree of view bounds. Unload disposes the session, the image providers and the listener and
 * project registrations.
 */
package mono.android;

import com.android.ide.common.api.IAttributeInfo;
import com.android.ide.common.rendering.LayoutLibrary;
import com.android.ide.common.rendering.api.Capability;
import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.HardwareConfig;
import com.android.ide.common.rendering.api.IImageFactory;
import com.android.ide.common.rendering.api.ItemResourceValue;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.rendering.api.StyleResourceValue;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.ide.common.resources.ResourceItem;
import com.android.ide.common.resources.ResourceRepository;
import com.android.ide.common.resources.ResourceResolver;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.ide.common.resources.configuration.FolderConfiguration;
import com.android.ide.common.resources.configuration.ResourceQualifier;
import com.android.resources.Density;
import com.android.resources.ResourceType;
import com.objectplanet.image.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with HostProcessConnection as a listener from the constructor onward. getTarget
 * reports id as this listener's target, and processMessage handles the messages.
 */
public class DesignerSession extends MessageListener {

    /**
     * Zero-length result shared by every path that produces no image: indirect or layout-only
     * rendering, and a renderXml root tree that can't be used.
     */
    final static byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /**
     * Timeout in milliseconds that renderInternal passes to RenderSession.render.
     */
    final static long DEFAULT_LOCK_TIMEOUT = 250; // ms

    /**
     * Static monitor shared by every instance, so only one session at a time can clear the render
     * context and swap its layoutlib in initialize.
     */
    static Object layoutLibInitLock = new Object();

    String id;
    Project project;
    /**
     * Live session created by load. It is null before the first Load, after a Load whose XML fails
     * to parse, and after unload; each Load disposes the previous one.
     */
    RenderSession session;
    /**
     * Resolver over the project and framework maps with the synthesized theme selected. It is
     * rebuilt on every initialize and shared by load, renderXml, renderDrawable and the resource
     * queries.
     */
    ResourceResolver renderResources;

    ResourceRepository frameworkResources;
    /**
     * Project resources configured for defaultConfig and keyed by type. Its STYLE map also
     * receives the synthesized theme built in initialize.
     */
    Map<ResourceType, ResourceValueMap> projectResourcesMap;
    Map<ResourceType, ResourceValueMap> frameworkResourcesMap;
    String theme;
    boolean isProjectTheme;
    boolean isAppCompatTheme;
    /**
     * Theme attribute definitions of the rendering target, scanned by getResources to find
     * attributes that can hold a given resource type.
     */
    List<IAttributeInfo> themeAttrs;
    boolean forceNoDecor;

    boolean layoutOnly;

    int screenWidth;
    int screenHeight;
    Density density;
    float xdpi;
    float ydpi;
    int minSdkVersion;
    int targetSdkVersion;
    /**
     * SDK level of the loaded layoutlib. It starts at 0, so the first initialize that requests any
     * other level loads a library.
     */
    int renderingSdkVersion;

    /**
     * Built from the caller's qualifiers in initialize. It selects configured resource values and
     * supplies screen size, orientation and roundness to every HardwareConfig made here.
     */
    FolderConfiguration defaultConfig;
    LayoutLibrary layoutLibrary;
    SessionProjectCallback projectCallback;
    /**
     * Last scroll offset per view id for each axis. updateScrollOffsets replays them after load,
     * insertion or replacement sets offsetsChanged.
     */
    Map<String, Integer> scrollXOffsets;
    Map<String, Integer> scrollYOffsets;
    boolean offsetsChanged;
    HardwareConfig hardwareConfig;

    RenderSessionHelper renderSessionHelper;
    /**
     * Whichever factory load handed to the session: surfaceImageFactory for indirect rendering,
     * fixedImageFactory when isXamarinFormsDesigner is set, otherwise imageProviderFactory.
     */
    IImageFactory currentImageFactory;
    /**
     * Provider sized to the current screen, created per initialize. The previous one is disposed
     * only after its replacement exists.
     */
    IImageProvider imageProviderFactory;
    IImageFactory fixedImageFactory;
    /**
     * Platform surface provider created by reflection. It is null when creation failed or
     * canBeUsed returned false, and that disables indirect rendering.
     */
    IImageProvider surfaceImageFactory;

    boolean enableCustomComponents;
    boolean isXamarinFormsDesigner;

    /**
     * Requested through Initialize. It only takes effect when surfaceImageFactory exists; see
     * indirectRenderingEnabled.
     */
    boolean useIndirectRendering;

    /**
     * Registers with HostProcessConnection, creates the per-session helper, callback and empty
     * scroll maps, then probes for a surface provider. Resource, theme and layoutlib state stay
     * empty until initialize runs.
     */
    public DesignerSession(String id, Project project) {
        super(true);

        this.id = id;
        this.project = project;
        enableCustomComponents = AndroidDesignerHost.getDefaultEnableCustomComponents();

        HostProcessConnection.addListener(this);

        renderSessionHelper = new RenderSessionHelper();
        projectCallback = new SessionProjectCallback(project, this);
        scrollXOffsets = new HashMap<String, Integer>();
        scrollYOffsets = new HashMap<String, Integer>();

        fixedImageFactory = new FixedImageFactory();

        initializePlatformSpecific();
    }

    /**
     * Chooses the provider class by OS, D3DImageFactory on Windows and IOSurfaceImageFactory
     * otherwise, and builds it through its constructor that takes this session. Any exception,
     * including the class being absent, is logged and leaves surfaceImageFactory null; null then
     * produces the "No indirect rendering" log.
     */
    void initializePlatformSpecific()
    {
        try
        {
            String name = "mono.android.IOSurfaceImageFactory";

            if (JniHelper.getCurrentOS() == JniHelper.OS.Windows)
                name = "mono.android.D3DImageFactory";

            // Loading by name means a class that isn't present surfaces as an exception caught
            // below instead of a link failure.
            surfaceImageFactory = (IImageProvider)Class.forName(name).getConstructor(DesignerSession.class).newInstance(this);

            if (!surfaceImageFactory.canBeUsed())
                surfaceImageFactory = null;

            HostProcessConnection.logInfo("Indirect rendering available");
        }
        catch (Exception ex)
        {
            HostProcessConnection.logError(ex);
        }

        if (surfaceImageFactory == null)
            HostProcessConnection.logInfo("No indirect rendering available");
    }

    @Override
    public String toString() {
        return String.format("DesignerSession(%s for %s)", id, project.toString());
    }

    /**
     * Boxed parameters are unboxed directly. A missing key for a boolean, int or float field, or a
     * missing extraThemeAttributes map, therefore throws NullPointerException partway through,
     * leaving earlier fields already updated.
     */
    public void initialize(Map<String, Object> parameters) throws DesignerException
    {
        defaultConfig = new FolderConfiguration();
        defaultConfig.createDefault();

        @SuppressWarnings("unchecked")
        Map<String, String> qualifiers = (Map<String, String>)parameters.get("qualifiers");

        if (qualifiers != null)
        {
            // Each qualifier is matched by its class simple name, and its value is applied with
            // checkAndSet. Qualifiers with no entry in the map keep the values from createDefault.
            for (ResourceQualifier qualifier: defaultConfig.getQualifiers())
            {
                String key = qualifier.getClass().getSimpleName();
                String value = qualifiers.get(key);
                if (value != null)
                {
                    qualifier.checkAndSet(value, defaultConfig);
                }
            }
        }

        int requestedRenderingSdkVersion = (Integer)parameters.get("renderingSdkVersion");

        // The layoutlib is swapped only when the requested SDK differs. renderingSdkVersion is
        // updated only after the target is found and supports RENDER, so either DesignerException
        // leaves the recorded version unchanged and the next initialize tries the swap again.
        if (requestedRenderingSdkVersion != renderingSdkVersion)
        {
            synchronized (layoutLibInitLock)
            {
                renderSessionHelper.clearContext();

				AndroidTarget renderingTarget = AndroidDesignerHost.getAndroidTarget (requestedRenderingSdkVersion);

				if (renderingTarget == null)
                    throw new DesignerException("Android version not installed");

				layoutLibrary = renderingTarget.getLayoutLibrary ();
                if (!layoutLibrary.supports(Capability.RENDER))
                    throw new DesignerException("Android version not supported by the designer");

                HostProcessConnection.logInfo(String.format("Changing layoutlib, from %d to %d\n", renderingSdkVersion, requestedRenderingSdkVersion));
                renderingSdkVersion = requestedRenderingSdkVersion;
            }
        }

        // Looked up again outside the branch because framework resources and theme attributes are
        // needed even when the version did not change.
        AndroidTarget renderingTarget = AndroidDesignerHost.getAndroidTarget (renderingSdkVersion);

	    if (renderingTarget == null)
            throw new DesignerException("The Android SDK API " + renderingSdkVersion + " could not be loaded. This may be caused by an incomplete or corrupted installation of the Android SDK. Please try reinstalling the Android SDK. If the problem persists, please contact Xamarin Support.");

        projectResourcesMap = project.getProjectResources().getConfiguredResources(defaultConfig);
		frameworkResources = renderingTarget.getFrameworkResources ();
        frameworkResourcesMap =  frameworkResources.getConfiguredResources(defaultConfig);
        themeAttrs = renderingTarget.getThemeAttributes();

        theme = (String)parameters.get("theme");
        isProjectTheme = (Boolean)parameters.get("isProjectTheme");
        isAppCompatTheme = (Boolean)parameters.get("isAppCompatTheme");
        forceNoDecor = (Boolean)parameters.get("forceNoDecor");
        layoutOnly = (Boolean)parameters.get("layoutOnly");
        isXamarinFormsDesigner = (Boolean)parameters.get("isXamarinFormsDesigner");
        useIndirectRendering = (Boolean)parameters.get("useIndirectRendering");

        density = Density.valueOf((String)parameters.get("density"));
        screenWidth = (int)parameters.get("screenWidth");
        screenHeight = (int)parameters.get("screenHeight");
        xdpi = (float)parameters.get("xdpi");
        ydpi = (float)parameters.get("ydpi");
        minSdkVersion = (Integer)parameters.get("minSdkVersion");
        targetSdkVersion = (Integer)parameters.get("targetSdkVersion");

        @SuppressWarnings("unchecked")
        Map<String, String> themeAttrParameters = (Map<String, String>)parameters.get("extraThemeAttributes");

		// Screen size, orientation and roundness come from the qualifiers in defaultConfig. Width,
		// height, density and dpi come from the parameters.
		hardwareConfig = new HardwareConfig(screenWidth, screenHeight, density, xdpi, ydpi, defaultConfig.getScreenSizeQualifier().getValue(), defaultConfig.getScreenOrientationQualifier().getValue(), defaultConfig.getScreenRoundQualifier().getValue (), false);

        // Creates a style named XamarinDesignerCustomAppliedTheme with theme as its parent and one
        // item per extraThemeAttributes entry, then stores it in the project STYLE map. The
        // resolver can then select it by that name. For example, a single entry colorPrimary ->
        // @color/x gives a style whose only item overrides that attribute.
        StyleResourceValue effectiveTheme = new StyleResourceValue(ResourceType.STYLE, "XamarinDesignerCustomAppliedTheme", theme, isProjectTheme);
        for (Map.Entry<String, String> attr : themeAttrParameters.entrySet())
        {
			effectiveTheme.addItem(new ItemResourceValue(attr.getKey(), true, attr.getValue(), false, null));
		}
        projectResourcesMap.get(ResourceType.STYLE).put(effectiveTheme.getName(), effectiveTheme);

        renderResources = ResourceResolver.create(projectResourcesMap, frameworkResourcesMap, effectiveTheme.getName(), true);
        renderResources.setLogger(new MyLayoutLog());

        // New resources can change view layout, so the next render replays stored scroll offsets.
        offsetsChanged = true;

        IImageProvider oldFactory = imageProviderFactory;
        imageProviderFactory = AndroidDesignerHost.getImageFactory().getImageProvider(screenWidth, screenHeight);

        if (oldFactory != null)
            oldFactory.dispose();

        // indirectRenderingScreen must be present whenever a surface provider exists, or the
        // unboxing throws.
        if (surfaceImageFactory != null)
        {
            int indirectRenderingScreen = (int)parameters.get("indirectRenderingScreen");
            surfaceImageFactory.displayChanged(indirectRenderingScreen);
        }
    }

    /**
     * Converts a failed layoutlib Result into a DesignerException built from its exception and
     * message. A successful result returns without effect.
     */
    void checkRenderResultForError(Result result) throws DesignerException
    {
        if (!result.isSuccess())
            throw DesignerException.fromThrowable(result.getException(), result.getErrorMessage());
    }

    /**
     * Disposes the old session before parsing. A parse failure is printed and returns with session
     * left null, so view lookups fail until a later Load succeeds.
     */
    public void load(String xml) throws Exception
    {
        if (session != null)
        {
            renderSessionHelper.clearViewKeyMapFromRoots(session);
            session.dispose();
            session = null;
        }

        LayoutParser parser = null;

        try
        {
            parser = LayoutParser.parseXml(xml);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        offsetsChanged = true;
        MyLayoutLog logger = new MyLayoutLog();
        // The parser sits on projectCallback only while createSession runs and is cleared right
        // after it.
        projectCallback.setParser(parser);
        parser.setAppCompatMode(isAppCompatTheme);

        SessionParams parameters = new SessionParams(parser, SessionParams.RenderingMode.NORMAL, "p1", hardwareConfig, renderResources, projectCallback, minSdkVersion, targetSdkVersion, logger, renderingSdkVersion);
        parameters.setAppLabel(project.getAppName());
        parameters.setAppIcon(project.getAppIcon());
        parameters.setExtendedViewInfoMode(true);
        
        // Indirect rendering takes priority over the fixed factory, which takes priority over the
        // per-screen provider.
        if (indirectRenderingEnabled())
        {
            currentImageFactory = surfaceImageFactory;
            HostProcessConnection.logInfo("Indirect rendering enabled");
        }
        else if (isXamarinFormsDesigner)
        {
            currentImageFactory = fixedImageFactory;
        }
        else
        {
            currentImageFactory = imageProviderFactory;
        }

        parameters.setImageFactory(currentImageFactory);

        if (forceNoDecor)
			parameters.setForceNoDecor ();

		// createSession renders the layout. Its Result is checked only after maybeRefreshEarly, so
		// the surface provider releases images even when the render failed.
		session = layoutLibrary.createSession(parameters);
        projectCallback.setParser(null);

        Result result = session.getResult();

        maybeRefreshEarly();

        checkRenderResultForError(result);
        // Lint runs only when rendering succeeded, because checkRenderResultForError throws on
        // failure.
        project.lintController.runLintTool(id, xml);
    }

    /**
     * Rewrites a cast failure message into designer wording. For example, "android.widget.TextView
     * cannot be cast to android.view.ViewGroup" becomes "Views of type android.widget.TextView
     * can't contain child views". Other messages pass unchanged, and null stays null.
     */
    String formatError(String error)
    {
        if (error == null)
            return null;

        String castMessage = " cannot be cast to android.view.ViewGroup";
        int position = error.indexOf(castMessage);

        if (position != -1)
        {
            error = "Views of type " + error.substring(0, position) + " can't contain child views";
        }

        return error;
    }

    /**
     * Tears down in order: session, cached class loaders, layoutlib reference, both image
     * providers, listener registration, project registration, then the base class dispose.
     * projectCallback is null afterwards.
     */
    public void unload()
    {
        if (session != null)
        {
            renderSessionHelper.clearViewKeyMapFromRoots(session);
            session.dispose();
            session = null;
        }

        if (projectCallback != null)
        {
            projectCallback.clearClassLoaders();
            projectCallback = null;
        }

        layoutLibrary = null;

        if (imageProviderFactory != null)
        {
            imageProviderFactory.dispose();
            imageProviderFactory = null;
        }

        if (surfaceImageFactory != null)
        {
            surfaceImageFactory.dispose();
            surfaceImageFactory = null;
        }

        HostProcessConnection.removeListener(this);

        project.removeSession(this);

        dispose();
        System.gc();
    }

    /**
     * Renders standalone layout XML to PNG at medium density. It shares the resolver and callback
     * but not the live session. A first pass at width x height measures the single root. If the
     * root ends up narrower or shorter, the XML is parsed again and rendered at the root's right
     * and bottom, cropping the image to the content. For example, a 400x300 request with a root
     * ending at 200,120 renders again at 200x120.
     */
    public byte[] renderXml(String xml, int width, int height) throws Exception
    {
        LayoutParser parser = null;

        try
        {
            parser = LayoutParser.parseXml(xml);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new DesignerException("Could not parse layout xml: " + ex.getMessage());
        }

        Density density = Density.MEDIUM;
        int xdpi = 181;
        int ydpi = 181;

        MyLayoutLog logger = new MyLayoutLog();
        IImageProvider imageFactory = AndroidDesignerHost.getImageFactory().getImageProvider(width, height);

        try
        {
            HardwareConfig hardwareConfig = new HardwareConfig(width, height, density, xdpi, ydpi, defaultConfig.getScreenSizeQualifier().getValue(), defaultConfig.getScreenOrientationQualifier().getValue(), defaultConfig.getScreenRoundQualifier().getValue(), false);

            SessionParams parameters = new SessionParams(parser, SessionParams.RenderingMode.NORMAL, "p2", hardwareConfig, renderResources, projectCallback, minSdkVersion, targetSdkVersion, logger, renderingSdkVersion);
            parameters.setForceNoDecor();
            parameters.setImageFactory(imageFactory);

            // Parse errors are thrown as DesignerException above, while the root check below
            // returns an empty array instead.
            RenderSession tempSession = layoutLibrary.createSession(parameters);

            List<ViewInfo> views = tempSession.getRootViews();

            if (views == null || views.size() != 1)
            {
                // if the xml is completely messed up we get something inconsumable, just return nothing
                tempSession.dispose();
                return EMPTY_BYTE_ARRAY;
            }

            if (views.get(0).getBottom() < height || views.get(0).getRight() < width)
            {
                parser = LayoutParser.parseXml(xml);
                HardwareConfig properSizeHardwareConfig = new HardwareConfig(views.get(0).getRight(), views.get(0).getBottom(), density, xdpi, ydpi, defaultConfig.getScreenSizeQualifier().getValue(), defaultConfig.getScreenOrientationQualifier().getValue(), defaultConfig.getScreenRoundQualifier().getValue(), false);

                SessionParams properSizeParameters = new SessionParams(parser, SessionParams.RenderingMode.NORMAL, "p2", properSizeHardwareConfig, renderResources, projectCallback, minSdkVersion, targetSdkVersion, logger, renderingSdkVersion);
                properSizeParameters.setForceNoDecor();

                tempSession.dispose();

                tempSession = layoutLibrary.createSession(properSizeParameters);
            }

            try
            {
                Result result = tempSession.render();

                checkRenderResultForError(result);
                return getImage(tempSession.getImage());
            }
            finally
            {
                tempSession.dispose();
            }
        }

        finally
        {
            // The provider created for this call is disposed on every exit, including the early
            // empty return and any exception.
            imageFactory.dispose();
        }
    }

    /**
     * Runs renderInternal through projectCallback.computeInMonoDroidContextUnsafe, so rendering
     * happens inside that context.
     */
    public byte[] render() throws Exception
    {
        return projectCallback.computeInMonoDroidContextUnsafe(this::renderInternal);
    }

    /**
     * Replays pending scroll offsets first, then renders with the lock timeout, passing
     * layoutOnly. No PNG is encoded in indirect or layout-only mode. The finally block releases
     * images held by the current factory when it is an IImageProvider, even after a failure.
     */
    public byte[] renderInternal() throws Exception
    {
        try
        {
            updateScrollOffsets();

            Result result = session.render(DEFAULT_LOCK_TIMEOUT, layoutOnly);
            checkRenderResultForError(result);

            return (indirectRenderingEnabled() || layoutOnly) ? EMPTY_BYTE_ARRAY : getImage(session.getImage());
        }

        finally
        {
            if (currentImageFactory instanceof IImageProvider)
                ((IImageProvider)currentImageFactory).releaseImages();
        }
    }

    /**
     * Looks the drawable up by name in the configured map for the chosen side, then falls back to
     * renderResources.findResValue. Null comes back when it isn't found, when rendering fails,
     * when the data is not a BufferedImage, or on any exception, which is logged instead of
     * thrown.
     */
    public byte[] renderDrawable(String name, boolean isFramework, int width, int height) throws Exception
    {
        ResourceValueMap resValues;

        if (isFramework)
            resValues = frameworkResourcesMap.get(ResourceType.DRAWABLE);
        else
            resValues = projectResourcesMap.get(ResourceType.DRAWABLE);

        ResourceValue drawableValue = null;

        if (resValues != null)
            drawableValue = resValues.get(name);

        if (drawableValue == null)
			drawableValue = renderResources.findResValue (name, isFramework);

        if (drawableValue == null)
            return null;

        IImageProvider imageFactory = AndroidDesignerHost.getImageFactory().getImageProvider(width, height);

        try
        {
            MyLayoutLog logger = new MyLayoutLog();
            // Uses the session's density and dpi with the caller's width and height, unlike
            // renderXml's fixed medium density.
            HardwareConfig hardwareConfig = new HardwareConfig(width, height, density, xdpi, ydpi, defaultConfig.getScreenSizeQualifier().getValue(), defaultConfig.getScreenOrientationQualifier().getValue(), defaultConfig.getScreenRoundQualifier().getValue(), false);

            DrawableParams parameters = new DrawableParams(drawableValue, this, hardwareConfig, renderResources, projectCallback, minSdkVersion, targetSdkVersion, logger);
            parameters.setForceNoDecor();
            parameters.setImageFactory(imageFactory);

            Result result = layoutLibrary.renderDrawable(parameters);

            if (result == null || !result.isSuccess())
                return null;

            Object data = result.getData();

            if (!(data instanceof BufferedImage))
                return null;

            return getImage((BufferedImage)data);
        }

        catch (Exception ex)
        {
            HostProcessConnection.logError(ex);
            return null;
        }

        finally
        {
            imageFactory.dispose();
        }
    }

    /**
     * Reads only configured project resources, not framework ones or theme items. It returns null
     * for an unknown type or name.
     */
    public String getResourceValue(ResourceType type, String name)
    {
        Map<String, ResourceValue> map = projectResourcesMap.get(type);

        if (map == null)
            return null;

        ResourceValue value = map.get(name);

        if (value == null)
            return null;

        return value.getValue();
    }

    public Map<String, String> getResources(ResourceType type, boolean framework)
    {
        Map<String, String> values = new HashMap<String, String>();

        if (framework)
        {
            if (frameworkResources.hasResourcesOfType(type))
            {
                for (ResourceItem item: frameworkResources.getResourceItemsOfType(type))
                {
                    ResourceValue value = item.getResourceValue(type, defaultConfig, true);
                    values.put(item.getName(), value.getValue());
                }
            }

            IAttributeInfo.Format format = resTypeToFormat(type);

            // An attribute qualifies when its formats include the format matching type. Otherwise
            // it qualifies when it accepts references and its current theme value resolves to a
            // resource of that type. For COLOR, an attribute declared with a color format
            // qualifies directly; a reference-only attribute qualifies only if the theme points it
            // at a color.
            for (IAttributeInfo info : themeAttrs)
            {
                boolean found = false;

                if ((format != null) && (info.getFormats().contains(format)))
                    found = true;

                else if (info.getFormats().contains(IAttributeInfo.Format.REFERENCE))
                {
                    ResourceValue value = renderResources.findItemInTheme(info.getName(), true);

                    if (value != null && value.getValue() != null)
                    {
                        value = renderResources.resolveResValue(value);
                        
                        if (value != null && value.getResourceType() == type)
                            found = true;
                    }
                }
                    
                if (found)
                {
                    values.put(info.getName(), "@@theme@@");
                }
            }
        }
        else
        {
            Map<String, ResourceValue> map = projectResourcesMap.get(type);

            if (map != null)
            {
                for (String key: map.keySet())
                    values.put(key, map.get(key).getValue());
            }
        }

        return values;
    }

    /**
     * Maps the five simple value types to attribute formats. Any other type gives null, which
     * leaves only the reference check in getResources.
     */
    IAttributeInfo.Format resTypeToFormat(ResourceType type)
    {
        switch (type)
        {
            case COLOR:
                return IAttributeInfo.Format.COLOR;

            case DIMEN:
                return IAttributeInfo.Format.DIMENSION;

            case BOOL:
                return IAttributeInfo.Format.BOOLEAN;

            case INTEGER:
                return IAttributeInfo.Format.INTEGER;

            case STRING:
                return IAttributeInfo.Format.STRING;

            default:
                return null;
        }
    }

    /**
     * One encoder per session, reused by every getImage call.
     */
    PngEncoder enc = new PngEncoder(6, 1);

    /**
     * Encodes to PNG in memory. An IOException is printed, and whatever bytes were written by then
     * are returned, possibly none.
     */
    public byte[] getImage(BufferedImage image)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        try 
		{
			enc.encode(image, stream);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    	
    	return stream.toByteArray();
    }

    /**
     * Unknown ids are ignored. Otherwise the view object is removed through renderSessionHelper,
     * and an active surface provider is asked to release images.
     */
    public void removeView(String viewId)
    {
        ViewInfo viewInfo = findView(viewId);

        if (viewInfo == null)
            return;

        renderSessionHelper.removeChild(session, projectCallback, viewInfo.getViewObject());
        maybeRefreshEarly();
    }

    /**
     * Inserts the parsed XML as a child at index under the parent's view object, inside
     * executeInMonoDroidContext. It then marks scroll offsets for replay and lets the surface
     * provider refresh.
     */
    public void insertView(String parentId, String xml, int index) throws Exception
    {
        ViewInfo parent = findView(parentId);

        // we might produce a parsing exception which we might want to
        // report properly so do a parse here and pass it in (ugly)

        LayoutParser parser = LayoutParser.parseXml(xml);

        projectCallback.executeInMonoDroidContext(()->
        {
            session.insertChild(parent.getViewObject(), parser, index, null);
        });

        offsetsChanged = true;

        maybeRefreshEarly();
    }

    /**
     * A null parentId reloads the whole layout. Otherwise it finds the index of the child whose
     * cookie equals viewId, removes that child through the four-argument removeChild, and inserts
     * the new XML at the same index so siblings keep their order; the child at index 2 of four
     * goes back at 2. Exceptions are printed, not thrown.
     */
    public void replaceView(String parentId, String viewId, String xml)
    {
        try
        {
            if (parentId == null)
            {
                // if there's no parent id, assume we're replacing the entire layout

                load(xml);
                return;
            }

            ViewInfo parent = findView(parentId);

            // try to find the view we're going to be replacing in the list of children
            // and keep track of its index

            ViewInfo view = null;
            int index = 0;

            for (index = 0; index < parent.getChildren().size(); index++)
            {
                ViewInfo child = parent.getChildren().get(index);

                if (viewId.equals(child.getCookie()))
                {
                    view = child;
                    break;
                }
            }

            // remove and dispose of the existing view

            renderSessionHelper.removeChild(session, projectCallback, view.getViewObject(), true);

            // parse the new view and insert it where the old one was

            final int insertIndex = index;
            LayoutParser parser = LayoutParser.parseXml(xml);

            projectCallback.executeInMonoDroidContext(()->
            {
                session.insertChild(parent.getViewObject(), parser, insertIndex, null);
            });

            offsetsChanged = true;
            maybeRefreshEarly();
        }
        
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Indirect rendering needs both the Initialize request and a surface provider that survived
     * initializePlatformSpecific.
     */
    boolean indirectRenderingEnabled()
    {
        return useIndirectRendering && surfaceImageFactory != null;
    }

    /**
     * Called after load and after each view edit. It has no effect unless indirect rendering is
     * on.
     */
    void maybeRefreshEarly()
    {
        if (indirectRenderingEnabled())
            surfaceImageFactory.releaseImages();
    }

    /**
     * Searches the live session's root views, so session must be non-null.
     */
    ViewInfo findView(String viewId)
    {
        return findView(session.getRootViews(), viewId);
    }

    /**
     * Depth-first, pre-order search comparing cookies with equals; the first match wins. A view
     * without a cookie is skipped along with its whole subtree, so a cookied view under an
     * uncookied parent is not found.
     */
    ViewInfo findView(List<ViewInfo> viewList, String viewId)
    {
        for (ViewInfo view : viewList)
        {
            Object cookie = view.getCookie();

            if (cookie == null)
                continue;

            if (cookie.equals(viewId))
                return view;

            ViewInfo result = findView(view.getChildren(), viewId);

            if (result != null)
                return result;
        }

        return null;
    }

    /**
     * Null when nothing rendered. Otherwise only the first root view is described.
     */
    Map<String, Object> getRootViewData()
    {
        if (session.getRootViews() == null || session.getRootViews().size() == 0)
            return null;

        return getViewData(session.getRootViews().get(0));
    }

    /**
     * Describes only children that carry a cookie; the others and their subtrees are left out. It
     * returns null instead of an empty list, so getViewData can omit Children.
     */
    ArrayList<Map<String, Object>> getViews(List<ViewInfo> list)
    {
        ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        for (ViewInfo view : list)
        {
            if (view.getCookie() != null)
                result.add(getViewData(view));
        }

        if (result.size() > 0)
            return result;

        return null;
    }

    /**
     * Builds the nested map returned with RenderLayout: class name, Id (the cookie only when it is
     * a String), bounds, and any loading exception recorded for the view object, plus Children
     * when present.
     */
    Map<String, Object> getViewData(ViewInfo view)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        Object viewObject = view.getViewObject();
        Object cookie = view.getCookie();

        map.put("Class", getViewClassName(view));
        map.put("Id", cookie instanceof String ? cookie : null);
        map.put("Left", view.getLeft());
        map.put("Top", view.getTop());
        map.put("Right", view.getRight());
        map.put("Bottom", view.getBottom());

        map.put("Exception", renderSessionHelper.retrieveLoadingException(viewObject));

        ArrayList<Map<String, Object>> children = getViews(view.getChildren());

        if (children != null)
            map.put("Children", children);

        return map;
    }

    /**
     * Maps an AppCompat widget class name to the matching framework widget name; other names pass
     * through unchanged.
     */
    String getViewClassName(ViewInfo viewInfo)
    {
        String viewClass = viewInfo.getClassName();
        
        if (AppCompatHelper.isAppCompatWidgetName(viewClass))
            viewClass = AppCompatHelper.getFrameworkWidgetForAppCompatWidget(viewClass);

        return viewClass;
    }

    /**
     * Looks up a public method on the view's runtime class using parameter types taken from the
     * argument values. Integer, Boolean, Double and Float map to primitives, and anything else
     * maps to its own class. For example, args {5, true} look up name(int, boolean), so a method
     * declared with Integer parameters would not match. The call runs inside
     * computeInMonoDroidContextUnsafe and returns the method's result.
     */
    Object invokeViewMethod(String viewId, String methodName, Object[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, Exception
    {
        ViewInfo viewInfo = findView(viewId);
        Object viewObject = viewInfo.getViewObject();

        Class<? extends Object> viewClass = viewObject.getClass();
        Class<?>[] paramTypes = new Class[args.length];

        for (int i = 0; i < args.length; i++)
        {
            Class<?> classType = args[i].getClass();

            if (args[i] instanceof Integer)
                classType = int.class;

            else if (args[i] instanceof Boolean)
                classType = boolean.class;

            else if (args[i] instanceof Double)
                classType = double.class;

            else if (args[i] instanceof Float)
                classType = float.class;

            paramTypes[i] = classType;
        }

        Method method = viewClass.getMethod(methodName, paramTypes);
        return projectCallback.computeInMonoDroidContextUnsafe(()->{ return method.invoke(viewObject, args); });
    }

    /**
     * Applies one attribute through the session and discards the Result.
     */
    void setProperty(String viewId, String propertyName, String propertyValue)
    {
        ViewInfo view = findView(viewId);
        session.setProperty(view.getViewObject(), propertyName, propertyValue);
    }

    /**
     * Entries are applied in map iteration order. Each value must be a String or null, and null is
     * sent as an empty string.
     */
    private void setProperties(String viewId, Map<String, Object> properties)
    {
        ViewInfo view = findView(viewId);

        for (String key : properties.keySet())
        {
            String value = (String)properties.get(key);

            // a single missing/failed attribute shouldn't cause a full binding failure
            // so simply log those exceptions instead

            Result result = session.setProperty(view.getViewObject(), key, value == null ? "" : value);
            HostProcessConnection.logError(result.getErrorMessage());
        }
    }

    /**
     * Only names whose getProperty succeeds appear in the result. Every name must be a String.
     */
    private Map<String, String> getProperties(String viewId, Object nameslist[])
    {
        ViewInfo view = findView(viewId);
        Map<String, String> propertyValues = new HashMap<String, String>();

        for (Object name : nameslist)
        {
            Result result = session.getProperty(view.getViewObject(), (String)name);

            if (result.isSuccess())
                propertyValues.put((String)name, (String)result.getData());
        }

        return propertyValues;
    }

    /**
     * Scrolls the view now and records the offset for updateScrollOffsets. If the invocation
     * throws, nothing is recorded.
     */
    void setScrollX(String viewId, int offset) throws Exception
    {
        invokeViewMethod(viewId, "setScrollX", new Object[] { offset });
        scrollXOffsets.put(viewId, offset);
        offsetsChanged = true;
    }

    void setScrollY(String viewId, int offset) throws Exception
    {
        invokeViewMethod(viewId, "setScrollY", new Object[] { offset });
        scrollYOffsets.put(viewId, offset);
        offsetsChanged = true;
    }

    /**
     * Returns early unless something marked offsets stale. It clears the flag first, then
     * reapplies each stored X and Y offset to the view with that id. Ids with no view in the
     * current tree are collected and removed from both maps after the loops, because removing
     * while iterating keySet would break the iteration.
     */
    void updateScrollOffsets() throws Exception
    {
        if (!offsetsChanged)
            return;

        offsetsChanged = false;

        ArrayList<String> idsForRemoval = null;

        for (String viewId : scrollXOffsets.keySet())
        {
            ViewInfo view = findView(viewId);

            if (view == null)
            {
                // ideally this shouldn't happen

                if (idsForRemoval == null)
                    idsForRemoval = new ArrayList<String>();

                idsForRemoval.add(viewId);
                continue;
            }

            invokeViewMethod(viewId, "setScrollX", new Object[] { scrollXOffsets.get(viewId) });
        }

        for (String viewId : scrollYOffsets.keySet())
        {
            ViewInfo view = findView(viewId);

            if (view == null)
            {
                // ideally this shouldn't happen

                if (idsForRemoval == null)
                    idsForRemoval = new ArrayList<String>();

                idsForRemoval.add(viewId);
                continue;
            }

            invokeViewMethod(viewId, "setScrollY", new Object[] { scrollYOffsets.get(viewId) });
        }

        if (idsForRemoval != null)
        {
            for (String viewId : idsForRemoval)
            {
                scrollXOffsets.remove(viewId);
                scrollYOffsets.remove(viewId);
            }
        }
    }

    /**
     * Dispatches by message name. Every handler except Initialize, GetResourceValue,
     * ResolveResourceValue and GetResources holds the layoutLibrary monitor, serializing it with
     * other code locked on the same library object. Handlers that return nothing fall through to
     * the empty response at the end.
     */
    @Override
    public BinaryMessage processMessage(BinaryMessage message) throws Exception
    {
        if (message.isMessage("Unload"))
        {
            synchronized (layoutLibrary)
            {
                unload();
            }
        }

        else if (message.isMessage("Load"))
        {
            synchronized (layoutLibrary)
            {
                String layoutXml = (String)message.getArgument("LayoutXml");
                load(layoutXml);
            }
        }

        else if (message.isMessage("Initialize"))
        {
            // Initialize runs without locking layoutLibrary. It is the handler that assigns
            // layoutLibrary, which is still null before the first call.
            @SuppressWarnings("unchecked")
            Map<String, Object> parameters = (Map<String, Object>)message.getArgument("Parameters");
            initialize(parameters);
        }

        else if (message.isMessage("RenderLayout"))
        {
            synchronized (layoutLibrary)
            {
                // render is evaluated before getRootViewData, so the view data describes the tree
                // that was just rendered.
                return message.createResponse()
                    .addArgument("Image", render())
                    .addArgument("RootView", getRootViewData());
            }
        }

        else if (message.isMessage("RenderXml"))
        {
            synchronized (layoutLibrary)
            {
                String layoutXml = (String)message.getArgument("Xml");
                int width = (int)message.getArgument("Width");
                int height = (int)message.getArgument("Height");

                return message.createResponse().addArgument("Image", renderXml(layoutXml, width, height));
            }
        }

        else if (message.isMessage("RenderDrawable"))
        {
            synchronized (layoutLibrary)
            {
                String drawableName = (String)message.getArgument("Name");
                boolean isFramework = (boolean)message.getArgument("FromFramework");

                int width = (int)message.getArgument("Width");
                int height = (int)message.getArgument("Height");

                byte[] image = renderDrawable(drawableName, isFramework, width, height);
                return message.createResponse().addArgument("Image", image);
            }
        }

        else if (message.isMessage("InsertView"))
        {
            synchronized (layoutLibrary)
            {
                String parentViewId = (String)message.getArgument("ParentId");
                String viewXml = (String)message.getArgument("ViewXml");
                int index = (int)message.getArgument("Index");

                insertView(parentViewId, viewXml, index);
            }
        }

        else if (message.isMessage("ReplaceView"))
        {
            synchronized (layoutLibrary)
            {
                String oldParentId = (String)message.getArgument("ParentId");
                String oldViewId = (String)message.getArgument("ViewId");
                String newViewXml = (String)message.getArgument("ViewXml");
                replaceView(oldParentId, oldViewId, newViewXml);
            }
        }

        else if (message.isMessage("RemoveView"))
        {
            synchronized (layoutLibrary)
            {
                String viewId = (String)message.getArgument("ViewId");
                removeView(viewId);
            }
        }

        else if (message.isMessage("SetProperties"))
        {
            synchronized (layoutLibrary)
            {
                String viewId = (String)message.getArgument("ViewId");

                @SuppressWarnings("unchecked")
                Map<String, Object> properties = (Map<String, Object>)message.getArgument("Properties");
                setProperties(viewId, properties);
            }
        }

        else if (message.isMessage("GetProperties"))
        {
            synchronized (layoutLibrary)
            {
                String viewId = (String)message.getArgument("ViewId");
                Object propertyNames[] = (Object[])message.getArgument("Properties");
                Map<String, String> propertiesValues = getProperties(viewId, propertyNames);

                return message.createResponse()
                    .addArgument("Values", propertiesValues);
            }
        }

        else if (message.isMessage("GetResourceValue"))
        {
            ResourceType resType = ResourceType.getEnum((String)message.getArgument("ResourceType"));
            String name = (String)message.getArgument("Name");

            String value = getResourceValue(resType, name);

            return message.createResponse().addArgument("Value", value);
        }

        else if (message.isMessage("ResolveResourceValue"))
        {
            // Looks the full name up with findResValue(fullName, false) and resolves it while
            // recording each step. It reports the final value, the qualifiers of its source folder
            // and the chain of intermediate values. An unknown name yields an empty response.
            String fullName = (String)message.getArgument("Value");
			ResourceValue resValue = renderResources.findResValue (fullName, false);

            if (resValue == null)
                return message.createResponse();

            List<ResourceValue> resolveHistory = new ArrayList<ResourceValue>();
            ResourceValue resolvedValue = renderResources.createRecorder(resolveHistory).resolveResValue(resValue);

            // When resolution gives null, the unresolved value is used so the response still
            // describes the lookup.
            if (resolvedValue == null)
                resolvedValue = resValue;

			FolderConfiguration folderConfig = project.findResourceValueSource (resolvedValue);

            Map<String, String> qualifiers = new HashMap<String, String>();

            if (folderConfig != null)
            {
                // Qualifier keys are class simple names, matching the keys initialize reads from
                // its qualifiers map.
                for (ResourceQualifier qualifier : folderConfig.getQualifiers())
                    qualifiers.put(qualifier.getClass().getSimpleName(), qualifier.getFolderSegment());
            }

            List<String> path = new ArrayList<String>();

            for (ResourceValue value : resolveHistory)
                path.add(value.getValue());

            // A resolved value without a type gets one inferred, with later checks winning. It
            // starts with the original value's type, becomes COLOR when the text is "#" followed
            // by exactly three digits, and becomes ATTR for an item value. Still no type gives an
            // empty response.
            ResourceType resourceType = resolvedValue.getResourceType();

            if (resourceType == null)
            {
                resourceType = resValue.getResourceType();

                if (resolvedValue.getValue().matches("#\\d\\d\\d"))
                    resourceType = ResourceType.COLOR;

                if (resolvedValue instanceof ItemResourceValue)
                    resourceType = ResourceType.ATTR;

                if (resourceType == null)
                    return message.createResponse();
            }

            String value = resolvedValue.getValue();

            // A style has no scalar value, so the marker "@@style@@" is sent in its place.
            if (value == null && (resolvedValue instanceof StyleResourceValue))
                value = "@@style@@";

            return message.createResponse()
				.addArgument("Name", resValue.getName())
				.addArgument("IsFramework", resValue.isFramework())
                .addArgument("Value", value)
                .addArgument("Type", resourceType.name())
                .addArgument("Qualifiers", qualifiers)
                .addArgument("Path", path);
        }

        else if (message.isMessage("GetResources"))
        {
            ResourceType resType = ResourceType.getEnum((String)message.getArgument("Type"));
            boolean framework = (boolean)message.getArgument("ForFramework");

            Map<String, String> resources = getResources(resType, framework);

            return message.createResponse().addArgument("Resources", resources);
        }

        else if (message.isMessage("InvokeMethod"))
        {
            // InvokeMethod discards the method's result; InvokeFunction below returns it.
            synchronized (layoutLibrary)
            {
                String viewId = (String)message.getArgument("ViewId");
                String methodName = (String)message.getArgument("Name");
                Object[] args = (Object[])message.getArgument("Args");

                invokeViewMethod(viewId, methodName, args);
            }
        }

        else if (message.isMessage("InvokeFunction"))
        {
            synchronized (layoutLibrary)
            {
                String viewId = (String)message.getArgument("ViewId");
                String methodName = (String)message.getArgument("Name");
                Object[] args = (Object[])message.getArgument("Args");

                Object result = invokeViewMethod(viewId, methodName, args);

                return message.createResponse().addArgument("Result", result);
            }
        }

        else if (message.isMessage("SetScrollX"))
        {
            synchronized (layoutLibrary)
            {
                String viewId = (String)message.getArgument("ViewId");
                int offset = (int)message.getArgument("Offset");

                setScrollX(viewId, offset);
            }
        }

        else if (message.isMessage("SetScrollY"))
        {
            synchronized (layoutLibrary)
            {
                String viewId = (String)message.getArgument("ViewId");
                int offset = (int)message.getArgument("Offset");

                setScrollY(viewId, offset);
            }
        }

        else if (message.isMessage("FlushBinaries"))
        {
            synchronized (layoutLibrary)
            {
                // drop the cached class loaders so custom view classes are loaded again

                projectCallback.clearClassLoaders();
            }
        }

        else if (message.isMessage("EnableCustomComponents"))
        {
            synchronized (layoutLibrary)
            {
                // Sets the flag, drops the cached class loaders, then turns custom components on
                // in the callback. No handler here sets the flag back to false.
                enableCustomComponents = true;

                projectCallback.clearClassLoaders();
                projectCallback.enableCustomComponents();
            }
        }

        // Empty reply shared by handlers that produce no data and by message names not matched
        // above.
        return message.createResponse();
    }

    /**
     * Used as this listener's target; it returns the session id given to the constructor.
     */
    @Override
    public String getTarget()
    {
        return id;
    }
}
