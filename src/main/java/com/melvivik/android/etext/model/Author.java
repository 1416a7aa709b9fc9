/*
 * An author's name, read from the optional firstname and lastname attributes of the author
 * element; a missing attribute leaves an empty string.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "author")
public class Author extends XmlDerivedObject {
	@Attribute(name = "firstname", required = false)
	private String firstName = "";

	@Attribute(name = "lastname", required = false)
	private String lastName = "";

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
