package mono.android.eclipse;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

/**
 * One added, removed or changed file or folder, with Eclipse's delta kinds.
 */
public class AdtResourceDelta implements IResourceDelta {
	final IResource resource;
	final int kind;

	public AdtResourceDelta(IResource resource, int kind)
	{
		this.resource = resource;
		this.kind = kind;
	}

	@Override
	public int getKind()
	{
		return kind;
	}

	@Override
	public IResource getResource()
	{
		return resource;
	}
}
