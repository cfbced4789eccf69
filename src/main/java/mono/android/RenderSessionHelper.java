package mono.android;

import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ViewInfo;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflective help on rendered views, whose classes come from the layout library's class loader.
 * A setter that a view doesn't have is skipped. The exception that made a view a placeholder is
 * kept per view until its session goes.
 */
public class RenderSessionHelper {
	final Map<Object, DesignerException> loadingExceptions = new IdentityHashMap<Object, DesignerException>();

	public synchronized void clearContext()
	{
		loadingExceptions.clear();
	}

	public synchronized void clearViewKeyMapFromRoots(RenderSession session)
	{
		List<ViewInfo> roots = session.getRootViews();
		if (roots != null)
			clearViews(roots);
	}

	void clearViews(List<ViewInfo> views)
	{
		for (ViewInfo view : views) {
			loadingExceptions.remove(view.getViewObject());
			clearViews(view.getChildren());
		}
	}

	public synchronized void storeLoadingException(Object view, DesignerException exception)
	{
		loadingExceptions.put(view, exception);
	}

	/** The message of the exception kept for the view, or null. */
	public synchronized String retrieveLoadingException(Object view)
	{
		DesignerException exception = loadingExceptions.get(view);
		return exception == null ? null : exception.getMessage();
	}

	public void removeChild(RenderSession session, SessionProjectCallback callback, Object view)
	{
		removeChild(session, callback, view, false);
	}

	/** Removes the view through the session in the runtime's context; dispose also drops what is kept for it. */
	public void removeChild(RenderSession session, SessionProjectCallback callback, Object view, boolean dispose)
	{
		callback.executeInMonoDroidContext(() -> session.removeChild(view, null));
		if (dispose) {
			synchronized (this) {
				loadingExceptions.remove(view);
			}
		}
	}

	public void trySetText(Object view, String text)
	{
		tryInvoke(view, "setText", new Class<?>[] { CharSequence.class }, text);
	}

	public void trySetBackgroundColor(Object view, int color)
	{
		tryInvoke(view, "setBackgroundColor", new Class<?>[] { int.class }, color);
	}

	public void trySetGravity(Object view, int gravity)
	{
		tryInvoke(view, "setGravity", new Class<?>[] { int.class }, gravity);
	}

	public void trySetTextColor(Object view, int color)
	{
		tryInvoke(view, "setTextColor", new Class<?>[] { int.class }, color);
	}

	public void trySetPadding(Object view, int padding)
	{
		tryInvoke(view, "setPadding", new Class<?>[] { int.class, int.class, int.class, int.class }, padding, padding, padding, padding);
	}

	void tryInvoke(Object view, String name, Class<?>[] types, Object... args)
	{
		try {
			Method method = view.getClass().getMethod(name, types);
			method.invoke(view, args);
		} catch (NoSuchMethodException e) {
			// the view has no such setter
		} catch (Exception e) {
			HostProcessConnection.logError(e);
		}
	}
}
