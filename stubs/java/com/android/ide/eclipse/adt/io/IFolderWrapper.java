// Stand-in for ADT's com.android.ide.eclipse.adt.io.IFolderWrapper: a project's folder seen as
// sdk-common's IAbstractFolder. Files on disk are listed as IFileWrapper; files the project holds
// in memory are listed as themselves.
package com.android.ide.eclipse.adt.io;

import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.io.IAbstractResource;

import java.util.ArrayList;
import java.util.List;

import mono.android.eclipse.AdtFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;

public class IFolderWrapper implements IAbstractFolder {
	final IFolder folder;

	public IFolderWrapper(IFolder folder)
	{
		this.folder = folder;
	}

	public static IAbstractFile wrap(IFile file)
	{
		if (file instanceof AdtFile && ((AdtFile) file).isInMemory())
			return (AdtFile) file;
		return new IFileWrapper(file);
	}

	@Override
	public boolean hasFile(String name)
	{
		return getFile(name).exists();
	}

	@Override
	public IAbstractFile getFile(String name)
	{
		return wrap(folder.getFile(name));
	}

	@Override
	public IAbstractFolder getFolder(String name)
	{
		return new IFolderWrapper(folder.getFolder(name));
	}

	@Override
	public IAbstractResource[] listMembers()
	{
		List<IAbstractResource> members = new ArrayList<IAbstractResource>();
		for (IResource member : folder.members())
			members.add(member instanceof IFolder ? new IFolderWrapper((IFolder) member) : wrap((IFile) member));
		return members.toArray(new IAbstractResource[members.size()]);
	}

	@Override
	public String[] list(FilenameFilter filter)
	{
		List<String> names = new ArrayList<String>();
		for (IResource member : folder.members())
			if (filter == null || filter.accept(this, member.getName()))
				names.add(member.getName());
		return names.toArray(new String[names.size()]);
	}

	@Override
	public String getName()
	{
		return folder.getName();
	}

	@Override
	public String getOsLocation()
	{
		return folder.getLocation().getPath();
	}

	@Override
	public String getPath()
	{
		return getOsLocation();
	}

	@Override
	public boolean exists()
	{
		return folder.exists();
	}

	@Override
	public IAbstractFolder getParentFolder()
	{
		// Always null in this stub, while ADT's IFolderWrapper gives a wrapper for the parent when
		// that parent is a folder.
		return null;
	}

	@Override
	public boolean delete()
	{
		// Deletes nothing here, while ADT's IFolderWrapper deletes the folder.
		return false;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof IFolderWrapper && ((IFolderWrapper) o).folder.getLocation().equals(folder.getLocation());
	}

	@Override
	public int hashCode()
	{
		return folder.getLocation().hashCode();
	}
}
