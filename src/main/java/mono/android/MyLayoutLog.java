/*
 * Forwards the layout library's warnings and errors to the host log, dropping the tag and data;
 * warnings keep only their message.
 */
package mono.android;

import com.android.ide.common.rendering.api.LayoutLog;

/**
 * Sends the layout library's log to the host log.
 */
public class MyLayoutLog extends LayoutLog {
	@Override
	public void warning(String tag, String message, Object data)
	{
		HostProcessConnection.logWarning(message);
	}

	@Override
	public void fidelityWarning(String tag, String message, Throwable throwable, Object data)
	{
		HostProcessConnection.logWarning(message);
	}

	@Override
	public void error(String tag, String message, Object data)
	{
		HostProcessConnection.logError(message);
	}

	@Override
	public void error(String tag, String message, Throwable throwable, Object data)
	{
		HostProcessConnection.logError(message);
		// The message, if any, is logged first, then the stack trace when there is a throwable.
		if (throwable != null)
			HostProcessConnection.logError(throwable);
	}
}
