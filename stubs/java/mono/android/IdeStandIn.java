// Stand-in for the IDE that starts and drives the host (a host program, not rebuilt). It listens
// on a loopback port, starts the host in the working directory it is given and sends it messages.
//
//   java -cp <class path> mono.android.IdeStandIn <host working directory> [True|False]
//
// reads one JSON object a line from standard input, such as
//   {"target": "Process", "name": "Initialize", "args": {"SdkPath": null}}
// with "queued": true to send it held until a later line ends the batch. JSON integers go as
// Integer, numbers with a fraction as Float, arrays as Object[] and objects as maps. Each response
// is printed as one line, its byte[] values saved to PNG files; messages the host pushes are
// printed as they arrive, marked "pushed". At the end of input it sends Stop to Process and exits
// with the host's exit code; when the host closes the connection, it stops waiting and exits with
// that code.
package mono.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IdeStandIn implements Closeable {
	static final long TIMEOUT = 120;
	/** Put among the responses when the connection closes. */
	static final BinaryMessage CLOSED = new BinaryMessage("Closed", "Process", 0);
	final Process host;
	final Socket socket;
	final OutputStream out;
	final BlockingQueue<BinaryMessage> responses = new LinkedBlockingQueue<BinaryMessage>();
	final BlockingQueue<BinaryMessage> pushed = new LinkedBlockingQueue<BinaryMessage>();
	final Map<Integer, BinaryMessage> unclaimed = new HashMap<Integer, BinaryMessage>();
	boolean printPushed;

	public IdeStandIn(File workingDirectory, boolean customComponents, Map<String, String> environment) throws IOException
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The host runs in another folder, so it gets this class path with every entry made absolute.
			List<String> classPath = new ArrayList<String>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
				classPath.add(new File(entry).getAbsolutePath());
			ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", String.join(File.pathSeparator, classPath), "mono.android.AndroidDesignerHost",
				String.valueOf(server.getLocalPort()), customComponents ? "True" : "False");
			builder.directory(workingDirectory).redirectErrorStream(true).environment().putAll(environment);
			host = builder.start();
			pump(host.getInputStream());
			server.setSoTimeout((int) TimeUnit.SECONDS.toMillis(TIMEOUT));
			socket = server.accept();
		}
		out = socket.getOutputStream();
		Thread reader = new Thread(this::read, "IDE reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** The host's console goes to this program's standard error. */
	static void pump(InputStream stream)
	{
		Thread thread = new Thread(() -> {
			try {
				stream.transferTo(System.err);
			} catch (IOException e) {
			}
		}, "host console");
		thread.setDaemon(true);
		thread.start();
	}

	void read()
	{
		try {
			InputStream in = socket.getInputStream();
			int boundary;
			while ((boundary = in.read()) != -1) {
				BinaryMessage message = BinaryMessage.read(in);
				if (boundary == 0) {
					responses.add(message);
				} else {
					pushed.add(message);
					if (printPushed)
						System.out.println("pushed: " + describe(message));
				}
			}
		} catch (IOException e) {
		}
		responses.add(CLOSED);
	}

	void write(int boundary, BinaryMessage message) throws IOException
	{
		synchronized (out) {
			out.write(boundary);
			message.Write(out);
			out.flush();
		}
	}

	/** Sends the message, ending any batch, and waits for its response. */
	public BinaryMessage send(BinaryMessage message) throws IOException
	{
		write(1, message);
		return waitResponse(message.getId());
	}

	/** Sends the message held until a later message ends the batch. */
	public void sendQueued(BinaryMessage message) throws IOException
	{
		write(2, message);
	}

	/** The response to the message with this id; responses to others are kept for their callers. */
	public synchronized BinaryMessage waitResponse(int id) throws IOException
	{
		while (true) {
			BinaryMessage response = unclaimed.remove(id);
			if (response != null)
				return response;
			try {
				response = responses.poll(TIMEOUT, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (response == null)
				throw new IOException("No response from the host");
			if (response == CLOSED) {
				responses.add(CLOSED);
				throw new EOFException("The host closed the connection");
			}
			if (response.getId() == id)
				return response;
			unclaimed.put(response.getId(), response);
		}
	}

	/** The next message the host pushes, or null when none comes in time. */
	public BinaryMessage nextPushed(long seconds) throws InterruptedException
	{
		return pushed.poll(seconds, TimeUnit.SECONDS);
	}

	/** Sends Stop to Process and returns the host's exit code. */
	public int stop() throws IOException, InterruptedException
	{
		send(new BinaryMessage("Stop", "Process"));
		return waitForExit();
	}

	public int waitForExit() throws InterruptedException
	{
		if (!host.waitFor(TIMEOUT, TimeUnit.SECONDS))
			host.destroyForcibly();
		return host.waitFor();
	}

	@Override
	public void close() throws IOException
	{
		host.destroyForcibly();
		socket.close();
	}

	static Object fromJson(JsonElement element)
	{
		if (element == null || element.isJsonNull())
			return null;
		if (element.isJsonArray()) {
			List<Object> items = new ArrayList<Object>();
			for (JsonElement item : element.getAsJsonArray())
				items.add(fromJson(item));
			return items.toArray();
		}
		if (element.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
				map.put(entry.getKey(), fromJson(entry.getValue()));
			return map;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean())
			return primitive.getAsBoolean();
		if (primitive.isNumber()) {
			String text = primitive.getAsString();
			return text.contains(".") || text.contains("e") || text.contains("E") ? (Object) primitive.getAsFloat() : (Object) primitive.getAsInt();
		}
		return primitive.getAsString();
	}

	/** The message as one line, each non-empty byte[] value saved to a PNG file and named. */
	static String describe(BinaryMessage message) throws IOException
	{
		for (Map.Entry<String, Object> arg : message.getArguments().entrySet())
			arg.setValue(saveImages(message, arg.getKey(), arg.getValue()));
		return message.toString();
	}

	static Object saveImages(BinaryMessage message, String name, Object value) throws IOException
	{
		if (value instanceof byte[] && ((byte[]) value).length > 0) {
			File file = new File(message.getTarget().replace('/', '-') + "-" + message.getName() + "-" + message.getId() + "-" + name + ".png");
			try (FileOutputStream stream = new FileOutputStream(file)) {
				stream.write((byte[]) value);
			}
			return file.getPath() + " (" + ((byte[]) value).length + " bytes)";
		}
		return value;
	}

	public static void main(String[] args) throws Exception
	{
		IdeStandIn ide = new IdeStandIn(new File(args[0]), args.length > 1 && args[1].equals("True"), System.getenv());
		ide.printPushed = true;
		List<Integer> waiting = new ArrayList<Integer>();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			JsonElement json = new JsonParser().parse(line);
			Map<?, ?> map = (Map<?, ?>) fromJson(json);
			BinaryMessage message = new BinaryMessage((String) map.get("name"), (String) map.get("target"));
			Map<?, ?> arguments = (Map<?, ?>) map.get("args");
			if (arguments != null)
				for (Map.Entry<?, ?> arg : arguments.entrySet())
					message.addArgument((String) arg.getKey(), arg.getValue());
			waiting.add(message.getId());
			if (Boolean.TRUE.equals(map.get("queued"))) {
				ide.sendQueued(message);
				continue;
			}
			ide.write(1, message);
			try {
				for (int id : waiting)
					System.out.println(describe(ide.waitResponse(id)));
			} catch (EOFException e) {
				System.exit(ide.waitForExit());
			}
			waiting.clear();
		}
		System.exit(ide.stop());
	}
}
