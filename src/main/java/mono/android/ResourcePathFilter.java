package mono.android;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The files and folders changed since the project's resources were last read, or all of them.
 */
public class ResourcePathFilter {
	final Set<String> files = new HashSet<String>();
	final Set<String> folders = new HashSet<String>();
	boolean allChanged;

	public void setAllChanged()
	{
		allChanged = true;
	}

	public void addPath(String path, boolean isDir)
	{
		(isDir ? folders : files).add(new File(path).getAbsolutePath());
	}

	public void reset()
	{
		allChanged = false;
		files.clear();
		folders.clear();
	}

	public boolean isEmpty()
	{
		return !allChanged && files.isEmpty() && folders.isEmpty();
	}

	/** Whether the file at this path is changed, itself or through a folder above it. */
	public boolean matches(String path)
	{
		path = new File(path).getAbsolutePath();
		if (allChanged || files.contains(path))
			return true;
		for (String folder : folders)
			if (path.startsWith(folder + File.separator))
				return true;
		return false;
	}
}
