// Stand-in for Eclipse's org.eclipse.core.resources.IResource: a file or folder of a project.
package org.eclipse.core.resources;

import java.io.File;

public interface IResource {
	String getName();

	File getLocation();

	boolean exists();

	IProject getProject();
}
