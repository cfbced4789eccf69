// Stand-in for the host's view of an Eclipse project (org.eclipse.core.resources.IProject): the
// members that the resource manager and the host's projects use, some of them not Eclipse's.
package org.eclipse.core.resources;

import com.android.io.IAbstractFolder;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public interface IProject {
	Object getName();

	IFolder getFolder(String name);

	boolean hasNature(String natureId) throws CoreException;

	boolean isOpen();

	void setPersistentProperty(QualifiedName key, String value) throws CoreException;

	IProject[] getFullLibraryProjects();

	IAbstractFolder getResourcesFolder();
}
