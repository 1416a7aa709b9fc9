/*
 * Maps an element with a bookid attribute and a run of inline BookIcon children into a string id
 * and a list of icons.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class BookIconList extends XmlDerivedObject {
	
	@Attribute(name = "bookid")
	private String bookId;
	/**
	 * Starts as an empty list, so getBookIconList is non-null unless setBookIconList stores null.
	 */
	@ElementList(name = "bookicons", inline = true)
	public List<BookIcon> icons = new ArrayList<BookIcon>();
	
	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public List<BookIcon> getBookIconList() {
		return icons;
	}

	public void setBookIconList(List<BookIcon> icons) {
		this.icons = icons;
	}
}
