// Stand-in for the Mono Android runtime's mono.android.Runtime (a host program, not rebuilt): it
// keeps the runtime's contexts, each with its class loader, and which one is current, so that the
// host's calls into it run as they would against the real runtime. Context -1 is the first one.
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class Runtime {
	static boolean initialized;
	static int nextContextId = 1;
	static int currentContext;
	static final Map<Integer, ClassLoader> contexts = new HashMap<Integer, ClassLoader>();

	public static synchronized void init(String lang, String[] runtimeArgs, String runtimeDataDir, String[] appDirs,
			ClassLoader loader, String[] externalStorageDirs, String[] assemblies, String packageName)
	{
		initialized = true;
		currentContext = 0;
		contexts.put(0, loader);
	}

	public static synchronized int createNewContext(String[] runtimeApks, String[] assemblies, ClassLoader loader)
	{
		if (!initialized)
			throw new IllegalStateException("The runtime is not initialized");
		int id = nextContextId++;
		contexts.put(id, loader);
		return id;
	}

	public static synchronized void switchToContext(int id)
	{
		if (id == -1)
			id = 0;
		if (!contexts.containsKey(id))
			throw new IllegalArgumentException("No runtime context " + id);
		currentContext = id;
	}

	public static synchronized void destroyContexts(int[] ids)
	{
		for (int id : ids) {
			contexts.remove(id);
			if (currentContext == id)
				currentContext = 0;
		}
	}

	public static void propagateUncaughtException(Thread thread, Throwable e)
	{
		HostProcessConnection.logError(e);
	}
}
