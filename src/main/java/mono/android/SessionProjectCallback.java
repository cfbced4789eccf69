/*
 * Acts as the layoutlib callback for one project's render session, supplying view instances,
 * classes, resource lookups, layout parsers and adapter and action bar data during rendering.
 * Class loaders are cached per rendering SDK version and, when custom controls are enabled, each
 * is paired with a Mono runtime context. The runtime's loaded, initialized and ready flags are
 * static, so all instances share them, and the shown code reads and changes them under
 * monodroidLock. loadView resolves a class through the loader for the session's SDK version and
 * falls back to a styled placeholder view when loading fails. The parse callbacks reset and fill
 * action bar and adapter binding state, which layoutlib then reads back through
 * getActionBarCallback and getAdapterBinding.
 */
package mono.android;

import com.android.ide.common.rendering.api.ActionBarCallback;
import com.android.ide.common.rendering.api.AdapterBinding;
import com.android.ide.common.rendering.api.DataBindingItem;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.IProjectCallback;
import com.android.ide.common.rendering.api.LayoutlibCallback;
import com.android.ide.common.rendering.api.ParserFactory;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.resources.ResourceType;
import com.android.util.Pair;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.eclipse.core.resources.IProject;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class SessionProjectCallback extends LayoutlibCallback implements LayoutParser.IToolsAttributeListener {
	Project project;
	DesignerSession session;
	LayoutParser parser;
	ActionBarHandler actionBarHandler;
	/**
	 * Maps the ref object from onAdapterBindingDescriptionRead to its binding; getAdapterBinding
	 * looks entries up by adapterCookie, and onParseStart empties the map.
	 */
	HashMap<Object, AdapterBinding> bindings;
	
	public SessionProjectCallback (Project project, DesignerSession session)
	{
		this.project = project;
		this.session = session;
		this.actionBarHandler = new ActionBarHandler ();
		this.bindings = new HashMap<Object, AdapterBinding> ();
		// The classLoaders field is declared further down, keyed by rendering SDK version.
		this.classLoaders = new HashMap<Integer, LibraryClassLoader> ();
	}
	public void setParser (LayoutParser parser)
	{
		// Passing null drops the parser, so loadView then skips the skipChildren call for
		// placeholders.
		this.parser = parser;
		if (parser != null) {
			parser.setToolsAttributeListener (this);
		}
	}
	
	// Serializes access to the shared Mono runtime across render sessions.
	static Object monodroidLock = new Object ();
	
	/**
	 * monodroidLoaded means the native library is in the process, monodroidInitialized means an
	 * init attempt was made, and monodroidReady means that attempt succeeded.
	 */
	static boolean monodroidInitialized, monodroidReady, monodroidLoaded;
	static final String MockViewClassName = "com.android.layoutlib.bridge.MockView";
	
	/**
	 * Tears down every cached loader so the next getRenderClassLoaderForVersion rebuilds it;
	 * because the map is then empty, that call also re-enters initializeMonoDroid, which returns
	 * the cached ready state and does not load the runtime again.
	 */
	public void clearClassLoaders ()
	{
		synchronized (monodroidLock) {	
			int count = classLoaders.size ();
			// An empty map returns early, skipping the System.gc call.
			if (count == 0)
				return;
			
			HostProcessConnection.logInfo (String.format ("Clearing out %d existing ClassLoaders\n", count));
			
			if (monodroidReady) {
				// Runtime contexts are destroyed only while the runtime is ready, and loaders
				// whose id is -1 are filtered out; for example, ids 3, -1 and 5 produce the array
				// {3, 5}.
				int[] contextsToDestroy = Ints.toArray (
					Collections2.transform (
						Collections2.filter (classLoaders.values (), (c) -> { return c.getContextID () != -1; }),
					((LibraryClassLoader c) -> { return c.getContextID (); })
				));
				
				if (contextsToDestroy.length > 0)
					Runtime.destroyContexts (contextsToDestroy);
			}
			// A loader that fails to close is logged and skipped, so one bad loader doesn't keep
			// the rest open or leave the map uncleared.
			for (LibraryClassLoader loader : classLoaders.values ())
				try {
					loader.close ();
				} catch (Throwable t) {
					HostProcessConnection.logWarning (String.format ("Couldn't close ClassLoader with id %d on session %s", loader.getContextID (), loader.getSessionId ()));
					// Swallow exceptions
				}
			classLoaders.clear ();
			// Give GC a chance to cleanup classloaders before we create a new ones
			System.gc ();
		}
	}
	/**
	 * When the runtime is ready, switches to the context of the loader for the current rendering
	 * SDK version before running; if no loader exists yet for that version, the context stays
	 * unchanged.
	 */
	public void executeInMonoDroidContext (Runnable run)
	{
		synchronized (monodroidLock) {
			if (!monodroidReady) {
				run.run ();
			} else {
				switchContextToCurrentApiLevel ();
				run.run ();
			}
		}
	}
	
	public <T> T computeInMonoDroidContext (Supplier<T> func)
	{
		synchronized (monodroidLock) {
			if (!monodroidReady) {
				return func.get ();
			} else {
				switchContextToCurrentApiLevel ();
				return func.get ();
			}
		}
	}
	
	public interface UnsafeSupplier<T>
	{
		T get () throws Exception;
	}
	
	/**
	 * Same as computeInMonoDroidContext but lets checked exceptions from the supplier propagate;
	 * the lock is released when they do.
	 */
	public <T> T computeInMonoDroidContextUnsafe (UnsafeSupplier<T> func) throws Exception
	{
		synchronized (monodroidLock) {
			if (!monodroidReady) {
				return func.get ();
			} else {
				switchContextToCurrentApiLevel ();
				return func.get ();
			}
		}
	}
	
	/**
	 * Never creates a loader, only switches to one that is already cached; callers in this class
	 * hold monodroidLock.
	 */
	void switchContextToCurrentApiLevel ()
	{
		int sdkVersion = session.renderingSdkVersion;
		LibraryClassLoader loader = classLoaders.get (sdkVersion);
		if (loader != null)
			Runtime.switchToContext (loader.getContextID ());
	}

	/**
	 * Clearing monodroidInitialized after a failed attempt lets initializeMonoDroid run again,
	 * while monodroidLoaded stays set so the native library isn't loaded twice; the retry only
	 * happens once the loader map is empty.
	 */
	public void enableCustomComponents ()
	{
		synchronized (monodroidLock) {
			// if monodroid is ready we have already loaded libmono-android
			// and initialized the host so nothing we can do there.
			// if Monodroid has already been initialized but is not ready
			// it means a previous run failed so we reset the initialized state
			// to try again with the new configuration.
			if (!monodroidReady && monodroidInitialized)
				monodroidInitialized = false;
		}
	}
	
	@Override
	public boolean supports (int capability)
	{
		// Answers no to every capability and logs each query.
		HostProcessConnection.logInfo (String.format ("Asking for feature %d\n", capability));
		return false;
	}
	
	@Override
	public <T> T getFlag (SessionParams.Key<T> key)
	{
		// The unchecked casts rely on each key's type parameter matching the returned value: a
		// String for the package name and a Boolean for RecyclerView support.
		if (BridgeRenderFlags.FLAG_KEY_APPLICATION_PACKAGE.equals (key))
			return (T)project.getProjectPackageName ();
			
		if (BridgeRenderFlags.FLAG_KEY_RECYCLER_VIEW_SUPPORT.equals (key))
			return (T)Boolean.TRUE;

		return null;
	}

	@Override
	public Object loadView (String name, Class[] constructorSignature,
	                        Object[] constructorArgs) throws ClassNotFoundException, Exception
	{
		Throwable widgetLoadError = null;
		ClassLoader classLoader;
		synchronized (monodroidLock) {
			// This may create the loader and initialize the runtime on first use for this SDK
			// version.
			classLoader = getRenderClassLoaderForVersion(session.renderingSdkVersion);
			try {
				HostProcessConnection.logInfo (String.format ("Trying to load class %s\n", name));

				// Names that isCustomClassName accepts are loaded only when the runtime is ready;
				// all other names load directly and return from inside the lock.
				if (monodroidReady || !isCustomClassName (name)) {
					Class viewClass = classLoader.loadClass (name);
					return instantiateClass (viewClass,
					    constructorSignature,
					    constructorArgs);
				}
				// We load the mock view in order to prevent AbsoluteLayout being used which Android deprecated
				// Mock view actually derives from ViewGroup which is what we want as a replacement
				System.out.println ("Not loading custom component, monodroid is not ready");
				// Whatever this call returns is discarded, so control reaches the placeholder path
				// below with widgetLoadError still null.
				classLoader.loadClass (MockViewClassName);
			} catch (ClassNotFoundException e) {
				// A missing class is not recorded in widgetLoadError, so its placeholder shows the
				// short class name rather than the error styling.
				if (AppCompatHelper.isAppCompatWidgetName (name)) {
					// Couldn't load the control, fallback to frameworks version of where applicatable
					HostProcessConnection.logError (String.format ("Couldn't find appcompat widget %s, using framework version instead", name));
				}
			} catch (Throwable e) {
				// Any other failure, such as a throwing constructor, is kept so the placeholder
				// can carry the root-cause exception.
				widgetLoadError = e;
				HostProcessConnection.logError (String.format ("An exception occured while loading control %s", name));
				HostProcessConnection.logError (e);
			}
		}
		// Runs outside the lock; only ClassNotFoundException is swallowed here, so other failures
		// from the framework widget propagate out of loadView.
		if (AppCompatHelper.isAppCompatWidgetName (name))
			try {
				// The name is replaced before loading, so if this fails the placeholder's text
				// comes from the framework name.
				name = AppCompatHelper.getFrameworkWidgetForAppCompatWidget (name);
				Class   viewClass = classLoader.loadClass (name);
				return instantiateClass (viewClass,
				                         constructorSignature,
				                         constructorArgs);
			} catch (ClassNotFoundException e) {
				// We couldn't load either the AppCompat or Android version of the widget
				// so we revet to that actual error
			}
		
		Class viewClass;
		try {
			viewClass = classLoader.loadClass (MockViewClassName);
		} catch (ClassNotFoundException ex) {
			// New layoutlib's don't have the class, fallback to using a TextView
			// for placeholder.
			viewClass = classLoader.loadClass ("android.widget.TextView");
		}
		try {
			// Only the direct superclass is checked, so a TextView placeholder (whose superclass
			// is View) counts as not a FrameLayout.
			boolean viewClassIsFrameLayout = viewClass.getSuperclass ().getName ().equals ("android.widget.FrameLayout");
			boolean requestedClassIsLayout = widgetLoadError != null;
			if (requestedClassIsLayout && !viewClassIsFrameLayout) {
				// Fall back to android.widget.TextView, we already know the full name of it
				viewClass = classLoader.loadClass ("android.widget.TextView");
			}

			// For example, the signature (Context, AttributeSet) with args (ctx, attrs) becomes
			// (Context) with args (ctx).
			if (constructorSignature.length > 1) {
				// MockView and TextView only have a single argument constructor.
				// Changing the signature to the single version here will lead to a more 'friendly' error message for until
				// we can handle Context/AttributeSet for these classes
				constructorSignature = new Class[] { constructorSignature[0] };
				constructorArgs = new Object[] { constructorArgs[0] };
			}
			
			Object instance = instantiateClass (
					viewClass,
					constructorSignature,
					constructorArgs);
			
			if (parser != null && !viewClassIsFrameLayout)
				// The placeholder is not a layout, so prevent the parser from
				// trying to instantiate the children of this element.
				parser.skipChildren();

			if (widgetLoadError == null) {
				// For example, "com.example.MyView" is shown as "MyView"; see prepareShortName for
				// names that keep their full form.
				String shortName = prepareShortName (name);
				session.renderSessionHelper.trySetText (instance, shortName);
			}
			else {
				// if AppCompat is used for the activity we will get themed replacement, if not we don't have a new enough bridge, fallback to hardcoding
				session.renderSessionHelper.trySetBackgroundColor  (instance, 0xFFF56D4F); // Orange
				session.renderSessionHelper.trySetGravity (instance, 17); // Center
				session.renderSessionHelper.trySetTextColor (instance, 0xFFFFFFFF); // White
				session.renderSessionHelper.trySetPadding (instance, 6);
				// The root cause is unwrapped so the stored exception describes the original
				// failure and not a reflection wrapper.
				DesignerException designerException = DesignerException.fromThrowable (Throwables.getRootCause (widgetLoadError), null);
				session.renderSessionHelper.storeLoadingException (instance, designerException);
			}
		
			return instance;
		}
		catch (Throwable e) {
			// No we weren't able to load nor the replacement
			return null; // Return null so that layoutlib itself can print an error
		}
	}

	/**
	 * Holds one loader per rendering SDK version; only getRenderClassLoaderForVersion adds entries
	 * and only clearClassLoaders removes them.
	 */
	HashMap <Integer, LibraryClassLoader> classLoaders;
	boolean enableMonoDroid;
	
	/**
	 * Returns the cached loader for the version, switching to its runtime context when the runtime
	 * is ready; otherwise builds one, decides whether custom controls apply and, if so,
	 * initializes the runtime and attaches a context.
	 */
	LibraryClassLoader getRenderClassLoaderForVersion (int sdkVersion)
	{
		LibraryClassLoader classLoader = classLoaders.get (sdkVersion);
		if (classLoader != null)	 {
			if (monodroidReady)
				Runtime.switchToContext (classLoader.getContextID ());
			return classLoader;
		}

		enableMonoDroid = session.enableCustomComponents;
		// Custom controls stay off for this loader when the session disables them or when the
		// native library file is absent, and absence is also reported to the host.
		if (enableMonoDroid && !getHasMonoDroid ()) {
			HostProcessConnection.logWarning ("No Xamarin.Android support for custom controls detected. Disabling.");
			HostProcessConnection.reportDisableCustomControls (DisableCustomControlsReason.LIBRARY_NOT_FOUND);
			enableMonoDroid = false;
		} else if (!enableMonoDroid) {
			HostProcessConnection.logWarning ("Xamarin.Android support for custom controls has been disabled by IDE request.");
		}

		if (HostProcessConnection.shouldCrashForReason ("init") ||
			(enableMonoDroid && HostProcessConnection.shouldCrashForReason ("initcustomcontrols"))) {
			// The host connection can request a deliberate process exit; "initcustomcontrols" only
			// triggers it when custom controls are enabled.
			System.exit (0x32B7);
		}

		classLoader = createRenderClassLoader (project, session, enableMonoDroid);

		if (enableMonoDroid) {
			// The runtime is initialized only when building the first cached loader; later
			// versions just get a new context.
			if (classLoaders.size () == 0) {
				String tmpDir = System.getProperty ("java.io.tmpdir");
				String managedAssembliesPath = project.getManagedAssembliesPath ().toString ();
				String packageName = project.getProjectPackageName ();
				
				if (!initializeMonoDroid (classLoader,
					tmpDir,
					managedAssembliesPath,
					packageName)) {
					// initializeMonoDroid reports its own errors
					classLoaders.put(sdkVersion, classLoader);
					return classLoader;
				}
			}

			// createMonoDroidContext returns 0 on failure, and that 0 is still set as the loader's
			// context id.
			int contextID = createMonoDroidContext (classLoader);
			HostProcessConnection.logInfo (String.format ("Setting id %d on newly created ClassLoader\n", contextID));
			classLoader.setContextID (contextID);
		}

		classLoaders.put(sdkVersion, classLoader);
		return classLoader;
	}
	
	LibraryClassLoader createRenderClassLoader (Project project, DesignerSession session, boolean customControls)
	{
		List<AarProject> fullLibraryProjects = new ArrayList<AarProject> ();
		// Only library projects that are AarProject instances are passed on; any other kind is
		// left out of the loader.
		for (IProject p : project.getFullLibraryProjects ())
			if (p instanceof AarProject)
				fullLibraryProjects.add ((AarProject)p);
			
		HostProcessConnection.logInfo (String.format ("Creating class loader with %d projects\n", fullLibraryProjects.size ()));
		return LibraryClassLoader.create (
				project,
				fullLibraryProjects,
				session,
				customControls);
	}
	
	/**
	 * Tries the exact signature first; on NoSuchMethodException it tries arities 3, 2 and 1,
	 * skipping the requested one. Each try copies the leading entries and pads slot 2 with
	 * AttributeSet and a null argument, and slot 3 with int and 0. For example, a request of
	 * (Context) tries (Context, AttributeSet, int) and then (Context, AttributeSet).
	 */
	private Object instantiateClass (Class<?> clazz,
	                                 Class[] constructorSignature,
	                                 Object[] constructorArgs) throws Exception
	{
		Constructor cons = null;
		try {
			cons = clazz.getConstructor (constructorSignature);
		} catch (NoSuchMethodException ex) {
			// The activity can invoke this on weird constructors
			// e.g. we saw the following:
			// new Class[] { Context, AttributeSet, Int, Int }
			// wiith types:
			//   android.content.Context, android.content.Context, java.lang.Integer, java.lang.Integer
			// regardless we normalize these down to:
			// Context, AttributeSet, Int
			// If any of those fail to load, we'll still raise an error on it
			
			int requested = constructorSignature.length;
			if (requested == 0) {
				// The signature is empty this is massively unlikely to work,
				// we rough on the cases so we do a couple of tries, if we are here
				// there's not a lot we can do.
				throw ex;
			}
			for (int i = 3; i >= 1; --i) {
				if (i == requested)
					continue;
				Class[] trySig = new Class [i];
				Object[] tryArgs = new Object [i];
				
				// Because constructorSignature is reassigned after each failed try, later tries
				// copy from the previous padded signature and not from the caller's.
				int copied = i < requested ? i : requested;
				System.arraycopy (constructorSignature, 0, trySig, 0, copied);
				System.arraycopy (constructorArgs, 0, tryArgs, 0, copied);
				
				// Fill the remaining slots with AttributeSet and int defaults
				for (int j = copied + 1; j <= i; ++j) {
					if (j == 2) {
						trySig[j - 1] = clazz.getClassLoader ().loadClass ("android.util.AttributeSet");
						tryArgs[j - 1] = null;
					} else if (j == 3) {
						trySig[j - 1] = int.class;
						tryArgs[j - 1] = 0;
					}
				}
				constructorSignature = trySig;
				constructorArgs = tryArgs;
				
				try {
					cons = clazz.getConstructor (constructorSignature);
					if (cons != null)
						break;
				} catch (NoSuchMethodException ex2) {
					// This is okay, we probably have not found the right signature yet
				}
			}
			
			// When no arity matches, the original exception is rethrown so the error names the
			// signature the caller asked for.
			if (cons == null)
				throw ex;
		}
		// Java access checks are suppressed before the constructor is invoked.
		cons.setAccessible (true);
		return cons.newInstance (constructorArgs);
	}
	
	/**
	 * Uses the same per-version loader as loadView but has no placeholder fallback, so a missing
	 * class throws to the caller.
	 */
	public Class<?> findClass (String className) throws ClassNotFoundException
	{
		synchronized (monodroidLock) {
			ClassLoader classLoader = getRenderClassLoaderForVersion(session.renderingSdkVersion);
			return classLoader.loadClass (className);
		}
	}
	@Override
	public Object loadClass (String name, Class[] constructorSignature, Object[] constructorArgs) throws ClassNotFoundException
	{
		// The RecyclerView adapter is swapped for layoutlib's bridge adapter, built with its
		// no-argument constructor; every other name goes to the base implementation unchanged.
		if ("android.support.v7.widget.RecyclerView$Adapter".equals (name)) {
			name = "com.android.layoutlib.bridge.android.support.Adapter";
			constructorSignature = new Class[0];
			constructorArgs = new Object[0];
		}

		return super.loadClass (name, constructorSignature, constructorArgs);
	}

	// Length of the generated package name Xamarin.Android uses for custom view classes
	private static final int MonoAndroidCustomClassNameLength = 35;

	/**
	 * Only the segment before the first dot is checked: it must be exactly 35 characters and start
	 * with "md". For example, "android.widget.TextView" gives "android", which is 7 characters, so
	 * it returns false; names with no dot also return false.
	 */
	boolean isCustomClassName (String name)
	{
		if (name.indexOf ('.') == -1)
			return false;
		String pkg = name.substring (0, name.indexOf ('.'));
		return pkg.length () == MonoAndroidCustomClassNameLength && pkg.startsWith ("md");
	}

	String prepareShortName (String name)
	{	
		String shortName = name;
		int lastDot = name.lastIndexOf ('.');
		// At least two characters must follow the last dot: "a.bc" becomes "bc", while "a.b" is
		// returned whole.
		if (lastDot != -1 && lastDot < name.length () - 2) {
			shortName = name.substring (lastDot + 1);
			if (shortName.isEmpty ())
				shortName = name;
		}
		return shortName;
	}

	/**
	 * Builds the path of libmono-android.debug inside the SDK folder: .dll on Windows and .so on
	 * other non-Mac systems; on Mac, .so is used if that file exists, otherwise .dylib.
	 */
	static String getLibMonoAndroidPath ()
	{
		String sdkPath = AndroidDesignerHost.getXamarinAndroidSdkPath();
		String libmonoandroid = "libmono-android.debug.";
		String extension;
		JniHelper.OS os = JniHelper.getCurrentOS ();
		
		if (os == JniHelper.OS.Mac) {
			if (Files.exists (Paths.get (sdkPath, (libmonoandroid + "so")))) {
				extension = "so";
			} else {
				extension = "dylib";
			}
		} else if (os == JniHelper.OS.Windows) {
			extension = "dll";
		} else {
			extension = "so";
		}
		return Paths.get (sdkPath, libmonoandroid + extension).toString ();
	}
	
	static boolean getHasMonoDroid ()
	{
		File path = new File (getLibMonoAndroidPath ());
		// Only an existing regular file counts, so a directory at that path gives false.
		return path.isFile ();
	}
	
	/**
	 * Loads the native library into the process; any failure, including the test failure the host
	 * can request with "loadlib", is logged and reported to the host, and returns false.
	 */
	boolean tryLoadMonoDroid (ClassLoader loader)
	{
		try {
			if (HostProcessConnection.shouldFailCustomControlsForReason ("loadlib"))
				throw new MonoRuntimeException("TEST: failed to launch lib");

			System.load (getLibMonoAndroidPath());
			HostProcessConnection.logInfo ("Successfully loaded libmono-android");
			return true;
		} catch (Throwable t) {
			HostProcessConnection.logWarning ("Not loading Xamarin.Android support.");
			HostProcessConnection.logError (t);
			HostProcessConnection.reportDisableCustomControls (DisableCustomControlsReason.COULDNT_LOAD_LIBRARY);
			return false;
		}
	}
	boolean initializeMonoDroid (ClassLoader loader, String tmpDir, String managedAssembliesPath, String packageName)
	{
		// Only one init attempt is made per initialized flag, so repeated calls return the cached
		// result; a failed attempt keeps returning false until enableCustomComponents resets the
		// flag.
		if (monodroidInitialized)
			return monodroidReady;
		// The flag is set before any step, so each early return below leaves the runtime
		// initialized but not ready.
		monodroidInitialized = true;
		if (!monodroidLoaded) {
			if (!tryLoadMonoDroid (loader))
				return false;
			monodroidLoaded = true;
		}
		
		Locale locale = Locale.getDefault ();
		// For example, an English US default locale gives "en-US"; a locale with no country gives
		// "en-".
		String androidLocale = locale.getLanguage () + "-" + locale.getCountry ();
		String[] runtimeArgs = new String[0];
		File cacheDir = new File (tmpDir, "cache");
		File dataDir = new File (tmpDir, "data");

		// The results of mkdir are not checked, so a folder that fails to be created is only
		// noticed by the runtime itself.
		if (!cacheDir.exists ())
			cacheDir.mkdir ();
		if (!dataDir.exists ())
			dataDir.mkdir ();
		
		managedAssembliesPath = new File (managedAssembliesPath).getAbsolutePath ();
		String[] assemblySpecialAttributes = new String [] { managedAssembliesPath, managedAssembliesPath };
		String[] directories = {
			managedAssembliesPath,
			cacheDir.getAbsolutePath (),
			dataDir.getAbsolutePath (),
		};
		
		String[] assemblies;
		try {
			// The assembly list comes from a static getAssemblies method, found reflectively
			// through the given loader.
			Class mpm = loader.loadClass ("mono.MonoPackageManager");
			java.lang.reflect.Method getAssemblies = mpm.getMethod("getAssemblies");
			assemblies = (String[] )getAssemblies.invoke(null);
		} catch (Throwable t) {
			HostProcessConnection.logWarning ("Couldn't get assembly list for Xamarin.Android support. Disabling.");
			HostProcessConnection.logError (t);
			HostProcessConnection.reportDisableCustomControls (DisableCustomControlsReason.NO_ASSEMBLY_LIST);
			return false;
		}
		
		try {
			if (HostProcessConnection.shouldFailCustomControlsForReason ("initwrongcorlib"))
				throw new MonoRuntimeException("TEST: corlib is out of sync");
			if (HostProcessConnection.shouldFailCustomControlsForReason ("initgenericerror"))
				throw new Exception("TEST: unknown initialization error");

			// A MonoRuntimeException is reported as a corlib mismatch, and any other failure as a
			// generic init failure; both disable custom controls.
			Runtime.init (androidLocale, runtimeArgs, tmpDir, directories, loader, assemblySpecialAttributes, assemblies, packageName);
		} catch (MonoRuntimeException ex) {
			HostProcessConnection.logWarning ("Mono runtime in host initialization failed. Disabling.");
			HostProcessConnection.logError (ex);
			HostProcessConnection.reportDisableCustomControls (DisableCustomControlsReason.CORLIB_OUT_OF_SYNC);
			return false;
		} catch (Throwable t) {
			HostProcessConnection.logWarning ("Xamarin.Android host initialization failed. Disabling.");
			HostProcessConnection.logError (t);
			HostProcessConnection.reportDisableCustomControls (DisableCustomControlsReason.COULDNT_INITIALIZE_LIBRARY);
			return false;
		}
		
		// Route uncaught exceptions on this thread to the Mono runtime
		Thread.currentThread ().setUncaughtExceptionHandler ((t, e) -> Runtime.propagateUncaughtException (t, e));
		// Ready is set only after Runtime.init succeeds, which enables context switching and
		// custom class loading elsewhere.
		monodroidReady = true;
		return true;
	}


	/**
	 * Creates a separate runtime context from the loader's assembly list; any failure is logged
	 * and yields 0.
	 */
	int createMonoDroidContext (ClassLoader loader)
	{
		int id = 0;
		try {
			Class mpm = loader.loadClass ("mono.MonoPackageManager");
			java.lang.reflect.Method getAssemblies = mpm.getMethod("getAssemblies");
			
			String[] assemblies = (String[] )getAssemblies.invoke(null);
			id = Runtime.createNewContext(
					new String[0],
					assemblies,
					loader);
			return id;
		} catch (Throwable t) {
			HostProcessConnection.logWarning("Xamarin.Android alternate context creation failed.");
			HostProcessConnection.logError(t);
		}
		return id;
	}

	
	@Override
	public String getNamespace ()
	{
		return project.getNamespace ();
	}

	@Override
	public Pair<ResourceType, String> resolveResourceId (int id)
	{
		return project.resolveResourceId (id);
	}

	@Override
	public String resolveResourceId (int[] id)
	{
		return project.resolveResourceId (id);
	}

	@Override
	public Integer getResourceId (ResourceType type, String name)
	{
		return project.getResourceId (type, name);
	}
	

	@Override
	public ILayoutPullParser getParser (String layoutName)
	{
		return project.getParser (layoutName);
	}

	@Override
	public ILayoutPullParser getParser (ResourceValue layoutResource)
	{
		return project.getParser (layoutResource);
	}

	
	/**
	 * Fills sample data for adapter items. TEXT keeps a non-empty current value or uses "Example
	 * text" plus the position, so position 3 gives "Example text 3". IS_CHECKED is true for even
	 * positions. Other attributes return null.
	 */
	@Override
	public Object getAdapterItemValue (ResourceReference adapterView, Object adapterCookie, ResourceReference itemRef, int fullPosition, int positionPerType, int fullParentPosition, int parentPositionPerType, ResourceReference viewRef, IProjectCallback.ViewAttribute viewAttribute, Object currentValue)
	{
		Object result = null;
		
		if (IProjectCallback.ViewAttribute.TEXT.equals (viewAttribute)) {
			if (currentValue == null || ((String)currentValue).isEmpty ())
				currentValue = "Example text " + fullPosition;
			result = currentValue;
		} else if (IProjectCallback.ViewAttribute.IS_CHECKED.equals (viewAttribute)) {
			result = (fullPosition % 2) == 0;
		}

		return result;
	}

	@Override
	public AdapterBinding getAdapterBinding (ResourceReference adapterViewRef, Object adapterCookie, Object viewObject)
	{
		return bindings.get (adapterCookie);
	}

	@Override
	public ActionBarCallback getActionBarCallback ()
	{
		return actionBarHandler;
	}

	@Override
	public void onParseStart ()
	{
		// Clearing here keeps menu, navigation mode and bindings from a previous layout out of the
		// next render.
		actionBarHandler.resetValues();
		bindings.clear ();
	}
	
	@Override
	public void onRootAttributeRead (String name, String value)
	{
		// The value is split on commas, trimmed, and empty entries are dropped, so "a, ,b" gives
		// [a, b].
		if ("menu".equals (name)) {
			ArrayList<String> menuIds = new ArrayList<> ();
			Iterables.addAll (menuIds, Splitter.on (',').trimResults ().omitEmptyStrings ().split (value));
			actionBarHandler.setMenuIdNames (menuIds);
		} else if ("actionBarNavMode".equals (name)) {
			// "tabs" and "list" match ignoring case; any other non-empty value means standard, and
			// an empty or null value leaves the mode unchanged.
			if (value != null && !value.isEmpty ()) {
				int navMode = ActionBarCallback.NAVIGATION_MODE_STANDARD;
				if (value.equalsIgnoreCase ("tabs"))
					navMode = ActionBarCallback.NAVIGATION_MODE_TABS;
				else if (value.equalsIgnoreCase ("list"))
					navMode = ActionBarCallback.NAVIGATION_MODE_LIST;
				actionBarHandler.setNavigationMode (navMode);
			}
		}
	}
	
	@Override
	public void onAdapterBindingDescriptionRead (Object ref, String item, String header, String footer)
	{
		// Needs a ref and at least one layout name; a later description with the same ref replaces
		// the earlier binding.
		if (ref == null || (item == null && header == null && footer == null))
			return;
		AdapterBinding binding = new AdapterBinding (1);
		if (header != null)
			binding.addHeader (getLayoutReference (header));
		if (footer != null)
			binding.addFooter (getLayoutReference (footer));
		if (item != null)
			binding.addItem (new DataBindingItem (getLayoutReference (item), 4));
		bindings.put (ref, binding);
	}
	
	private ResourceReference getLayoutReference (String value)
	{
		boolean android = value.startsWith ("@android:");
		int slash = value.indexOf ('/');
		if (slash == -1)
			return null;
		String name = value.substring (slash + 1);
		return new ResourceReference (name, android);
	}
	
	@Override
	public ParserFactory getParserFactory ()
	{
		// A new factory is made on each call, and each parser it creates is a fresh KXmlParser;
		// debugName is not used.
		return new ParserFactory () {
			public XmlPullParser createParser (String debugName)
			{
				return new KXmlParser ();
			}
		};
	}
}
