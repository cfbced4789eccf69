/*
 * Lists a folder's children as project resources; when built with in-memory files on, it merges in
 * the files the project holds in memory for this path and the folders that exist only in memory.
 * Child folders inherit the flag, so a whole tree is seen the same way.
 */
package mono.android.eclipse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mono.android.Project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * A folder of a project. One made to see the project's in-memory files lists them beside those on
 * disk, and also lists the folders that exist only in memory.
 */
public class AdtFolder extends AdtResource implements IFolder {
	final boolean withInMemoryFiles;

	public AdtFolder(IProject project, File file)
	{
		this(project, file, false);
	}

	public AdtFolder(IProject project, File file, boolean withInMemoryFiles)
	{
		super(project, file);
		this.withInMemoryFiles = withInMemoryFiles;
	}

	Project getInMemoryProject()
	{
		return withInMemoryFiles && project instanceof Project ? (Project) project : null;
	}

	@Override
	public IResource[] members()
	{
		List<IResource> members = new ArrayList<IResource>();
		List<String> names = new ArrayList<String>();
		// listFiles returns null when the folder is not on disk or can't be read, leaving only
		// in-memory members.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				names.add(child.getName());
				members.add(child.isDirectory() ? getFolder(child.getName()) : getFile(child.getName()));
			}
		}
		Project p = getInMemoryProject();
		if (p != null) {
			AdtFileCollection files = p.getInMemoryFiles(file.getPath());
			// A disk file of the same name wins, so an in-memory file is added only when no such
			// name was listed.
			if (files != null)
				for (AdtFile f : files)
					if (!names.contains(f.getName()))
						members.add(f);
			for (String folder : p.getInMemoryFolders()) {
				File parent = new File(folder).getParentFile();
				String name = new File(folder).getName();
				// Only folders whose direct parent is this folder count, and adding the name stops
				// the same folder being listed twice.
				if (parent != null && parent.equals(file) && !names.contains(name)) {
					names.add(name);
					members.add(getFolder(name));
				}
			}
		}
		return members.toArray(new IResource[members.size()]);
	}

	@Override
	public IFile getFile(String name)
	{
		return new AdtFile(project, new File(file, name));
	}

	@Override
	public IFolder getFolder(String name)
	{
		return new AdtFolder(project, new File(file, name), withInMemoryFiles);
	}
}
