/*
 * Uses the one host shared by HostTestSupport to check Initialize and GetDevices, unknown messages
 * and targets, the order of a queued batch and Stop. A second host is started only for Stop. The
 * last test writes and reads a BinaryMessage in memory, without any host.
 */
package mono.android;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import static mono.android.HostTestSupport.*;
import static org.junit.Assert.*;

/** The connection and the "Process" target, through the host started by the stand-in IDE. */
public class ProcessTest extends HostTestSupport {
	@Test
	public void initializeAndGetDevicesListTheKnownDevices() throws Exception
	{
		BinaryMessage init = send(ide, "Process", "Initialize", "SdkPath", null, "XaSdkPath", null);
		String xml = (String) init.getArgument("DevicesXml");
		// The device XML is recognised by its root name and by the n0-prefixed device and config
		// elements it holds.
		assertTrue(xml.contains("layout-devices") && xml.contains("<n0:device ") && xml.contains("<n0:config name="));
		assertTrue(((String) init.getArgument("DevicesFile")).endsWith("devices.xml"));
		// GetDevices answers the same XML that Initialize returned.
		assertEquals(xml, send(ide, "Process", "GetDevices").getArgument("DevicesXml"));
	}

	@Test
	public void unknownMessagesGetAnEmptyResponse() throws Exception
	{
		BinaryMessage response = send(ide, "Process", "NoSuchMessage");
		assertEquals("NoSuchMessage", response.getName());
		// The response has the request's name and no argument but Log.
		assertEquals(Arrays.asList("Log"), Arrays.asList(response.getArguments().keySet().toArray()));
	}

	@Test
	public void aTargetNobodyRegisteredGetsAnInternalError() throws Exception
	{
		// Sent without send(), which would fail the test on the error response expected here.
		BinaryMessage response = ide.send(message("Project/404", "Unload"));
		assertTrue(response.isError());
		assertEquals("No handler found for target: Project/404", response.getArgument("Message"));
		// IsInternal true marks this as a host error rather than a user one.
		assertEquals(true, response.getArgument("IsInternal"));
	}

	@Test
	public void queuedMessagesWaitForTheEndOfTheBatchAndKeepTheirOrder() throws Exception
	{
		BinaryMessage first = message("Process", "GetDevices"), second = message("Process", "NoSuchMessage");
		ide.sendQueued(first);
		ide.sendQueued(second);
		// Neither queued message is answered within a second.
		assertNull(ide.responses.poll(1, java.util.concurrent.TimeUnit.SECONDS));
		BinaryMessage flush = message("Process", "FlushMessages");
		// Only the FlushMessages message releases the batch; the queued responses then come in the
		// order sent, and the flush's own response comes last.
		ide.write(1, flush);
		assertEquals(first.getId(), ide.responses.take().getId());
		assertEquals(second.getId(), ide.responses.take().getId());
		assertEquals(flush.getId(), ide.responses.take().getId());
	}

	@Test
	public void stopAnswersThenEndsTheHostWithZero() throws Exception
	{
		try (IdeStandIn other = start()) {
			// The host answers Stop, then exits with status 0, which stop returns.
			assertEquals(0, other.stop());
		}
	}

	@Test
	public void everyArgumentValueRoundTripsWithItsType() throws Exception
	{
		Map<String, Object> nested = map("Float", 1.5f, "List", Arrays.asList("a", 2), "Null", null);
		BinaryMessage message = message("Process", "X", "String", "s", "Integer", 7, "Long", 8L, "Boolean", true,
			"Double", 2.5, "Bytes", new byte[] { 1, 2 }, "Map", nested);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Written and read back without a host: the nested float keeps its type, the list comes
		// back as Object[], and a null value keeps its key.
		message.Write(out);
		BinaryMessage read = BinaryMessage.read(new java.io.ByteArrayInputStream(out.toByteArray()));
		assertEquals(message.getId(), read.getId());
		assertEquals("s", read.getArgument("String"));
		assertEquals(7, read.getArgument("Integer"));
		assertEquals(8L, read.getArgument("Long"));
		assertEquals(true, read.getArgument("Boolean"));
		assertEquals(2.5, read.getArgument("Double"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) read.getArgument("Bytes"));
		Map<?, ?> map = (Map<?, ?>) read.getArgument("Map");
		assertEquals(1.5f, map.get("Float"));
		assertArrayEquals(new Object[] { "a", 2 }, (Object[]) map.get("List"));
		assertTrue(map.containsKey("Null") && map.get("Null") == null);
	}
}
