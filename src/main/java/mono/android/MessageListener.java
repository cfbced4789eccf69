/*
 * Base class for message handlers registered with a sink by target name. executeMessage times each
 * processMessage call, turns any Throwable into an error response, appends the log and sends the
 * result unless it is null. In async mode dispatchMessage only enqueues, and a daemon thread
 * started on the first initListener drains the queue in batches until dispose.
 */
package mono.android;

import java.util.ArrayList;

public abstract class MessageListener {
	final ArrayList<BinaryMessage> messages = new ArrayList<BinaryMessage>();
	IMessageSink messageSink;
	boolean asyncMode;
	protected MessageListener(boolean asyncMode)
	{
		this.asyncMode = asyncMode;
	}
	
	Thread thread;
	void initListener(IMessageSink messageSink)
	{
		// Only the first sink is kept, so a listener registered twice still starts only one worker
		// thread.
		if (this.messageSink != null)
		{
			return;
		}
		this.messageSink = messageSink;
		if (asyncMode) {
		    thread = new Thread(new Runner());
			thread.setName("Message Async Processor: " + toString());
		    thread.setDaemon(true);
		    thread.start();
		}
	}
	
	private class Runner implements Runnable
	{
		@Override public void run() {
			try {
				do {
					ArrayList<BinaryMessage> execMessages;
					synchronized (messages) {
						// The batch is copied and the queue cleared under the lock, so messages
						// run without holding it and new ones can arrive meanwhile.
						execMessages = new ArrayList<BinaryMessage>(messages);
	    				messages.clear();
					}
					for (BinaryMessage arg: execMessages)
					{
						executeMessage(arg);
					}
					synchronized (messages) {
						// The worker waits only when the queue is empty; messages added during a
						// batch are taken on the next pass.
						while (messages.size() == 0 && ! disposed) {
							messages.wait();
						}
					}
				} while (!disposed);
			} catch (Exception e) {
			}
		}
	}
	boolean disposed;
	public void dispose()
	{
		synchronized (messages) {
			disposed = true;
		    messages.notifyAll();
		}
	}
	
	void dispatchMessage(BinaryMessage message)
	{
		if (asyncMode) {
			synchronized (messages) {
				messages.add(message);
				messages.notifyAll();
			}
		} else {
			executeMessage(message);
		}
	}
	
	void executeMessage(BinaryMessage message)
	{
		HostProcessConnection.resetLog();
		long start = System.currentTimeMillis();
		BinaryMessage response;
		try {
			if (message.isMessage("FlushMessages")) {
				response = message.createResponse();
			} else {
				response = processMessage(message);
			}
		} catch (Throwable ex) {
			HostProcessConnection.logError(ex);
			response = message.createErrorResponse();
			// DesignerException marks an expected designer error, and any other throwable is
			// flagged as internal.
			response.addArgument("IsInternal", !(ex instanceof DesignerException));
			response.addArgument("Message", ex.getMessage());
			ex.printStackTrace();
		}
		if (response != null) {
			response.setProcessingTime(System.currentTimeMillis() - start);
			response.addArgument("Log", HostProcessConnection.getLog());
			messageSink.sendResponse(response);
		}
	}
	
	public abstract String getTarget();

	protected abstract BinaryMessage processMessage (BinaryMessage message) throws Exception;
}
