/*
 * Checked exception carrying a list of ErrorEntry items, and toString renders the message followed
 * by each entry, numbered from 1.
 */
package app.roster;

import java.util.ArrayList;
import java.util.List;

public class RosterException extends Exception {

	private final List<ErrorEntry> entries;

	public RosterException(Object context, String message) {
		super(message);
		entries = new ArrayList<>();
		entries.add(new ErrorEntry(context, message));
	}

	public List<ErrorEntry> getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getMessage());
		int counter = 1;

		for (ErrorEntry entry : entries) {
			// Each entry becomes an item separated by a blank line, such as "1) ctx: message", and
			// the context prefix is left out when the context is null.
			sb.append("\n\n" + counter++ + ") ");

			if (entry.getContext() != null) {
				sb.append(entry.getContext().toString());
				sb.append(": ");
			}

			sb.append(entry.getMessage());
		}

		return sb.toString();
	}

	public RosterException(String message, List<ErrorEntry> entries) {
		super(message);
		// The caller's list is stored by reference, so later changes to it show through
		// getEntries.
		this.entries = entries;
	}

	public RosterException(Object context, String message, Throwable cause) {
		super(message, cause);
		entries = new ArrayList<>();
		entries.add(new ErrorEntry(context, message));
	}

	public RosterException(String message) {
		super(message);
		this.entries = new ArrayList<>();
		entries.add(new ErrorEntry(message));
	}
}
