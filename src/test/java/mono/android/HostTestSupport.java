package mono.android;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;

/** Starts the host under the stand-in IDE in the built working directory and talks to it. */
class HostTestSupport {
	static final File HOST_DIRECTORY = new File("target/host");

	static IdeStandIn start(boolean customComponents, Map<String, String> environment) throws IOException
	{
		return new IdeStandIn(HOST_DIRECTORY, customComponents, environment);
	}

	static IdeStandIn start() throws IOException
	{
		return start(false, Collections.emptyMap());
	}

	static BinaryMessage message(String target, String name, Object... arguments)
	{
		BinaryMessage message = new BinaryMessage(name, target);
		for (int i = 0; i < arguments.length; i += 2)
			message.addArgument((String) arguments[i], arguments[i + 1]);
		return message;
	}

	/** Sends the message and returns its response, which must not be an error. */
	static BinaryMessage send(IdeStandIn ide, String target, String name, Object... arguments) throws IOException
	{
		BinaryMessage response = ide.send(message(target, name, arguments));
		assertFalse(response.toString(), response.isError());
		return response;
	}

	static Map<String, Object> map(Object... entries)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < entries.length; i += 2)
			map.put((String) entries[i], entries[i + 1]);
		return map;
	}
}
