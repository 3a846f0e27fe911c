/*
 * Records one error as a message with an optional context object and cause. Every constructor
 * funnels into the three-argument one, and the message doubles as the INamed name.
 */
package app.roster;

import java.io.Serializable;

import net.zalberia.model.data.INamed;

public class ErrorEntry implements Serializable, INamed {
	private Object context;
	private String message;
	private Throwable cause;

	public Throwable getCause() {
		return cause;
	}

	public String getMessage() {
		return message;
	}

	public Object getContext() {
		return context;
	}

	@Override
	public String getName() {
		return getMessage();
	}

	public ErrorEntry(Object context, String message, Throwable cause) {
		this.context = context;
		this.message = message;

		// A non-null cause is kept, and its stack trace is printed to standard error when the
		// entry is built.
		if (cause != null) {
			this.cause = cause;
			cause.printStackTrace();
		}
	}

	public ErrorEntry(Object context, String message) {
		this(context, message, null);
	}

	public ErrorEntry(Object context, Throwable cause) {
		this(context, cause.getMessage(), cause);
	}

	public ErrorEntry(Throwable cause) {
		this(null, cause.getMessage(), cause);
	}

	public ErrorEntry(String message) {
		this(null, message, null);
	}
}
