// Stand-in for Eclipse's org.eclipse.core.resources.IFolder: a folder and what it holds.
package org.eclipse.core.resources;

public interface IFolder extends IResource {
	IResource[] members();

	IFile getFile(String name);

	IFolder getFolder(String name);
}
