// Stand-in for Eclipse's org.eclipse.core.resources.IFile: a file of a project.
package org.eclipse.core.resources;

public interface IFile extends IResource {
	long getModificationStamp();

	IFolder getParent();
}
