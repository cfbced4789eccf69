package mono.android;

/**
 * An error meant for the user. Its message is sent to the IDE with IsInternal false.
 */
public class DesignerException extends Exception {
	public DesignerException(String message)
	{
		super(message);
	}

	public DesignerException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Uses the given message when there is one, else the throwable's.
	 */
	public static DesignerException fromThrowable(Throwable t, String message)
	{
		if (message == null && t != null)
			message = t.getMessage() != null ? t.getMessage() : t.toString();
		return new DesignerException(message, t);
	}
}
