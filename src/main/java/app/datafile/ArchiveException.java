/*
 * Checked I/O exception for archive failures; the cause-only constructor reuses the cause's
 * message as its own.
 */
package app.datafile;

import java.io.IOException;

public class ArchiveException extends IOException
{
	public ArchiveException(Throwable t)
	{
		super(t.getMessage(), t);
	}
	
	public ArchiveException(String message)
	{
		super(message);
	}
	
	public ArchiveException(String message, Throwable t)
	{
		super(message, t);
	}
}
