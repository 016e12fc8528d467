/**
 * An application error.
 */
public final class AppException extends Exception implements Runnable
{
	public AppException (String msg)
	{
		super (msg);
	}

	/**
	 * Keeps only the wrapped exception's message; its cause and stack trace are not kept.
	 */
	public AppException (Exception e)
	{
		super (e.getMessage());
	}

	public final void run()
	{
		// no-op: lets exceptions be passed as runnable objects
	}
}
