// Stand-in for Eclipse's org.eclipse.core.resources.IResourceDelta: one change to a file or folder.
package org.eclipse.core.resources;

public interface IResourceDelta {
	int ADDED = 1;
	int REMOVED = 2;

	int getKind();

	IResource getResource();
}
