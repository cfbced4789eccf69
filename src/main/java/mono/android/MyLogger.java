/*
 * Adapts the Android tools ILogger interface to HostProcessConnection logging, formatting each
 * message with String.format. Verbose output goes to the info log.
 */
package mono.android;

import com.android.utils.ILogger;

public class MyLogger implements ILogger {
	@Override
	public void error(Throwable t, String msgFormat, Object... args) {
		// The throwable and the formatted message are logged as two separate error entries.
		if (t != null) {
			HostProcessConnection.logError(t);
		}
		HostProcessConnection.logError(String.format(msgFormat, args));
	}

	@Override
	public void info(String msgFormat, Object... args) {
		HostProcessConnection.logInfo(String.format(msgFormat, args));
	}

	@Override
	public void warning(String msgFormat, Object... args) {
		HostProcessConnection.logWarning(String.format(msgFormat, args));
	}
	
	public void verbose(String msgFormat, Object... args) {
		HostProcessConnection.logInfo(String.format(msgFormat, args));
	}
}
