package mono.android.eclipse;

import java.util.ArrayList;

/**
 * The in-memory files of one folder.
 */
public class AdtFileCollection extends ArrayList<AdtFile> {
	public AdtFile getFile(String name)
	{
		for (AdtFile file : this)
			if (file.getName().equals(name))
				return file;
		return null;
	}
}
