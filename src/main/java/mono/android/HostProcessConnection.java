package mono.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The connection to the IDE. Connect opens a loopback socket to the IDE's port and starts the
 * listener thread on it. Each thread gathers the log of the message it is handling, which goes
 * back in the response, and every log line is also printed on the console.
 *
 * Test settings: the environment variable DESIGNER_HOST_CRASH names the reasons (comma separated)
 * for which the host ends itself, and DESIGNER_HOST_FAIL_CUSTOM_CONTROLS the reasons for which
 * loading custom controls fails.
 */
public class HostProcessConnection {
	static ListenerThread listenerThread;
	static final PrintStream consoleOut = System.out;
	static final ThreadLocal<StringBuilder> log = ThreadLocal.withInitial(StringBuilder::new);

	public static void Connect(int port, MessageListener listener) throws IOException
	{
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setTcpNoDelay(true);
		listenerThread = new ListenerThread(new BufferedOutputStream(socket.getOutputStream()),
			new BufferedInputStream(socket.getInputStream()));
		listenerThread.addListener(listener);
		listenerThread.start();
	}

	public static void addListener(MessageListener listener)
	{
		listenerThread.addListener(listener);
	}

	public static void removeListener(MessageListener listener)
	{
		listenerThread.removeListener(listener);
	}

	/** Pushes a message to the IDE outside any response. */
	public static void sendMessage(BinaryMessage message)
	{
		listenerThread.sendMessage(message);
	}

	public static void reportDisableCustomControls(DisableCustomControlsReason reason)
	{
		sendMessage(new BinaryMessage("DisableCustomControls").addArgument("Reason", reason.name()));
	}

	public static boolean shouldCrashForReason(String reason)
	{
		return isSet("DESIGNER_HOST_CRASH", reason);
	}

	public static boolean shouldFailCustomControlsForReason(String reason)
	{
		return isSet("DESIGNER_HOST_FAIL_CUSTOM_CONTROLS", reason);
	}

	static boolean isSet(String variable, String reason)
	{
		String value = System.getenv(variable);
		return value != null && Arrays.asList(value.split(",")).contains(reason);
	}

	public static PrintStream getConsoleOut()
	{
		return consoleOut;
	}

	public static void resetLog()
	{
		log.get().setLength(0);
	}

	public static String getLog()
	{
		return log.get().toString();
	}

	public static void logInfo(String message)
	{
		append("I", message);
	}

	public static void logWarning(String message)
	{
		append("W", message);
	}

	/** A null message logs nothing. */
	public static void logError(String message)
	{
		if (message != null)
			append("E", message);
	}

	public static void logError(Throwable t)
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		append("E", writer.toString());
	}

	static void append(String level, String message)
	{
		String line = "[" + level + "] " + message;
		log.get().append(line).append('\n');
		consoleOut.println(line);
	}
}
