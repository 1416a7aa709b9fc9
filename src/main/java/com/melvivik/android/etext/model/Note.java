/*
 * Maps a note XML element, read and written by Simple XML, onto an annotation with an id,
 * description, chapter, type, sharing value and marked-up description. It also holds client-side
 * fields that carry no XML annotation and so are never read or written: a pending id and moving
 * and new flags. isShared and getBackgroundColor both derive from noteType, and copyNote copies a
 * chosen subset of fields from another note. The nested NoteList wraps a search-criteria element
 * and an inline list of notes, and can sort that list by page order.
 */
package com.melvivik.android.etext.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "note")
public class Note extends Annotation {

	/**
	 * Values for noteType, where isShared tests only NOTE_TYPE_SHARED, so any other value,
	 * including 0 from a field never set, counts as private.
	 */
	public static final int NOTE_TYPE_PRIVATE = 1;
	public static final int NOTE_TYPE_SHARED = 2;
	/**
	 * Fully opaque ARGB colors packed into an int by Color.argb, picked by getBackgroundColor.
	 */
	public static final int NOTE_COLOR_SHARED = Color.argb(255, 158, 242, 107);
	public static final int NOTE_COLOR_PRIVATE = Color.argb(255, 252, 252, 112);
	
    @Attribute(name="noteid")
    private long noteId;
    
    @Attribute(name="desc")
    private String desc;
    
    /**
     * required=false lets a note without this attribute deserialize with chapterName left null;
     * unlike most attributes here, it is optional.
     */
    @Attribute(name="chaptername", required=false)
    private String chapterName;
    
    @Attribute(name="notetype")
    private int noteType;
    
    @Attribute(name="sharewithstudents")
    private String shareWithStudents;
    
    @Attribute(name="markedupdescription", required=false)
    private String markedUpDescription;
    
    /**
     * With no Simple XML annotation, this field and the two flags below exist only in memory and
     * are lost on any round trip through XML.
     */
    private long pendingId;
    
    private boolean isMoving;
    
    private boolean isNew;
    
    public boolean isShared() {
    	return NOTE_TYPE_SHARED == this.noteType;
    }
    
    public int getBackgroundColor() {
    	return isShared() ? NOTE_COLOR_SHARED : NOTE_COLOR_PRIVATE;
    }

	/**
	 * @return the noteId
	 */
	public long getNoteId() {
		return noteId;
	}

	/**
	 * @param noteId the noteId to set
	 */
	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param desc the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the chapterName
	 */
	public String getChapterName() {
		return chapterName;
	}

	/**
	 * @param chapterName the chapterName to set
	 */
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	/**
	 * @return the noteType
	 */
	public int getNoteType() {
		return noteType;
	}

	/**
	 * @param noteType the noteType to set
	 */
	public void setNoteType(int noteType) {
		this.noteType = noteType;
	}

	/**
	 * @return the shareWithStudents
	 */
	public String getShareWithStudents() {
		return shareWithStudents;
	}

	/**
	 * @param shareWithStudents the shareWithStudents to set
	 */
	public void setShareWithStudents(String shareWithStudents) {
		this.shareWithStudents = shareWithStudents;
	}

	/**
	 * @return the markedUpDescription
	 */
	public String getMarkedUpDescription() {
		return markedUpDescription;
	}

	/**
	 * @param markedUpDescription the markedUpDescription to set
	 */
	public void setMarkedUpDescription(String markedUpDescription) {
		this.markedUpDescription = markedUpDescription;
	}
	
	public long getPendingId() {
		return pendingId;
	}

	public void setPendingId(long pendingId) {
		this.pendingId = pendingId;
	}
	
	public void resetPendingId() {
		// Zero serves as the cleared value of pendingId.
		this.pendingId = 0;
	}

	public void setMoving(boolean isMoving) {
		this.isMoving = isMoving;
	}
	
	public boolean isMoving() {
		return this.isMoving;
	}
	
	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Overwrites this note's ids, type, book, page, sharing, position, description, role and
	 * modified date with n's values; chapterName, markedUpDescription, pendingId and both flags
	 * are not copied and keep their current values. n must be non-null.
	 */
	public void copyNote(Note n) {
		setNoteId(n.getNoteId());
		setNoteType(n.getNoteType());
		setBookId(n.getBookId());
		setBookEditionId(n.getBookEditionId());
		setPageId(n.getPageId());
		setPageNumber(n.getPageNumber());
		setShareAcrossCourses(n.getShareAcrossCourses());
		setShareWithStudents(n.getShareWithStudents());
		setX(n.getX());
		setY(n.getY());
		setDesc(n.getDesc());
		setRoleTypeId(n.getRoleTypeId());
		setLastModifiedDate(n.getLastModifiedDate());
	}
	
		/**
		 * Root element that holds one required notessearchcriteria child plus note elements.
		 */
		@Root
		public static class NoteList extends XmlDerivedObject {
			@Element(name="notessearchcriteria")
		    public NotesSearchCriteria searchCriteria;
		    
		    /**
		     * inline=true places each note element directly under the root with no wrapping list
		     * element. Starting with an empty list lets addNote work on a freshly built object.
		     */
		    @ElementList(inline=true)
		    private List<Note> notes = new ArrayList<Note>();

			/**
			 * @return the notes
			 */
			public List<Note> getNotes() {
				return notes;
			}

			/**
			 * @param notes the notes to set
			 */
			public void setNotes(List<Note> notes) {
				this.notes = notes;
			}
			
		    public void addNote(Note n) {
		    	this.notes.add(n);
		    }
		    
		    public boolean hasNotes() {
		    	// A null or empty list both count as having no notes.
		    	return notes != null && !notes.isEmpty();
		    }
		    
			/**
			 * Sorts the list in place in ascending page order and does nothing when the list is
			 * null. Collections.sort is stable, so notes on the same page keep their relative
			 * order; for example, page orders 3, 1, 1 become 1, 1, 3.
			 */
			public void sortNotes() {
		        
		    	if (notes != null) {
		    		Collections.sort(notes, new Comparator<Note>() {

						@Override
						public int compare(Note n1, Note n2) {
							// Boxed to Integer so compareTo gives the ascending comparison.
							Integer n1Order = n1.getPageOrder();
							Integer n2Order = n2.getPageOrder(); 
							return n1Order.compareTo(n2Order);
						}
                	});
		    	}
		    }
				}
	
}
