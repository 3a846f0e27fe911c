/*
 * SAX exception carrying only a message, for XML parse errors.
 */
package app.datafile;

import org.xml.sax.SAXException;

public class XmlParseException extends SAXException
{
	public XmlParseException(final String message)
	{
		super(message);
	}
}
