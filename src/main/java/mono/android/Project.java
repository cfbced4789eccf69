package mono.android;

import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.res2.ValueXmlHelper;
import com.android.ide.common.resources.IntArrayWrapper;
import com.android.ide.common.resources.MultiResourceFile;
import com.android.ide.common.resources.ResourceFile;
import com.android.ide.common.resources.ResourceItem;
import com.android.ide.common.resources.configuration.FolderConfiguration;
import com.android.ide.common.resources.configuration.ResourceQualifier;
import com.android.ide.common.xml.AndroidManifestParser;
import com.android.ide.common.xml.ManifestData;
import com.android.ide.eclipse.adt.internal.resources.manager.IdeScanningContext;
import com.android.ide.eclipse.adt.internal.resources.manager.ProjectResources;
import com.android.ide.eclipse.adt.internal.resources.manager.ResourceManager;
import com.android.ide.eclipse.adt.io.IFileWrapper;
import com.android.ide.eclipse.adt.io.IFolderWrapper;
import com.android.io.FileWrapper;
import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.resources.FolderTypeRelationship;
import com.android.resources.ResourceFolderType;
import com.android.resources.ResourceType;
import com.android.util.Pair;
import com.google.common.base.Splitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mono.android.eclipse.AdtFile;
import mono.android.eclipse.AdtFileCollection;
import mono.android.eclipse.AdtFolder;
import mono.android.eclipse.AdtResource;
import mono.android.eclipse.AdtResourceDelta;
import mono.android.inspections.lint.XamarinLintController;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

/**
 * The constructor registers the instance with HostProcessConnection and unload removes it;
 * getTarget reports the project id.
 */
public class Project extends MessageListener implements IProject {
	private String id;

	/**
	 * Holds the sessions made by createSession; removeSession drops them again.
	 */
	private ArrayList<DesignerSession> sessions;
	private ProjectResources projectResources;

	/**
	 * resourcesPath is the res root that new virtual resource files are placed under.
	 * androidFolderPath holds AndroidManifest.xml and bin. assembliesPath is only returned by
	 * getManagedAssembliesPath.
	 */
	String resourcesPath, androidFolderPath, assembliesPath;

	/**
	 * Keyed by the caller's id, so setting the same id again replaces the earlier override;
	 * entries leave only through resetVirtualResource.
	 */
	HashMap<String, VirtualResource> virtualResources = new HashMap <String, VirtualResource>();

	/**
	 * Keyed by parent directory (as File.getParent gives it); inMemoryFiles is keyed by absolute
	 * path and holds serialized XML bytes; rebuildInMemoryFiles rebuilds both from scratch.
	 */
	HashMap<String, AdtFileCollection> inMemoryFolders = new HashMap<String, AdtFileCollection>();
	HashMap<String, byte[]> inMemoryFiles = new HashMap<String, byte[]>();

	/**
	 * Dirty flag: every mutation sets it and reloadResources clears it before rebuilding.
	 */
	boolean needsReload;
	String appName, appIcon;

	// compiled-in resource data
	Map<Integer, Pair<ResourceType, String>> resIdValueToNameMap;
	/**
	 * styleableValueMap maps attribute id arrays to names; resourceValueMap maps type to name to
	 * id, and resIdValueToNameMap is its reverse, both kept in step by registerCompiledResource.
	 */
	Map<IntArrayWrapper, String> styleableValueMap;
	Map<ResourceType, Map<String, Integer>> resourceValueMap;

	/**
	 * Accumulates the file and folder paths changed since the last reload; reloadResources passes
	 * it to ResourceManager and then resets it.
	 */
	ResourcePathFilter changedResourcePaths;

	/**
	 * One AarProject per library location, never null because createLibraryProjects returns an
	 * empty array for no input.
	 */
	IProject [] libraryProjects;
	/**
	 * Lazily read from the manifest by getProjectPackageName and nulled on every reload so the
	 * manifest is read again.
	 */
	String packageName;

	// reloadResources() must checked before using the following fields:
	// (changing them must set needsReload = true)
	// projectResources, styleableValueMap, resIdValueToNameMap, resourceValueMap

	public XamarinLintController lintController;

	/**
	 * All paths are marked changed and needsReload is set before the first reload, so the initial
	 * scan covers the whole project; the lint controller is created only after resources exist.
	 */
	public Project (String id, String resourcesPath, String androidFolderPath, String assembliesPath, String appName, String appIcon, String [] libraryProjects)
	{
		super (true);
		this.sessions = new ArrayList<DesignerSession>();
		this.id = id;
		this.resourcesPath = resourcesPath;
		this.androidFolderPath = androidFolderPath;
		this.assembliesPath = assembliesPath;
		this.appName = appName;
		this.appIcon = appIcon;
		this.libraryProjects = createLibraryProjects (libraryProjects);

		HostProcessConnection.addListener (this);

		changedResourcePaths = new ResourcePathFilter ();
		changedResourcePaths.setAllChanged ();
		needsReload = true;
		reloadResources ();

		lintController = new XamarinLintController(this);
	}

	@Override
	public String toString ()
	{
		return String.format ("Project(%s/%s)", appName, id);
	}

	/**
	 * A null or empty list yields an empty array rather than null.
	 */
	IProject [] createLibraryProjects (String [] libraryProjects)
	{
		if (libraryProjects == null || libraryProjects.length == 0)
			return new IProject [0];

		IProject [] projects = new IProject [libraryProjects.length];
		for (int i = 0; i < projects.length; i++)
			projects [i] = new AarProject (this, libraryProjects [i]);
		return projects;
	}

	/**
	 * Returns at once when nothing changed. The in-memory files are regenerated before
	 * createProject so the scan sees the current overrides, and the paths rebuildInMemoryFiles
	 * marks are consumed by that same call and then reset.
	 */
	public synchronized void reloadResources ()
	{
		if (!needsReload)
			return;

		needsReload = false;

		rebuildInMemoryFiles ();

		ResourceManager manager = ResourceManager.getInstance ();
		manager.createProject (this, changedResourcePaths);
		changedResourcePaths.reset ();
		projectResources = manager.getProjectResources (this);

		// Created only on the first load; later loads pass the same instances, keeping ids already
		// registered.
		if (resIdValueToNameMap == null) {
			resIdValueToNameMap = new HashMap<Integer, Pair<ResourceType, String>> ();
			styleableValueMap = new HashMap<IntArrayWrapper, String> ();
			resourceValueMap = new HashMap<ResourceType, Map<String, Integer>> ();
		} 

		projectResources.setCompiledResources (resIdValueToNameMap, styleableValueMap, resourceValueMap);
		// Forces the package name to be re-read from a possibly edited manifest.
		packageName = null;
	}

	public synchronized void unload ()
	{
		HostProcessConnection.removeListener (this);
	}

	/**
	 * Forwards the change to ResourceManager at once as a delta against the current resources, and
	 * also records the path so the next reloadResources rescans it; no reload happens here.
	 */
	public synchronized void notifyPathChange (String path, int changeType, boolean isDir)
	{
		AdtResource resource;
		if (isDir)
			resource = new AdtFolder (this, new File (path));
		else
			resource = new AdtFile (this, new File (path));

		ResourceManager.getInstance ()
		    .processDelta (new AdtResourceDelta (resource, changeType), new IdeScanningContext (projectResources, this));
		changedResourcePaths.addPath (path, isDir);
		needsReload = true;
	}

	/**
	 * Only records the override; the XML carrying it is generated at the next reload. When a
	 * loaded file already defines this name for exactly this configuration, that file is marked
	 * changed so it gets rescanned.
	 */
	public synchronized void setVirtualResource (String id, Map<String, Object> properties, ResourceType type, String name, String value)
	{
		FolderConfiguration config = buildFolderConfiguration(properties);
		VirtualResource res = new VirtualResource ();
		res.Configuration = config;
		res.Value = new ResourceValue (type, name, value, false);
		virtualResources.put (id, res);

		ResourceFile file = findFileForResource (res.Configuration, type, name);
		if (file != null) {
			changedResourcePaths.addPath (file.getFile ().getOsLocation (), false);
		}
		needsReload = true;
	}

	/**
	 * The file is looked up and marked before the entry is removed, so the next reload rescans it
	 * without the override.
	 */
	public synchronized void resetVirtualResource (String id)
	{
		VirtualResource res = virtualResources.get (id);
		// An id that was never set, or is already removed, has nothing to remove.
		if (res == null)
			return;

		ResourceFile file = findFileForResource (res.Configuration, res.Value.getResourceType (), res.Value.getName ());
		if (file != null) {
			changedResourcePaths.addPath (file.getFile ().getOsLocation (), false);
		}

		virtualResources.remove (id);

		needsReload = true;
	}

	/**
	 * Groups overrides by target file, loads that file from disk or starts an empty resources
	 * document, writes each override into it and keeps the result in memory only. For example, two
	 * string overrides in the same configuration with no existing definitions both land in one
	 * document at <folder>/Strings.xml.
	 */
	void rebuildInMemoryFiles ()
	{
		// Starting empty means a removed override leaves no stale in-memory copy behind.
		inMemoryFolders.clear ();
		inMemoryFiles.clear ();

		HashMap<String, ArrayList<VirtualResource>> resourcesByPath = new HashMap<String, ArrayList<VirtualResource>> ();

		for (VirtualResource res : virtualResources.values ()) {
			ResourceType type = res.Value.getResourceType ();

			String name = res.Value.getName ();
			String path = getAbsolutePathForResource (res.Configuration, type, name);

			ArrayList<VirtualResource> resourceList = resourcesByPath.get (path);
			if (resourceList == null) {
				resourceList = new ArrayList<VirtualResource> ();
				resourcesByPath.put (path, resourceList);
			}

			resourceList.add (res);
		}

		for (String path : resourcesByPath.keySet ()) {
			File file = new File (path);
			Document document = new Document ();
			Element resourcesEl;

			// An existing file is used as the base so its other entries stay in the generated
			// copy.
			if (file.exists ()) {
				KXmlParser parser = new KXmlParser ();

				FileInputStream stream = null;
				try {
					stream = new FileInputStream (file);
					parser.setInput (stream, null);
					document.parse (parser);
				} catch (Exception e) {
					// No in-memory copy is made for this path, so its overrides are not applied
					// until it parses.
					e.printStackTrace();
					// an unreadable file is skipped
					continue;
				} finally {
					try {
						if(stream != null)
							stream.close();
					} catch (IOException e) {}
				}

				resourcesEl = document.getRootElement ();
			} else {
				// A new document gets a single root element named resources, encoded as utf-8.
				document.setEncoding ("utf-8");
				resourcesEl = document.createElement ("", "resources");
				document.addChild (0, Element.ELEMENT, resourcesEl);
			}

			for (VirtualResource res : resourcesByPath.get (path)) {
				ResourceType type = res.Value.getResourceType ();

				Element element = null;
				String name = res.Value.getName ();
				// Matches the first element child by its name attribute alone, whatever its tag
				// is.
				int childCount = resourcesEl.getChildCount ();
				for (int i = 0; i < childCount; i++) {
					Object node = resourcesEl.getChild (i);
					if (! (node instanceof Element))
						continue;

					Element el = (Element) node;

					if (name.equals (el.getAttributeValue ("", "name"))) {
						element = el;
						break;
					}
				}

				// If nothing matches, a new element is appended, tagged with the type name (for
				// example string) and carrying the name attribute.
				if (element == null) {
					element = document.createElement ("", type.getName ());
					element.setAttribute ("", "name", res.Value.getName ());
					resourcesEl.addChild (resourcesEl.getChildCount (), Element.ELEMENT, element);
				} else {
					// An existing match is emptied child by child, so the new text becomes its
					// only content.
					int count = element.getChildCount ();
					while (count-- > 0)
						element.removeChild (0);
				}

				// The value is escaped with ValueXmlHelper before being inserted as text.
				element.addChild (0, Element.TEXT, ValueXmlHelper.escapeResourceString (res.Value.getValue (), false));
			}



			// The serialized bytes replace any earlier in-memory content for this file, and the
			// path is marked changed; on an IOException this path is left out.
			KXmlSerializer serializer = new KXmlSerializer ();
			ByteArrayOutputStream stream = new ByteArrayOutputStream ();

			try {
				serializer.setOutput (stream, null);
				document.write (serializer);
				stream.flush();

				setFileContent (file, stream.toByteArray());
				changedResourcePaths.addPath (path, false);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Lists the file under its parent folder once (checked by file name) and overwrites its bytes
	 * by absolute path.
	 */
	void setFileContent (File file, byte[] content)
	{
		AdtFileCollection files = inMemoryFolders.get (file.getParent ());
		if (files == null) {
			files = new AdtFileCollection ();
			inMemoryFolders.put (file.getParent (), files);
		}

		if (files.getFile (file.getName ()) == null)
			files.add (new AdtFile (this, file));

		inMemoryFiles.put (file.getAbsolutePath (), content);
	}

	/**
	 * Returns null for a folder with no generated files; the key must match File.getParent output.
	 */
	public AdtFileCollection getInMemoryFiles (String path)
	{
		return inMemoryFolders.get (path);
	}

	public String[] getInMemoryFolders ()
	{
		Set<String> paths = inMemoryFolders.keySet ();
		return paths.toArray (new String [paths.size ()]);
	}

	public byte[] getInMemoryFileContent (String path)
	{
		return inMemoryFiles.get (path);
	}

	// This expects a list of maps, where the maps take the form of:
	//     { 'type': 'xml', 'name': 'main', 'qualifiers': { 'OrientationQualifier': 'Landscape' } }
	private Object[] resolveResourceFiles (Object[] resourceRequests)
	{
		// Reloads first so lookups use current resources. Each request yields either the existing
		// file for that exact configuration or the path a new file would get, and a missing
		// qualifiers map means the default configuration.
		reloadResources ();
		ArrayList<String> files = new ArrayList<String> ();

		for (Object o : resourceRequests) {
			Map<String, Object> map = (Map<String, Object>) o;
			ResourceType type = ResourceType.getEnum ((String) map.get ("type"));
			String name = (String) map.get ("name");
			FolderConfiguration config = buildFolderConfiguration ((Map<String, Object>) map.get ("qualifiers"));

			files.add (getAbsolutePathForResource (config, type, name));
		}

		return files.toArray ();
	}

	String getAbsolutePathForResource (FolderConfiguration config, ResourceType type, String name)
	{
		// An existing source file wins. Otherwise the path is built from the first folder type
		// related to the resource type and the configuration's folder name, with a file name made
		// of the capitalized type name plus "s.xml", so type color gives Colors.xml.
		ResourceFile file = findFileForResource (config, type, name);
		if (file != null)
			return file.getFile ().getOsLocation ();

		ResourceFolderType folderType = FolderTypeRelationship.getRelatedFolders (type).get (0);
		File folder = new File (resourcesPath, config.getFolderName (folderType));
		String typeName = type.getName ();
		String fileName = "" + Character.toUpperCase (typeName.charAt (0)) + typeName.substring (1) + "s.xml";
		File f = new File (folder, fileName);
		return f.getAbsolutePath ();
	}

	ResourceFile findFileForResource (FolderConfiguration configuration, ResourceType type, String name)
	{
		// Uses projectResources as last loaded, with no reload. Configurations must be equal, not
		// just compatible, and the first match is returned, or null.
		Collection<ResourceItem> items = projectResources.getResourceItemsOfType (type);

		for (ResourceItem item : items) {
			if (!item.getName ().equals (name))
				continue;

			List<ResourceFile> files = item.getSourceFileList ();
			for (ResourceFile file : files) {
				if (file.getConfiguration ().equals (configuration)) {
					return file;
				}
			}

		}

		return null;
	}

	FolderConfiguration findResourceValueSource (ResourceValue value)
	{
		// Compares ResourceValue objects by identity, so only the exact instance held by a
		// MultiResourceFile matches; files of other kinds are skipped.
		Collection<ResourceItem> items = projectResources.getResourceItemsOfType (value.getResourceType ());

		for (ResourceItem item : items) {
			if (!item.getName ().equals (value.getName ()))
				continue;

			List<ResourceFile> files = item.getSourceFileList ();
			for (ResourceFile file : files) {
				if (!(file instanceof MultiResourceFile))
					continue;

				MultiResourceFile multi = (MultiResourceFile) file;

				if (value == multi.getValue (value.getResourceType (), value.getName ()))
					return multi.getConfiguration ();
			}

		}

		return null;
	}

	FolderConfiguration buildFolderConfiguration (Map<String, Object> properties)
	{
		// The default configuration only supplies one qualifier instance per kind as a template;
		// each is looked up in properties by its simple class name, and keys matching no qualifier
		// are ignored.
		FolderConfiguration defaultConfig = new FolderConfiguration ();
		defaultConfig.createDefault ();

		FolderConfiguration newConfig = new FolderConfiguration ();
		// With no properties the result has no qualifiers set.
		if (properties == null)
			return newConfig;

		for (ResourceQualifier qualifier : defaultConfig.getQualifiers ()) {
			String propName = qualifier.getClass ().getSimpleName ();
			String value = (String) properties.get (propName);
			if (value != null)
				qualifier.checkAndSet (value, newConfig);
		}

		return newConfig;
	}

	// Creates a new DesignerSession instance and calls initialize on it to create an initial view.
	String createSession (String layoutXml, Map<String, Object> multipleResolutions)
	throws DesignerException
	{
		// Reloads first so the session renders current resources. The session is tracked only
		// after initialize returns, so one whose initialize throws is never added.
		reloadResources ();
		String id = AndroidDesignerHost.NewId ("Session");
		DesignerSession session = new DesignerSession (id, this);
		session.initialize (multipleResolutions);
		sessions.add (session);

		return id;
	}

	public synchronized void removeSession (DesignerSession session)
	{
		if (sessions != null)
			sessions.remove (session);
	}

	private void setApplicationInfo (String name, String icon)
	{
		this.appName = name;
		this.appIcon = icon;
	}

	public String getAppName ()
	{
		return appName;
	}

	public String getAppIcon ()
	{
		return appIcon;
	}

	@Override
	public BinaryMessage processMessage (BinaryMessage message)
	throws Exception
	{
		// Messages that return data build their own response; every other message ends with an
		// empty response.
		if (message.getName ().equals ("CreateSession")) {
			String layoutXml = (String) message.getArgument ("LayoutXml");
			Map<String, Object> sizes = (Map<String, Object>) message.getArgument ("Parameters");

			BinaryMessage result = message.createResponse();
			result.addArgument ("SessionId", createSession (layoutXml, sizes));
			return result;
		} else if (message.getName ().equals ("Unload")) {
			unload ();
		} else if (message.getName ().equals ("ReloadResources")) {
			// Force marks every path changed, so the reload rescans everything rather than only
			// recorded changes.
			if ((Boolean) message.getArgument ("Force")) {
				changedResourcePaths.setAllChanged ();
				needsReload = true;
			}
			reloadResources ();
		} else if (message.getName ().equals ("SetVirtualResource")) {
			String value = (String) message.getArgument ("Value");
			String id = (String) message.getArgument ("Id");
			// A null Value means the override for this id is removed.
			if (value != null) {
				setVirtualResource (
				    id,
				    (Map<String, Object>) message.getArgument ("Qualifiers"),
				    ResourceType.getEnum ((String) message.getArgument ("ResourceType")),
				    (String) message.getArgument ("Name"),
				    value);
			} else {
				resetVirtualResource (id);
			}
		} else if (message.getName ().equals ("SetVirtualResources")) {
			Object[] resources = (Object[]) message.getArgument ("Resources");
			// Entries are applied in order, so a later entry with the same id wins.
			for (Object o : resources) {
				Map<String, Object> arg = (Map<String, Object>) o;
				String value = (String) arg.get ("Value");
				String id = (String) arg.get ("Id");
				if (value != null) {
					setVirtualResource (
					    id,
					    (Map<String, Object>) arg.get ("Qualifiers"),
					    ResourceType.getEnum ((String) arg.get ("ResourceType")),
					    (String) arg.get ("Name"),
					    value);
				} else {
					resetVirtualResource (id);
				}
			}
		} else if (message.getName ().equals ("ResolveResourceFiles")) {
			Object[] files = resolveResourceFiles ((Object []) message.getArgument ("Resources"));

			BinaryMessage result = message.createResponse();
			result.addArgument ("Files", files);
			return result;
		} else if (message.getName ().equals ("SetApplicationInfo")) {
			setApplicationInfo ((String) message.getArgument ("Name"), (String) message.getArgument ("Icon"));
		} else if (message.getName ().equals ("NotifyPathChange")) {
			notifyPathChange ((String) message.getArgument ("Path"), (Integer) message.getArgument ("Change"), (Boolean) message.getArgument ("IsFolder"));
		} else if (message.getName ().equals ("SetResourceIds")) {
			Object[] args = (Object[]) message.getArgument ("Ids");
			// Arguments arrive as Object[]; copying to String[] fails with ArrayStoreException if
			// any element is not a String.
			updateResourceIdsFromManaged (Arrays.copyOf (args, args.length, String[].class));
		} else if (message.getName ().equals ("FindStyleSourceFiles")) {
			String styleName = (String) message.getArgument ("StyleName");
			// Searches all configurations of the style; files whose wrapper is not an IFileWrapper
			// are left out of the returned paths.
			List<ResourceFile> resourceFiles = projectResources.getSourceFiles (ResourceType.STYLE, styleName, null /* configuration */);
			List<String> realFiles = new ArrayList<String> ();

			if (resourceFiles != null) {
				for (ResourceFile resourceFile : resourceFiles) {
					IAbstractFile abstractFile = resourceFile.getFile ();
					if (abstractFile instanceof IFileWrapper)
						realFiles.add (abstractFile.getOsLocation ());
				}
			}

			BinaryMessage result = message.createResponse();
			result.addArgument ("Paths", realFiles.toArray ());
			return result;
		} else if (message.isMessage ("ReloadLibraryProjects")) {
			Object[] extraLibraryLocations = (Object []) message.getArgument ("ExtraLibraryLocations");
			// Replaces the library list outright, without setting needsReload.
			libraryProjects = createLibraryProjects (Arrays.copyOf (extraLibraryLocations, extraLibraryLocations.length, String[].class));
		}
		return message.createResponse();
	}

	@Override
	public String getTarget ()
	{
		return id;
	}

	public synchronized ProjectResources getProjectResources ()
	{
		reloadResources ();
		return projectResources;
	}

	@Override
	public IProject[] getFullLibraryProjects ()
	{
		return libraryProjects;
	}

	@Override
	public IAbstractFolder getResourcesFolder ()
	{
		return new IFolderWrapper (new AdtFolder (this, new File (resourcesPath)));
	}

	public String getNamespace ()
	{
		return String.format ("http://schemas.android.com/apk/res/%1$s", getProjectPackageName ());
	}

	public ILayoutPullParser getParser (String layoutName)
	{
		System.out.println ("TODO: getParser1");
		return null;
	}

	public ILayoutPullParser getParser (ResourceValue value)
	{
		System.out.println ("TODO: getParser2");
		return null;
	}

	private void updateResourceIdsFromManaged (String [] resources)
	{
		// Each entry is "type,name,id", for example "string,title,2131034112". The id is parsed as
		// decimal, later fields are ignored, and fewer than three fields throws.
		Splitter splitter = Splitter.on (',');
		for (String r : resources) {
			List<String> parts = splitter.splitToList (r);

			ResourceType type = ResourceType.getEnum (parts.get (0));
			String name = parts.get (1);
			int id = Integer.parseInt (parts.get (2));

			registerCompiledResource (type, name, id);
		}
	}

	public synchronized Integer getResourceId (ResourceType type, String name)
	{
		// Null before any load; this method never triggers a reload.
		if (projectResources == null)
			return null;

		Integer value = projectResources.getResourceId (type, name);
		if (value != null)
			return value;

		// A name not yet known gets the next counter value (1001 first, since the counter starts
		// at 1000) and is registered in the shared compiled maps.
		registerCompiledResource (type, name, ++resourceIdCount);
		return resourceIdCount;
	}

	int resourceIdCount = 1000;

	private void registerCompiledResource (ResourceType type, String name, int id)
	{
		// Writes both directions; reusing a name overwrites its id, and reusing an id overwrites
		// its name.
		Map<String, Integer> idsByName = resourceValueMap.get (type);
		if (idsByName == null) {
			idsByName = new HashMap<String, Integer> ();
			resourceValueMap.put (type, idsByName);
		}
		idsByName.put (name, id);

		Pair<ResourceType, String> nameKey = Pair.of (type, name);
		resIdValueToNameMap.put (id, nameKey);
	}

	public Object loadView (String fullyQualifiedName, Class[] constructorSignature, Object [] constructorArgs)
	throws Exception
	{
		System.out.println ("TODO: loadView");
		return null;
	}

	public synchronized Pair<ResourceType, String> resolveResourceId (int id)
	{
		// Like getResourceId, it answers from the last load without reloading.
		if (projectResources == null)
			return null;

		return projectResources.resolveResourceId (id);
	}

	public synchronized String resolveResourceId (int[] id)
	{
		if (projectResources == null)
			return null;

		// An id array is resolved as a styleable through the shared styleable map.
		return projectResources.resolveStyleable (id);
	}

	@Override
	public Object getName ()
	{
		return null;
	}

	@Override
	public boolean hasNature (String natureId) throws CoreException
	{
		return true;
	}

	@Override
	public boolean isOpen ()
	{
		return true;
	}

	@Override
	public void setPersistentProperty (QualifiedName key, String value) throws CoreException
	{
	}

	@Override
	public IFolder getFolder(String name ) {
		// Only "res" is recognised; any other name returns null.
		if( name.equals("res") ) {
			return new AdtFolder (this, new File (resourcesPath), true);
		}
		return null;
    }

    public Path getGeneratedClassesPath() {
    	// Build-output and manifest paths are all resolved under androidFolderPath.
    	return Paths.get(androidFolderPath, "bin", "classes");
    }

    public Path getMonoAndroidJarPath() {
    	return Paths.get(androidFolderPath, "bin", "mono.android.jar");
    }

    public Path getManagedAssembliesPath() {
    	return Paths.get(assembliesPath);
    }

    public Path getManifestPath() {
    	return Paths.get(androidFolderPath, "AndroidManifest.xml");
    }

    public Path getResourcesPath() {
    	return Paths.get(resourcesPath);
    }

    public Path getAndroidFolderPath() {
    	return Paths.get(androidFolderPath);
    }

	public String getProjectPackageName() {
		// The result is cached only on success. On any parse failure "" is returned uncached, so
		// the manifest is tried again on the next call.
		if(packageName == null) {
			try {
				ManifestData manifest = AndroidManifestParser.parse(new FileWrapper(getManifestPath().toFile()));
				packageName = manifest.getPackage();
			} catch(Exception e) {
				return "";
				}
		}
		return packageName;
	}
}
