/*
 * Maps an error element's required code and reason attributes into two public string fields.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="error")
public class WebServiceError extends XmlDerivedObject {

	@Attribute(name="code")
	public String code;
	
    @Attribute(name="reason")
    public String reason;
}
