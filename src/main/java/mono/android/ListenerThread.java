/*
 * Runs the host-side message loop over a pair of streams. Each incoming message is a boundary byte
 * followed by a BinaryMessage, and messages are queued until one marked MESSAGE_QUEUE_END arrives;
 * the batch is then dispatched in order to the MessageListener registered for each target.
 * Responses and a ping every 60 seconds go out through writeMessage, which holds the listeners
 * lock so writes from the timer, the listener threads and this thread do not interleave. A Stop
 * message to Process, end of input or an I/O error ends the process.
 */
package mono.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class ListenerThread extends Thread implements IMessageSink {

	private static final int PingPeriod = 60000;
	final HashMap<String, MessageListener> listeners = new HashMap<String, MessageListener>();
	public ListenerThread(OutputStream stream, InputStream inStream)
	{
		this.outStream = stream;
		this.inStream = inStream;
		setName("Designer Listener Thread");
		pingTimer = new Timer("Designer Timer Thread", true);
	}
	
	OutputStream outStream;
	InputStream inStream;
	/**
	 * These are boundary byte values. Outgoing responses use 0, and any incoming value other than
	 * MESSAGE_QUEUE_END, such as MESSAGE_QUEUED, only queues the message.
	 */
	int MESSAGE_QUEUE_END = 1;
	int MESSAGE_QUEUED = 2;
	Timer pingTimer;

	public void addListener(MessageListener listener)
	{
		// Registering under an existing target replaces the earlier listener. initListener binds a
		// listener only on its first registration.
		synchronized (listeners) {
			listener.initListener(this);
			listeners.put(listener.getTarget(), listener);
		}
	}
	
	public void removeListener(MessageListener listener)
	{
		synchronized (listeners) {
			listeners.remove(listener.getTarget());
		}
	}
	
	public void sendMessage(BinaryMessage message)
	{
		try {
			writeMessage(MESSAGE_QUEUE_END, message);
		} catch (Exception e) {
			e.printStackTrace();
			shutdownProcess(true);
		}
	}
	
	@Override
	public void run() {
		ArrayList<BinaryMessage> queuedMessages = new ArrayList<BinaryMessage>();
		// The timer thread is a daemon, so it never keeps the process alive by itself.
		pingTimer.schedule(new TimerTask() {
			public void run() {
				sendMessage(new BinaryMessage("Ping"));
			}
		}, PingPeriod, PingPeriod);
		BinaryMessage message;
		while (true) {
			int messageBoundary;
			//Read message
			try {
				messageBoundary = inStream.read();
				if (messageBoundary == -1) {
					return;
				}
				message = BinaryMessage.read(inStream);
				if (AndroidDesignerHost.debugMode)
					HostProcessConnection.getConsoleOut().println("XS >> JP " + (messageBoundary == MESSAGE_QUEUE_END ? "[M] " : "[Q] ") + message);
			} catch (IOException e) {
				e.printStackTrace();
				shutdownProcess(true);
				return;
			}
			// Stop is answered directly, bypassing the listeners, before a clean exit with status
			// 0. Messages queued before it without an end marker are never processed.
			if (message.getName().equals("Stop") && message.getTarget().equals("Process")) {
				break;
			}
			queuedMessages.add(message);
			if (messageBoundary == MESSAGE_QUEUE_END) {
				processMessages(queuedMessages);
				queuedMessages.clear();
			}
		}
		try {
			writeMessage(0, message.createResponse());
		} catch (Exception e) {
		}
		HostProcessConnection.getConsoleOut().flush();
		
		shutdownProcess(false);
	}
	
	void processMessages(List<BinaryMessage> messages) {
		HostProcessConnection.resetLog();

		for (BinaryMessage m: messages) {
			MessageListener target;
			synchronized (listeners) {
				target = listeners.get(m.getTarget());
			}
			if (target != null) {
				target.dispatchMessage(m);
				continue;
			}
			// A message whose target has no listener gets an error response flagged as internal
			// rather than being dropped.
			BinaryMessage response = m.createErrorResponse();
			response.addArgument("Message", "No handler found for target: " + m.getTarget());
			response.addArgument("IsInternal", true);
			sendResponse(response);
		}
	}
	
	public void sendResponse(BinaryMessage response)
	{
		try {
			writeMessage(0, response);
		} catch (IOException e) {
			e.printStackTrace();
			shutdownProcess(true);
		}
	}

	void writeMessage(int messageBoundary, BinaryMessage response) throws IOException
	{
		synchronized (listeners) {
			if (AndroidDesignerHost.debugMode)
				HostProcessConnection.getConsoleOut().println("XS << JP " + messageBoundary + " [" + response.getProcessingTime() + "ms] " + response);
			outStream.write(messageBoundary);
			response.Write(outStream);
		}
	}
	
	void shutdownProcess(boolean error)
	{
		HostProcessConnection.getConsoleOut().println("Houston, we are shutting down");
		System.exit(error ? 1 : 0);
	}
}
