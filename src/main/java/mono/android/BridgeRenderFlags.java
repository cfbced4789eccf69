package mono.android;

import com.android.ide.common.rendering.RenderParamsFlags;
import com.android.ide.common.rendering.api.SessionParams;

/**
 * The session flags that the renderer asks the callback for.
 */
public class BridgeRenderFlags {
	public static final SessionParams.Key<String> FLAG_KEY_APPLICATION_PACKAGE = RenderParamsFlags.FLAG_KEY_APPLICATION_PACKAGE;
	public static final SessionParams.Key<Boolean> FLAG_KEY_RECYCLER_VIEW_SUPPORT = RenderParamsFlags.FLAG_KEY_RECYCLER_VIEW_SUPPORT;
}
