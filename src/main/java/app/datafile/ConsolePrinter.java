/*
 * Printer implementation that writes each line of text to standard output.
 */
package app.datafile;

import app.roster.Printer;

public class ConsolePrinter implements Printer
{
	@Override
	public void println(String text) {
		System.out.println(text);
	}
}
