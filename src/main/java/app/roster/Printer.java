/*
 * Line-oriented output sink that the performance report writes to.
 */
package app.roster;

public interface Printer {
	void println(String message);
}
