/*
 * Exposes a project and a file on disk as an Eclipse resource, taking its name, location and
 * existence straight from that file.
 */
package mono.android.eclipse;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * A file or folder of a project, at its place on disk.
 */
public abstract class AdtResource implements IResource {
	protected final IProject project;
	protected final File file;

	protected AdtResource(IProject project, File file)
	{
		this.project = project;
		// Made absolute once, here, so getLocation and getName keep the same path even if the
		// working directory changes later.
		this.file = file.getAbsoluteFile();
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public File getLocation()
	{
		return file;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public IProject getProject()
	{
		return project;
	}
}
