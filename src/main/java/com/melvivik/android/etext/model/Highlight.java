/*
 * Models a rectangular highlight annotation with an id, size, color name and color code, plus
 * local edit state and a pending id that are not bound to XML. setColor maps one of five color
 * names to its code constant. RectF conversion translates between the inherited x/y with
 * width/height and rectangle edges. copyHighlight copies the persisted fields from another
 * highlight. HighlightList gathers highlight elements into a public inline list.
 */
package com.melvivik.android.etext.model;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "highlight")
public class Highlight extends Annotation {
    /**
     * Edit-mode values stored in editMode. isEditing treats every value except EDIT_MODE_NONE as
     * editing.
     */
    public static final int EDIT_MODE_NONE = 0;
    public static final int EDIT_MODE_RESIZE = 1;
    public static final int EDIT_MODE_MOVE = 2;
    public static final int EDIT_MODE_DELETE = 3;

    public static final int COLOR_BLUE = 0;
    public static final String COLOR_CODE_YELLOW = "FFFF00";
    public static final String COLOR_CODE_GREEN = "66CC33";
    public static final String COLOR_CODE_BLUE = "32CCFF";
    public static final String COLOR_CODE_RED = "FF9932";
    public static final String COLOR_CODE_MAGENTA = "CC3398";

    public static final String COLOR_NAME_YELLOW = "Yellow";
    public static final String COLOR_NAME_GREEN = "Green";
    public static final String COLOR_NAME_BLUE = "Blue";
    public static final String COLOR_NAME_RED = "Red";
    public static final String COLOR_NAME_MAGENTA = "Magenta";

    @Attribute(name = "highlightid")
    private long highlightId;
    /**
     * Has no annotation, so it is not read from or written to XML. resetPendingId sets it back to
     * 0.
     */
    private long pendingId;

    @Attribute(name = "width")
    private float width;

    @Attribute(name = "height")
    private float height;

    @Attribute(name = "colorname")
    private String colorName;

    @Attribute(name = "colorcode")
    private String colorCode;

    private int editMode;

    public Highlight() {
        super();
    }

    public long getHighlightId() {
        return highlightId;
    }

    public void setHighlightId(long highlightId) {
        this.highlightId = highlightId;
    }

    public long getPendingId() {
        return pendingId;
    }

    public void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }

    public void resetPendingId() {
        this.pendingId = 0;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * The name is always stored as given. The code changes only when the name matches one of the
     * five names, ignoring case, so "green" sets COLOR_CODE_GREEN and an unknown name keeps the
     * previous code. The color must be non-null: equalsIgnoreCase is called on it after the name
     * has already been set.
     */
    public void setColor(String color) {
        setColorName(color);

        if (color.equalsIgnoreCase(COLOR_NAME_YELLOW)) {
            setColorCode(COLOR_CODE_YELLOW);
        } else if (color.equalsIgnoreCase(COLOR_NAME_GREEN)) {
            setColorCode(COLOR_CODE_GREEN);
        } else if (color.equalsIgnoreCase(COLOR_NAME_BLUE)) {
            setColorCode(COLOR_CODE_BLUE);
        } else if (color.equalsIgnoreCase(COLOR_NAME_RED)) {
            setColorCode(COLOR_CODE_RED);
        } else if (color.equalsIgnoreCase(COLOR_NAME_MAGENTA)) {
            setColorCode(COLOR_CODE_MAGENTA);
        }
    }

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public boolean isEditing() {
        return editMode != EDIT_MODE_NONE;
    }

    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int mode) {
        editMode = mode;
    }

    /**
     * Right and bottom edges are origin plus size, so x=10, y=20, width=100, height=15 gives (10,
     * 20, 110, 35).
     */
    public RectF getRectF() {
        return new RectF(getX(), getY(), getX()+getWidth(), getY()+getHeight());
    }

    /**
     * Each value is truncated toward zero by the int casts. Width and height come from the
     * rectangle's own size, not from the truncated edges, so left 10.7 with width 99.9 gives x 10
     * and width 99.
     */
    public void setRectF(RectF rect) {
        setX((int)rect.left);
        setY((int)rect.top);
        setWidth((int)rect.width());
        setHeight((int)rect.height());
    }

    /**
     * Copies ids, page placement, sharing, role, timestamp, geometry and color name. pendingId and
     * editMode are left unchanged, and the color code is kept when the source has none.
     */
    public void copyHighlight( Highlight h ) {
        setHighlightId( h.getHighlightId() );
        setBookId( h.getBookId() );
        setBookEditionId( h.getBookEditionId() );
        setPageOrder( h.getPageOrder() );
        setPageId( h.getPageId() );
        setPageNumber( h.getPageNumber() );
        setShareAcrossCourses( h.getShareAcrossCourses() );
        setRoleTypeId( h.getRoleTypeId() );
        setLastModifiedDate( h.getLastModifiedDate() );
        setX( h.getX() );
        setY( h.getY() );
        setWidth( h.getWidth() );
        setHeight( h.getHeight() );
        setColorName( h.getColorName() );
        if ( h.getColorCode() != null ) {
            setColorCode( h.getColorCode() );
        }
    }

    @Root
    public static class HighlightList extends XmlDerivedObject {
        /**
         * inline=true reads highlight elements directly under the root. The field is public and
         * starts as an empty list.
         */
        @ElementList(inline = true)
        public List<Highlight> highlights = new ArrayList<Highlight>();

        public boolean hasHighlights() {
            return ((highlights != null) && !highlights.isEmpty());
        }
    }
}
