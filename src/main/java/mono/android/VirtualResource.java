package mono.android;

import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.resources.configuration.FolderConfiguration;

/**
 * A resource value that the IDE sets over the project's own, for one configuration.
 */
public class VirtualResource {
	public FolderConfiguration Configuration;
	public ResourceValue Value;
}
