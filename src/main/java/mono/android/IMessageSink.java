package mono.android;

/**
 * Where a listener sends the responses to the messages it handles.
 */
public interface IMessageSink {
	void sendResponse(BinaryMessage response);
}
