package net.zalberia.model.config;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * One named setting of the configuration document, written as &lt;setting name value/&gt;.
 */
public class Setting implements Serializable {
	/**
	 * Required, so a setting element without a name fails to read.
	 */
	@Attribute
	private String name;
	/**
	 * Optional; getValue() returns null when the attribute is absent.
	 */
	@Attribute(required = false)
	private String value;

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
