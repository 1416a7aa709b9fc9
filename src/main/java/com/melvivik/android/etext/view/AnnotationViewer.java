/*
 * Declares what a view offers for finding and editing annotations on rendered text. It maps screen
 * coordinates to words, flows, links, notes and highlights, and turns the drawing of each
 * annotation kind on or off. It also creates, moves and resizes notes and highlights. Notes and
 * highlights can be found by a touch point, by a text id and offset, by a stored id or by a
 * pending id.
 */
package com.melvivik.android.etext.view;

import android.graphics.Point;
import android.graphics.PointF;

import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;

public interface AnnotationViewer {

	AnnotatedScrollView.FetchWordResult getWord(int x, int y);

	Flow getFlow(int x, int y);

	Region getLink(int x, int y);

	// Highlight Stuff
	void setShowHighlights(boolean val);

	boolean highlightsAreShowing();
	
	//Note Stuff
	Note addNote(PointF point);
	
	/**
	 * Overloaded with selectNote(float, float), so a note can be found from a text position as
	 * well as from a touch point.
	 */
	Note selectNote(int textId, int offset);
	
	Note selectNote(float pointX, float pointY);
	
	Note getNoteById(long id);
	
	Note getNoteByPendingId(long pendingId);

	void moveNote(Note note, PointF point);

	void setShowFlows(boolean val);

	boolean flowsAreShowing();

	void setShowNotes(boolean val);

	boolean notesAreShowing();

	void setShowLinks(boolean val);

	boolean linksAreShowing();

	boolean checkHighlightBounds(Highlight result);

	/**
	 * Takes a separate boundCheckAdjustment point besides the movement delta, and returns a
	 * boolean rather than void.
	 */
	boolean moveHighlight(Highlight result, PointF movementDelta, Point boundCheckAdjustment);

	void resizeHighlight(Highlight result, PointF delta);

	//Confirm where the touch happened relative to the Highlight, mostly so we know 
	//to resize or to move a Highlight
	boolean isTouchWithinHighlight(PointF touchPoint, Highlight highlight);

	boolean isTouchWithinHighlightHandles(PointF touchPoint, Highlight highlight);

	//Highlight tap selection
	Highlight selectHighlight(float x, float y);

	Highlight selectHighlight(int textId, int offset);

	Point getOffset(Highlight result, PointF selectedPoint);

	void invalidate();
	
	Highlight createNewHighlight(PointF point);
	Highlight getHighlightById(long id);

	/**
	 * The pending id is looked up separately from the id taken by getHighlightById.
	 */
	Highlight getHighlightByPendingId(long pendingId);
}
