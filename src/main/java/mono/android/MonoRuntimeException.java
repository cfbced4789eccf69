package mono.android;

/**
 * Thrown when the Mono runtime can't start against the project's assemblies.
 */
public class MonoRuntimeException extends Exception {
	public MonoRuntimeException(String message)
	{
		super(message);
	}
}
