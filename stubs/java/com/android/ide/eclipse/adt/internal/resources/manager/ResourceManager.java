// Stand-in for ADT's ResourceManager: keeps each project's resources, built and updated with
// sdk-common's repositories, and the framework resources of each platform.
package com.android.ide.eclipse.adt.internal.resources.manager;

import com.android.ide.common.resources.FrameworkResources;
import com.android.ide.common.resources.ResourceDeltaKind;
import com.android.ide.common.resources.ResourceFile;
import com.android.ide.common.resources.ResourceFolder;
import com.android.ide.common.resources.ResourceItem;
import com.android.ide.common.resources.ResourceRepository;
import com.android.ide.common.resources.ScanningContext;
import com.android.ide.eclipse.adt.io.IFolderWrapper;
import com.android.io.FolderWrapper;
import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.io.IAbstractResource;
import com.android.resources.ResourceFolderType;
import com.android.resources.ResourceType;
import com.android.sdklib.IAndroidTarget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mono.android.MyLogger;
import mono.android.ResourcePathFilter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

/**
 * A single shared instance keeps each project's ProjectResources and, per platform resource path,
 * the framework resources read once; its public methods lock that instance. After the first read
 * of a project's res folder, createProject takes only files the filter matches, or all when it is
 * null, from folders with a known resource folder type. It removes source files no longer present
 * and re-adds each present file after dropping its old entry. processDelta applies one folder
 * directly under res, or one file inside such a folder, and ignores anything deeper.
 */
public class ResourceManager {
	static final ResourceManager instance = new ResourceManager();
	final Map<IProject, ProjectResources> projects = new HashMap<IProject, ProjectResources>();
	final Map<String, FrameworkResources> frameworks = new HashMap<String, FrameworkResources>();

	public static ResourceManager getInstance()
	{
		return instance;
	}

	public synchronized ProjectResources getProjectResources(IProject project)
	{
		return projects.get(project);
	}

	/**
	 * Reads the project's res folder the first time; later, only the files under the changed
	 * paths, all of them when changedPaths is null.
	 */
	public synchronized void createProject(IProject project, ResourcePathFilter changedPaths)
	{
		ProjectResources resources = projects.get(project);
		if (resources == null) {
			resources = new ProjectResources(project, new IFolderWrapper(project.getFolder("res")));
			resources.loadResources();
			projects.put(project, resources);
			return;
		}
		if (changedPaths != null && changedPaths.isEmpty())
			return;
		ScanningContext context = new IdeScanningContext(resources, project);
		Map<String, IAbstractFile> present = new HashMap<String, IAbstractFile>();
		for (IAbstractResource folder : resources.getResFolder().listMembers()) {
			if (!(folder instanceof IAbstractFolder) || ResourceFolderType.getFolderType(folder.getName()) == null)
				continue;
			for (IAbstractResource file : ((IAbstractFolder) folder).listMembers())
				if (file instanceof IAbstractFile && (changedPaths == null || changedPaths.matches(file.getOsLocation())))
					present.put(file.getOsLocation(), (IAbstractFile) file);
		}
		Set<ResourceFile> removed = new HashSet<ResourceFile>();
		for (ResourceType type : ResourceType.values()) {
			for (ResourceItem item : resources.getResourceItemsOfType(type)) {
				for (ResourceFile file : item.getSourceFileList()) {
					String path = file.getFile().getOsLocation();
					if (!present.containsKey(path) && (changedPaths == null || changedPaths.matches(path)))
						removed.add(file);
				}
			}
		}
		for (ResourceFile file : removed)
			file.getFolder().processFile(file.getFile(), ResourceDeltaKind.REMOVED, context);
		for (IAbstractFile file : present.values()) {
			ResourceFolder folder = resources.processFolder(resources.getResFolder().getFolder(
					new java.io.File(file.getOsLocation()).getParentFile().getName()));
			if (folder == null)
				continue;
			ResourceFile old = folder.getFile(file.getName());
			if (old != null)
				folder.processFile(old.getFile(), ResourceDeltaKind.REMOVED, context);
			folder.processFile(file, ResourceDeltaKind.ADDED, context);
		}
		resources.postUpdateCleanUp();
	}

	/** Applies one added, removed or changed file or folder to its project's resources. */
	public synchronized void processDelta(IResourceDelta delta, ScanningContext context)
	{
		IResource resource = delta.getResource();
		ProjectResources resources = projects.get(resource.getProject());
		if (resources == null)
			return;
		IFolder resFolder = resource.getProject().getFolder("res");
		if (resource instanceof IFolder) {
			if (!resource.getLocation().getParentFile().equals(resFolder.getLocation()))
				return;
			IAbstractFolder folder = new IFolderWrapper((IFolder) resource);
			ResourceFolderType type = ResourceFolderType.getFolderType(resource.getName());
			if (delta.getKind() == IResourceDelta.REMOVED) {
				if (type != null)
					resources.removeFolder(type, folder, context);
			} else if (delta.getKind() == IResourceDelta.ADDED) {
				ResourceFolder resourceFolder = resources.processFolder(folder);
				if (resourceFolder != null)
					for (IAbstractResource file : folder.listMembers())
						if (file instanceof IAbstractFile)
							resourceFolder.processFile((IAbstractFile) file, ResourceDeltaKind.ADDED, context);
			}
		} else {
			java.io.File parent = resource.getLocation().getParentFile();
			if (!parent.getParentFile().equals(resFolder.getLocation()))
				return;
			ResourceFolder folder = resources.processFolder(new IFolderWrapper(resFolder.getFolder(parent.getName())));
			if (folder == null)
				return;
			IAbstractFile file = IFolderWrapper.wrap((IFile) resource);
			ResourceFile old = folder.getFile(file.getName());
			if (old != null)
				folder.processFile(old.getFile(), ResourceDeltaKind.REMOVED, context);
			if (delta.getKind() != IResourceDelta.REMOVED)
				folder.processFile(file, ResourceDeltaKind.ADDED, context);
		}
		resources.postUpdateCleanUp();
	}

	/** The framework resources of a platform, read once from its res folder. */
	public synchronized ResourceRepository loadFrameworkResources(IAndroidTarget target)
	{
		String path = target.getPath(IAndroidTarget.RESOURCES);
		FrameworkResources resources = frameworks.get(path);
		if (resources == null) {
			resources = new FrameworkResources(new FolderWrapper(path));
			resources.loadResources();
			resources.loadPublicResources(new MyLogger());
			frameworks.put(path, resources);
		}
		return resources;
	}
}
