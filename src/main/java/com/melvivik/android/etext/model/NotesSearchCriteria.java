/*
 * Holds the noteschoice, fromchapterid and tochapterid attributes of a notessearchcriteria
 * element, all required when Simple XML reads it.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="notessearchcriteria")
public class NotesSearchCriteria extends XmlDerivedObject {
	
    @Attribute(name="noteschoice")
    private String notesChoice;
    
    @Attribute(name="fromchapterid")
    private long fromChapterId;
    
    @Attribute(name="tochapterid")
    private long toChapterId;
    
}
