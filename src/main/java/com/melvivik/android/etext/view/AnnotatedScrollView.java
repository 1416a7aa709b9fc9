/*
 * Draws annotation overlays on top of a zoomable, tiled page: highlights, link hotspots, note
 * markers and audio-text flows with word-level emphasis, plus a bookmark ribbon. It also turns
 * touches back into those page objects. Every overlay is stored in page units, and
 * getRect/getTruncatedRect map it into view pixels by subtracting the base view's unscaled content
 * window origin and multiplying by its scale; convertPointF does the inverse for touches.
 * currentPage supplies every list and must be set before the first draw or hit test once the
 * content window exists. Link icons load asynchronously through the data store and come back
 * through onImageReceived, which caches them and repaints. Editing a highlight runs in order:
 * selectHighlight, then isTouchWithinHighlightHandles (which records the grabbed handle), then
 * resizeHighlight; or getOffset followed by moveHighlight.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.bignerdranch.android.view.tiled.BackgroundLoadingTiledView;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.AudioTextSetting;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.pdf.PdfTileProvider;
import com.melvivik.android.etext.util.Log;

import java.util.HashMap;
import java.util.List;

/**
 * Extends the tiled view so the annotation layers are painted after its tiles, and acts as the
 * image receiver passed to the data store for link icon downloads.
 */
public class AnnotatedScrollView extends BackgroundLoadingTiledView implements AnnotationViewer, SimpleImageDownloader.ImageReceiver {
    
    private static final String TAG = "Pearson AnnotatedScrollView";
    
    // link icons cached by icon type id
    private HashMap<Integer, BitmapDrawable> linkBitmaps = new HashMap<Integer, BitmapDrawable>();
    
    /**
     * Must be set through setDataStore before any link with an uncached icon is drawn, because
     * onDraw calls it without a null check.
     */
    private DataStore dataStore;
    
    private BitmapDrawable bookmarkIndicator;
    /**
     * Bookmark ribbon size in page units, placed at page origin (0,0) through getTruncatedRect, so
     * it scrolls with the page; with content window left 100 and scale 2 its left edge lands at
     * -200, off screen.
     */
    private static final int BOOKMARK_WIDTH = 23;
    private static final int BOOKMARK_HEIGHT = 85;
    private BitmapDrawable highlightHandle;
    private BitmapDrawable noteIndicatorPrivate;
    private BitmapDrawable noteIndicatorShared;
    private BitmapDrawable noteHaloPrivate;
    private BitmapDrawable noteHaloShared;
    private BitmapDrawable blockPlayingIndicator;
    private BitmapDrawable blockNotPlayingIndicator;
    
    /**
     * Used when a block has no audio-text setting for the word, or when the setting's color string
     * fails to parse.
     */
    private static final int DEFAULT_ACTIVE_WORD_COLOR = Color.YELLOW;
    private static final int DEFAULT_INACTIVE_WORD_COLOR = Color.GREEN;
    
    /**
     * Drawn handle is a 40-pixel square in view pixels, not multiplied by scale; the touch target
     * uses FEATHER, 20*3/2 = 30, giving a 60-pixel square so touches slightly outside the drawn
     * handle still grab it.
     */
    private static final int HIGHLIGHT_HANDLE_RADIUS = 20;
    private static final int HIGHLIGHT_HANDLE_FEATHER = HIGHLIGHT_HANDLE_RADIUS * 3 / 2;
    
    /**
     * A new highlight is a 60x60 page-unit square centered on the touch point.
     */
    private static final int NEW_HIGHLIGHT_RADIUS = 30;
    
    /**
     * Notes are a fixed 30-unit square regardless of any stored size; the halo is 60 units and
     * centered on the same point.
     */
    private static final int NOTE_DIAMETER = 30;
    private static final int NOTE_RADIUS = NOTE_DIAMETER / 2;
    private static final int NOTE_HALO_DIAMETER = NOTE_DIAMETER * 2;
    
    /**
     * Values for selectedHighlightHandle.
     */
    private static final int HIGHLIGHT_HANDLE_NONE = 0;
    private static final int HIGHLIGHT_HANDLE_TOP = 1;
    private static final int HIGHLIGHT_HANDLE_BOTTOM = 2;
    
    /**
     * Written by isTouchWithinHighlightHandles and read by resizeHighlight, so it carries the
     * grabbed handle between those separate calls.
     */
    private int selectedHighlightHandle;
    /**
     * showFlows also serves as the "flows active" switch: while it is true the highlight, link and
     * note layers are not drawn and their hit tests return null.
     */
    private boolean showHighlights;
    private boolean showLinks;
    private boolean showNotes;
    private boolean showFlows;
    private static final int LARGE_SCREEN_TITLE_BAR_SIZE = 32;
    
    /**
     * Source of all annotation lists; onDraw and most lookups dereference it without a null check.
     */
    private ActivePage currentPage;
	/**
	 * Supplies the current book's hotspot styling and the user's role id used for highlight
	 * ownership.
	 */
	private PearsonApplication app;
    
    public AnnotatedScrollView( Context context ) {
        this( context, null );
    }
    
    /**
     * Decodes every indicator bitmap once here rather than per frame; the cast requires the
     * application object to be that application class.
     */
    public AnnotatedScrollView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        
        Resources r = getResources();
        this.bookmarkIndicator = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.book_mark ) );
        this.highlightHandle = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.highlight_handle ) );
        this.noteIndicatorPrivate = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.note_indicator_private ) );
        this.noteIndicatorShared = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.note_indicator_shared ) );
        this.noteHaloPrivate = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.note_halo_private ) );
        this.noteHaloShared = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.note_halo_shared ) );
        this.blockPlayingIndicator = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.block_playing ) );
        this.blockNotPlayingIndicator = new BitmapDrawable( r, BitmapFactory.decodeResource( r, R.drawable.block_not_playing ) );
        this.app = (PearsonApplication) context.getApplicationContext();
    }
    
    
    
    /**
     * The cast holds only when the installed tile provider is a PdfTileProvider; otherwise it
     * throws ClassCastException.
     */
    public PdfTileProvider getPdfTileProvider() {
        return (PdfTileProvider) getTileProvider();
    }
    
    public ActivePage getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(ActivePage currentPage) {
		this.currentPage = currentPage;
	}

	public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }
    
    public void setShowLinks(boolean value) {
        this.showLinks = value;
    }
    
    public void setShowNotes(boolean value) {
        this.showNotes = value;
    }
    
    public void setShowHighlights(boolean value) {
        this.showHighlights = value;
    }
    
    public void setShowFlows(boolean value) {
        this.showFlows = value;
    }
    
    public boolean linksAreShowing() {
        return this.showLinks;
    }
    
    public boolean notesAreShowing() {
        return this.showNotes;
    }
    
    public boolean highlightsAreShowing() {
        return this.showHighlights;
    }
    
    public boolean flowsAreShowing() {
        return this.showFlows;
    }
    
    /**
     * Returns the same flag as showFlows, so a condition such as showFlows && flowsActive reduces
     * to showFlows alone.
     */
    private boolean areFlowsActive() {
        return this.showFlows;
    }
    
    /**
     * Layers are painted in a fixed order after the tiles: highlights, links, notes, flows, then
     * the bookmark, so later layers cover earlier ones where they overlap.
     */
    @Override
    public void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        
        canvas.drawColor(android.R.color.white);
        
        // A null content window means the base view has no layout yet, and every rect conversion
        // below depends on it.
        if ( getUnscaledContentWindow() == null ) {
            return;
        }
        
        // When flows are active the highlight, link and note layers are skipped entirely.
        boolean flowsActive = areFlowsActive();
        
        // highlights
        List<Highlight> highlights = currentPage.getHighlights();
        if ( showHighlights && !flowsActive && highlights != null ) {
            
            for ( Highlight highlight : highlights ) {
                
                RectF highlightRect = getRect( highlight );
                Paint paint = new Paint();
                try{
                    // Color codes are stored without the leading '#', so "FFFF00" becomes
                    // "#FFFF00"; any parse failure falls back to blue.
                    paint.setColor( Color.parseColor( "#" + highlight.getColorCode() ) );
                }catch (IllegalArgumentException e) {
                    paint.setColor( Color.BLUE );
                }
                // Alpha is set after the color because setColor replaces alpha; 127 keeps the page
                // text under the highlight readable.
                paint.setAlpha( 127 );
                float rx = 5;
                float ry = 5;
                
                // if width and height are negative, flip them
                if ( highlightRect.isEmpty() ) {
                    if ( highlightRect.left > highlightRect.right ) {
                        float temp = highlightRect.left;
                        highlightRect.left = highlightRect.right;
                        highlightRect.right = temp;
                    }
                    
                    if ( highlightRect.top > highlightRect.bottom ) {
                        float temp = highlightRect.top;
                        highlightRect.top = highlightRect.bottom;
                        highlightRect.bottom = temp;
                    }
                }
                
                canvas.drawRoundRect( highlightRect, rx, ry, paint );
                
                // Handles appear only on the highlight put in edit mode by selectHighlight,
                // centered on the top-left and bottom-right corners.
                if ( highlight.isEditing() ) {
                    if ( highlightHandle != null ) {
                        RectF unscaledHighlightHandle = getRect( highlight );
                        paint = new Paint();
                        paint.setAlpha( 127 );
                        Rect handleRect = getTruncatedHighlightHandleTop( highlight );
                        highlightHandle.setBounds( handleRect );
                        highlightHandle.draw( canvas );
                        handleRect = getTruncatedHighlightHandleBottom( highlight );
                        highlightHandle.setBounds( handleRect );
                        highlightHandle.draw( canvas );
                    }
                }
            }
        }
        
        // links
        List<Region> links = currentPage.getLinks();
        if ( showLinks && !flowsActive && links != null ) {
        	
        	// Book styling is read once per frame and shared by every link.
        	ActiveBook activeBook = app.getCurrentBook();
            
            boolean underlineHotspot = activeBook.isUnderlineHotspot();
            // The book stores hotspot alpha as a percentage; 40 becomes 40*255/100 = 102.
            int regionHotspotAlpha = (int)(activeBook.getRegionHotspotAlpha() * 255.0f / 100.0f);
            
            String hotspotYrColor = activeBook.getUnderlineHotspotColor();
            float hotspotYrThickness = activeBook.getUnderlineHotspotThickness();
            // Thickness is multiplied by zoom so the underline keeps its proportion; thickness 2
            // at scale 1.5 gives a 3-pixel band, 1.5 above and 1.5 below the bottom edge.
            hotspotYrThickness *= getScale();
            
            String hotspotColor = activeBook.getHotspotColor();

            for ( Region link : links ) {
                
                int iconTypeId = link.getIconTypeId();
                // Icon links other than type 1 are drawn as cached bitmaps keyed by icon type;
                // type 1 and non-icon links fall through to the hotspot rectangle path.
                if ( link.isIcon() && iconTypeId != 1) {
                    BitmapDrawable linkBitmap = linkBitmaps.get( iconTypeId );
                    // With no cached bitmap, nothing is drawn for this link in this frame; the
                    // load request names this view as receiver, and onImageReceived fills the
                    // cache and invalidates the link's area.
                    if ( linkBitmap == null ) {
                        dataStore.loadIconForCurrentBook( link, this );
                    }
                    else {
                        Rect rect = getTruncatedRect( link );
                        linkBitmap.setBounds( rect );
                        linkBitmap.draw( canvas );
                    }
                }
                else{
                	
                	boolean linkTransparency = link.isTransparent();
                	Paint linkPaint = new Paint();
                    // Transparent links and underline-mode links get a transparent fill, so only
                    // the underline, if any, is visible; other links use the book's hotspot color,
                    // or the fixed fallback when it fails to parse.
                    if(linkTransparency)
                    	linkPaint.setColor(Color.TRANSPARENT) ;
                    else if(underlineHotspot) {
                    	linkPaint.setColor(Color.TRANSPARENT);
                    }
                    else{
                        try{
                        	linkPaint.setColor( Color.parseColor( hotspotColor ) );
                        }catch (Exception e) {
                        	linkPaint.setColor( Color.parseColor("#FFCC99") );
                		}
                        linkPaint.setAlpha(regionHotspotAlpha);
                    }

                    RectF rect = getRect( link ); 
                    canvas.drawRect( rect, linkPaint );

                    // draw the hotspot underline
                    if(underlineHotspot && !linkTransparency){

                        RectF r = new RectF(rect.left, rect.bottom-(hotspotYrThickness / 2.0f), rect.right, rect.bottom+(hotspotYrThickness / 2.0f));
                        Paint hkPaint = new Paint();
                        try{
                        	hkPaint.setColor( Color.parseColor( hotspotYrColor ) );
                        }catch (IllegalArgumentException e) {
                        	hkPaint.setColor( Color.BLUE );
                    	}
                        
                        canvas.drawRect( r, hkPaint);
                    }
                }
            }
        }
        
        // notes
        List<Note> notes = currentPage.getNotes();
        // Shared notes use the shared indicator and halo, private notes the private ones; the
        // green/yellow color is only used by the rounded-rect branch.
        if ( showNotes && !flowsActive && notes != null ) {
            
            for ( Note note : notes ) {
                Rect rect = getTruncatedRect( note );
                Paint paint = new Paint();
                int color = Color.GREEN;
                if ( note.isShared() ) {
                    color = Color.YELLOW;
                }
                BitmapDrawable indicator = null;
                if ( note.isShared() ) {
                    indicator = noteIndicatorShared;
                }
                else {
                    indicator = noteIndicatorPrivate;
                }
                
                if ( indicator != null ) {
                    // A note being dragged gets its halo drawn first, so the indicator appears on
                    // top of it.
                    if ( note.isMoving() ) {
                        BitmapDrawable halo;
                        if ( note.isShared() ) {
                            halo = noteHaloShared;
                        }
                        else {
                            halo = noteHaloPrivate;
                        }
                        Rect haloBounds = getTruncatedHaloRect( note );
                        halo.setBounds( haloBounds );
                        halo.draw( canvas );
                        paint.setAlpha( (int) ( 255 * 0.3 ) );
                    }
                    indicator.setBounds( rect );
                    indicator.draw( canvas );
                }
                else {
                    paint.setColor( color );
                    paint.setAlpha( 127 );
                    float rx = 2 * 5;
                    float ry = 2 * 5;
                    
                    // Rounded-rect marker drawn in place of the indicator bitmap, with 10-pixel
                    // corner radii.
                    canvas.drawRoundRect( new RectF( rect ), rx, ry, paint );
                }
            }
        }
        
        // flows
        AudioTextSetting.AudioTextSettingsList audioTextSettings = currentPage.getAudioTextSettings();
        
        List<Flow> flows = null;
        FlowContainer flowContainer = currentPage.getFlowContainer();
        if ( flowContainer != null ) {
        	flows = flowContainer.getFlows();
        }
        
        // Every flow is drawn either as an icon or as a translucent rounded area in the book's
        // hotspot color.
        if ( showFlows && flowsActive && flows != null ) {
            
        	String hotspotColor =  app.getCurrentBook().getHotspotColor();
            
        	Paint paint = new Paint();
        	getResources().getColor( R.color.audio_region_salmon );
            try{
            	paint.setColor( Color.parseColor( hotspotColor ) );
            }catch (Exception e) {
            	paint.setColor( Color.parseColor("#FFCC99") );
    		}
            paint.setAlpha( 127 );
            float rx = 5;
            float ry = 5;
            
            for ( Flow iconPoint : flows ) {
                
                Rect flowRect = getTruncatedRect( iconPoint );
                
                Flow activeFlow = currentPage.getActiveFlow();
                // The active flow is matched by floworder rather than by object identity, so an
                // equal-order copy counts as active.
                if (activeFlow != null && iconPoint.getFloworder() == activeFlow.getFloworder()) {
                    // if this flow is the active flow then display it
                    // and show the blocks if there are any
                    
                    if(activeFlow.getUseicon() == null || !activeFlow.getUseicon().equals("N")) {
                        blockPlayingIndicator.setBounds( flowRect );
                        blockPlayingIndicator.draw( canvas );
                    }
                    else {
                        RectF activeFlowrect = getRect(activeFlow);
                        canvas.drawRoundRect( activeFlowrect, rx, ry, paint );
                    }
                    
                    Block activeBlock = currentPage.getActiveBlock();
                    
                    if (iconPoint.getBlocks() != null) {
                    for (Block b : iconPoint.getBlocks()) {
                        
                        // Only the block of the active flow whose start time equals the active
                        // block's start time has its words drawn.
                        if (activeBlock != null && b.getStartTime() == activeBlock.getStartTime()) {
                            // show this block and highlight its words if there are any
                            for(Word w : b.getWords()) {
                                RectF wordrect = getRect(w);
                                Paint wordpaint = new Paint();
                                
                                Word activeWord = currentPage.getActiveWord();
                                // The active word is matched by start time, and its style comes
                                // from the block's active-word setting.
                                if (activeWord != null && w.getStartTime() == activeWord.getStartTime()) {
                                    // this is the active word
                                    AudioTextSetting activeWordSetting = audioTextSettings.getActiveWordSettingForBlock(b);
                                    
                                    if(activeWordSetting != null) {
                                    	
                                    	// Text style "U" turns the word box into an underline band
                                    	// about two scaled units tall, centered on the bottom
                                    	// edge; at scale 2 with bottom 100 the band runs 98..102.
                                    	// The alias mutates the rect in place, which is harmless
                                    	// because getRect returns a new RectF.
                                    	if(activeWordSetting.getTextStyle().compareTo("U") == 0){
                                    		RectF finalWordRect = wordrect;
                                    		float adjust = 1.f*getScale();
                                    		finalWordRect.top = finalWordRect.bottom - adjust;
                                    		finalWordRect.bottom = finalWordRect.bottom + adjust;
                                    		
                                    		wordrect = finalWordRect;
                                    	}
                                    	
                                        try{
                                        	wordpaint.setColor( Color.parseColor( activeWordSetting.getColor() ) );
                                        }catch (IllegalArgumentException e) {
                                        	wordpaint.setColor( DEFAULT_ACTIVE_WORD_COLOR );
                                		}
                                        // Transparency is a percentage; 60 gives 60*255/100 = 153
                                        // in integer arithmetic.
                                        wordpaint.setAlpha(activeWordSetting.getTransparency() * 255 / 100);
                                    }
                                    else {
                                    	wordpaint.setColor( DEFAULT_ACTIVE_WORD_COLOR );
                                        wordpaint.setAlpha( 127 );
                                    }
                                }
                                else {
                                    AudioTextSetting inactiveWordSetting = audioTextSettings.getInactiveWordSettingForBlock(b);
                                    
                                    if(inactiveWordSetting != null) {
                                    	
                                    	// Same underline conversion as for the active word, using
                                    	// the inactive-word setting.
                                    	if(inactiveWordSetting.getTextStyle().compareTo("U") == 0){
                                    		RectF finalWordRect = wordrect;
                                    		float adjust = 1.f*getScale();
                                    		finalWordRect.top = finalWordRect.bottom - adjust;
                                    		finalWordRect.bottom = finalWordRect.bottom + adjust;
                                    		
                                    		wordrect = finalWordRect;
                                    	}
                                    	
                                        try{
                                        	wordpaint.setColor( Color.parseColor( inactiveWordSetting.getColor() ) );
                                        }catch (IllegalArgumentException e) {
                        					wordpaint.setColor( DEFAULT_INACTIVE_WORD_COLOR );
                        		        } 
                                        // Same percentage-to-alpha conversion as for the active
                                        // word.
                                        wordpaint.setAlpha( inactiveWordSetting.getTransparency() * 255 / 100 );
                                    }
                                    else {
                                    	wordpaint.setColor( DEFAULT_INACTIVE_WORD_COLOR );
                                        wordpaint.setAlpha( 127 );
                                    }
                                }
                                
                                canvas.drawRect(wordrect, wordpaint);
                            }
                        }
                    }
                    }
                    
                }
                else {
                    // display the flow, but not as selected
                    
                    if(iconPoint.getUseicon() == null || !iconPoint.getUseicon().equals("N")) {
                        // Flows that are not playing use the not-playing icon, or the shared
                        // rounded-rect paint when useicon is "N".
                        blockNotPlayingIndicator.setBounds( flowRect );
                        blockNotPlayingIndicator.draw( canvas );
                    }
                    else {
                        RectF iconPointrect = getRect(iconPoint);
                        canvas.drawRoundRect( iconPointrect, rx, ry, paint );
                    }
                }
            }
        }
        
        // Drawn last so the ribbon sits above every other layer.
        if ( this.currentPage.isBookmarked() ) {
            if ( bookmarkIndicator != null ) {
                Bitmap bookmark = bookmarkIndicator.getBitmap();
                bookmarkIndicator.setBounds( getTruncatedRect( 0, 0, BOOKMARK_WIDTH, BOOKMARK_HEIGHT ) );
                bookmarkIndicator.draw( canvas );
            }
        }
    }
    
    // RectF versions
    
    public RectF getRect( Highlight highlight ) {
        // Width and height may be negative after a resize, in which case the returned rect has
        // right < left or bottom < top.
        return getRect( highlight.getX(), highlight.getY(), highlight.getWidth(), highlight.getHeight() );
    }
    
    public RectF getRect( Note note ) {
        // Uses the fixed note diameter, so the drawn marker and its hit area are always 30x30 page
        // units.
        return getRect( note.getX(), note.getY(), NOTE_DIAMETER, NOTE_DIAMETER );
    }
    
    public RectF getRect( Region link ) {
        return getRect( link.getRegionX(), link.getRegionY(), link.getRegionWidth(), link.getRegionHeight() );
    }
    
    /**
     * Copies the word's rect and maps it through the same page-to-view conversion as the other
     * annotations.
     */
    public RectF getRect( Word word ) {
        RectF rect = new RectF( word.getRectF() );
        return getRect( rect.left, rect.top, rect.width(), rect.height() );
    }
    
    public RectF getRect( Flow iconPoint ) {
        
        // Kept in step with onDraw: "N" flows use their own area size, and the rest use the 30x30
        // icon size, so touch areas match what is drawn.
        if(iconPoint.getUseicon() != null && iconPoint.getUseicon().equals("N"))
            return getRect(iconPoint.getIconPoint().x, iconPoint.getIconPoint().y, iconPoint.getIconWidth(), iconPoint.getIconHeight());
        else
            return getRect(iconPoint.getIconPoint().x, iconPoint.getIconPoint().y, 30, 30);
    }
    
    /**
     * Starts the 60-unit halo 15 units up and left of the note origin, so both squares share a
     * center. With note x 200, window left 0 and scale 1, the note spans 200..230 and the halo
     * 185..245, both centered at 215.
     */
    public RectF getHaloRect( Note n ) {
        float rectLeft = ( n.getX() - getUnscaledContentWindow().left - NOTE_DIAMETER + NOTE_RADIUS ) * getScale();
        float rectTop = ( n.getY() - getUnscaledContentWindow().top - NOTE_DIAMETER + NOTE_RADIUS ) * getScale();
        float rectRight = rectLeft + NOTE_HALO_DIAMETER * getScale();
        float rectBottom = rectTop + NOTE_HALO_DIAMETER * getScale();
        
        return new RectF( rectLeft, rectTop, rectRight, rectBottom );
    }
    
    /**
     * Core page-to-view mapping. Point (300,400) with window origin (100,50) and scale 2 gives
     * left 400 and top 700; a width of 50 then gives right 500.
     */
    private RectF getRect( float pointX, float pointY, float width, float height ) {
        float rectLeft = ( pointX - getUnscaledContentWindow().left ) * getScale();
        float rectTop = ( pointY - getUnscaledContentWindow().top ) * getScale();
        float rectRight = rectLeft + width * getScale();
        float rectBottom = rectTop + height * getScale();
        
        return new RectF( rectLeft, rectTop, rectRight, rectBottom );
    }
    
    // Rect versions
    
    public Rect getTruncatedRect( Highlight highlight ) {
        return getTruncatedRect( highlight.getX(), highlight.getY(), highlight.getWidth(), highlight.getHeight() );
    }
    
    /**
     * Integer bounds for Drawable.setBounds; these overloads mirror the RectF versions field for
     * field.
     */
    public Rect getTruncatedRect( Note note ) {
        return getTruncatedRect( note.getX(), note.getY(), NOTE_DIAMETER, NOTE_DIAMETER );
    }
    
    public Rect getTruncatedRect( Region link ) {
        return getTruncatedRect( link.getRegionX(), link.getRegionY(), link.getRegionWidth(), link.getRegionHeight() );
    }
    
    public Rect getTruncatedRect( Word word ) {
        RectF rect = new RectF( word.getRectF() );
        return getTruncatedRect( rect.left, rect.top, rect.width(), rect.height() );
    }
    
    public Rect getTruncatedRect( Flow point ) {
        // Always 30x30 even for "N" flows; onDraw uses it only for icon drawing, while the area
        // form goes through getRect.
        return getTruncatedRect(point.getIconPoint().x, point.getIconPoint().y, NOTE_DIAMETER, NOTE_DIAMETER);
    }
    
    /**
     * Integer twin of getHaloRect, used to set the halo drawable's bounds.
     */
    public Rect getTruncatedHaloRect( Note n ) {
        int rectLeft = (int) ( ( n.getX() - getUnscaledContentWindow().left - NOTE_DIAMETER + NOTE_RADIUS ) * getScale() );
        int rectTop = (int) ( ( n.getY() - getUnscaledContentWindow().top - NOTE_DIAMETER + NOTE_RADIUS ) * getScale() );
        int rectRight = (int) ( rectLeft + NOTE_HALO_DIAMETER * getScale() );
        int rectBottom = (int) ( rectTop + NOTE_HALO_DIAMETER * getScale() );
        
        return new Rect( rectLeft, rectTop, rectRight, rectBottom );
    }
    
    /**
     * Each cast truncates toward zero, and right and bottom are computed from the already
     * truncated left and top, so size is preserved up to one pixel; negative coordinates move
     * toward zero rather than down.
     */
    private Rect getTruncatedRect( float pointX, float pointY, float width, float height ) {
        int rectLeft = (int) ( ( pointX - getUnscaledContentWindow().left ) * getScale() );
        int rectTop = (int) ( ( pointY - getUnscaledContentWindow().top ) * getScale() );
        int rectRight = (int) ( rectLeft + width * getScale() );
        int rectBottom = (int) ( rectTop + height * getScale() );
        
        return new Rect( rectLeft, rectTop, rectRight, rectBottom );
    }
    
    
    
    /**
     * Returns the first link in list order whose rect, widened on large screens, contains the
     * view-pixel point; returns null while links are hidden or flows are active.
     */
    public Region getLink( int x, int y ) {
        if ( getUnscaledContentWindow() == null ) {
            return null;
        }
        
        List<Region> links = currentPage.getLinks();
        if ( links != null && linksAreShowing() && !areFlowsActive() ) {
            for ( Region link : links ) {
                RectF rect = getRect( link );
                rect = largeScreenCheckAndScale(rect);
                if ( rect.contains( x, y ) ) {
                    return link;
                }
            }
        }
        
        if(isScreenLarge()){

            if ( links != null && linksAreShowing() && !areFlowsActive() ) {
                for ( Region link : links ) {
                    RectF rect = getRect( link );
                    rect = largeScreenCheckAndScale(rect);
                    if ( rect.contains( x, y) ) {
                        return link;
                    }
                }
            }
        }
        
        return null;
    }
    
    
    
    /**
     * True only for the LARGE size bucket, so XLARGE and smaller layouts get no tolerance.
     */
    private boolean isScreenLarge(){
        Configuration config = this.getContext().getResources().getConfiguration();
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
            return true;
        else
             return false;
    }
        
    /**
     * Grows a hit rect vertically on large screens only; width is unchanged. Tolerance is 0.8
     * below scale 1.3 and 0.5 above, so a 20-pixel-tall rect at scale 1 gains 16 pixels above and
     * below and becomes 52 pixels tall.
     */
    private RectF largeScreenCheckAndScale(RectF rect) {
        if(isScreenLarge()){
            float tolerance = (getScale() < 1.3) ? 0.8f  : 0.5f;
            float heightAdjust = ( rect.bottom - rect.top ) * tolerance;
            rect = new RectF(rect.left, rect.top - heightAdjust, rect.right, rect.bottom + heightAdjust);
        }
        
        return rect;
    }
    
    public Highlight selectHighlight( float x, float y ) {
        return selectHighlight( (int) x, (int) y );
    }
    
    
    /**
     * Clears edit mode on every visible highlight, then keeps the last one in list order that
     * contains the point, which is the one drawn on top. It stays selected only if its role type
     * matches the user's role; otherwise null is returned and all edit modes remain cleared.
     */
    public Highlight selectHighlight( int x, int y ) {
        if ( getUnscaledContentWindow() == null ) {
            return null;
        }
        
        Highlight selected = null;
        List<Highlight> highlights = currentPage.getHighlights();
        if ( highlights != null && highlightsAreShowing() && !areFlowsActive()) {
            for ( Highlight highlight : highlights ) {
                highlight.setEditMode( 0 );
                if ( highlightContainsPoint( highlight, new Point( x, y ) ) ) {
                    selected = highlight;
                }
            }
        }
        
        // the last highlight containing the point is selected, if the user's role owns it
        if ( selected != null ) {
            if (selected.getRoleTypeId() == app.getUserRoleId() ){
	            // Moving the selection to the end of the page's list makes it draw on top and win
	            // later hit tests; the page's list must therefore be modifiable.
	            highlights.remove( selected );
	            highlights.add( selected );
	            selected.setEditMode( 1 );
	            invalidate();
            }
            else
            	selected = null;
        }
        
        return selected;
    }
    
    /**
     * Searches the words of every block in every flow, not only the active ones, and returns the
     * first word whose view rect contains the point together with its flow; returns null when
     * flows are off or nothing matches.
     */
    public FetchWordResult getWord(int x, int y) {
        if ( getUnscaledContentWindow() == null ) {
            return null;
        }
        
        FetchWordResult result = new FetchWordResult();
        
        List<Flow> flows = null;
        FlowContainer flowContainer = currentPage.getFlowContainer();
        if ( flowContainer != null ) {
        	flows = flowContainer.getFlows();
        }
        
        if ( showFlows && areFlowsActive() && flows != null ) {
            for (Flow flow : flows) {
                if (flow.getBlocks() == null) {
                    continue;
                }
                for(Block b : flow.getBlocks()) {
                    for(Word w : b.getWords()) {
                        RectF r = getRect(w);
                        if (r.contains(x, y)) {
                            result.selectedFlow = flow;
                            result.selectedWord = w;
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear search on getHighlightId; the first match wins, and null is returned for no match or
     * no list.
     */
    public Highlight getHighlightById( long id ) {
        List<Highlight> highlights = currentPage.getHighlights();
        if ( highlights != null ) {
            for ( Highlight h : highlights ) {
                if ( h.getHighlightId() == id ) {
                    return h;
                }
            }
        }
        return null;
    }
    
    /**
     * Converts the integer touch point so both overloads share one containment test.
     */
    private boolean highlightContainsPoint( Highlight highlight, Point p ) {
        return highlightContainsPoint( highlight, new PointF( p.x, p.y ) );
    }
    
    /**
     * Tests half-open ranges and accepts inverted rects from negative sizes; with left 100 and
     * right 60, x is accepted in [60,100).
     */
    private boolean highlightContainsPoint( Highlight highlight, PointF p ) {
        RectF r = getRect( highlight );
        boolean xFits = false;
        if ( r.right < r.left ) {
            xFits = p.x < r.left && p.x >= r.right;
        }
        else {
            xFits = p.x >= r.left && p.x < r.right;
        }
        boolean yFits = false;
        if ( r.bottom < r.top ) {
            yFits = p.y < r.top && p.y >= r.bottom;
        }
        else {
            yFits = p.y >= r.top && p.y < r.bottom;
        }
        return xFits && yFits;
    }
    
    /**
     * Same search as getHighlightById, but matched on getPendingId.
     */
    public Highlight getHighlightByPendingId( long id ) {
        List<Highlight> highlights = currentPage.getHighlights();
        if ( highlights != null ) {
            for ( Highlight h : highlights ) {
                if ( h.getPendingId() == id ) {
                    return h;
                }
            }
        }
        return null;
    }
    
    /**
     * Converts the touch to page units, then shifts the box by -30 on each axis so the 60x60
     * square is centered on the touch, and moves it back inside the content size if needed.
     * Example: content 0..500 and touch x 10 give left -20, so the shift becomes -30+20 = -10 and
     * x = 0; touch x 490 gives right 520, the shift becomes -50, and x = 440.
     */
    public Highlight createNewHighlight( PointF p ) {
        Highlight h = new Highlight();
        
        PointF local = convertPointF( p );
        
        // keep the highlight inside the content bounds by moving it if need be
        
        Point boundsAdjust = new Point( -NEW_HIGHLIGHT_RADIUS, -NEW_HIGHLIGHT_RADIUS );
        Rect r = getContentSize();
        
        int highlightLeft = (int) local.x - NEW_HIGHLIGHT_RADIUS;
        int highlightRight = (int) local.x + NEW_HIGHLIGHT_RADIUS;
        int highlightTop = (int) local.y - NEW_HIGHLIGHT_RADIUS;
        int highlightBottom = (int) local.y + NEW_HIGHLIGHT_RADIUS;
        
        // else-if means the left edge wins if the content is narrower than 60 units; the vertical
        // check works the same way.
        if ( r.left > highlightLeft ) {
            boundsAdjust.x += r.left - highlightLeft;
        } else if ( r.right < highlightRight ) {
            boundsAdjust.x -= highlightRight - r.right;
        }
        
        if ( r.top > highlightTop ) {
            boundsAdjust.y += r.top - highlightTop;
        } else if ( r.bottom < highlightBottom ) {
            boundsAdjust.y -= highlightBottom - r.bottom;
        }
        
        local.offset( boundsAdjust.x, boundsAdjust.y );
        
        h.setX( (int) local.x );
        h.setY( (int) local.y );
        h.setWidth( NEW_HIGHLIGHT_RADIUS * 2 );
        h.setHeight( NEW_HIGHLIGHT_RADIUS * 2 );
        
        return h;
    }
    
    /**
     * Truncates float coordinates and delegates to the int version.
     */
    public Note selectNote( float x, float y ) {
        return selectNote( (int) x, (int) y );
    }
    
    /**
     * Returns the first note in list order whose rect, widened on large screens, contains the
     * point.
     */
    public Note selectNote( int x, int y ) {
        if ( getUnscaledContentWindow() == null ) {
            return null;
        }
        
        List<Note> notes = currentPage.getNotes();
        if ( notes != null && notesAreShowing() && !areFlowsActive()) {
            for ( Note note : notes ) {
                RectF rect = getRect( note );
                rect = largeScreenCheckAndScale(rect);
                if ( rect.contains( x, y ) ) {
                    return note;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Linear search on getNoteId; null when nothing matches or there is no list.
     */
    public Note getNoteById( long id ) {
        List<Note> notes = currentPage.getNotes();
        if ( notes != null ) {
            for ( Note n : notes ) {
                if ( n.getNoteId() == id ) {
                    return n;
                }
            }
        }
        return null;
    }
    
    /**
     * Same search as getNoteById, but matched on getPendingId.
     */
    public Note getNoteByPendingId( long id ) {
        List<Note> notes = currentPage.getNotes();
        if ( notes != null ) {
            for ( Note n : notes ) {
                if ( n.getPendingId() == id ) {
                    return n;
                }
            }
        }
        return null;
    }
    
    /**
     * Places the note so the touch becomes its center. A touch at (100,100) with scale 2 and
     * window origin (0,0) maps to (50,50), and the note origin becomes (35,35).
     */
    public void moveNote( Note note, PointF p ) {
        PointF local = convertPointF( p );
        local.offset( -NOTE_RADIUS, -NOTE_RADIUS );
        note.setX( (int) local.x );
        note.setY( (int) local.y );
    }
    
    /**
     * Builds a note with the same centered placement as moveNote, without adding it to
     * currentPage.
     */
    public Note addNote( PointF p ) {
        Note note = new Note();
        PointF local = convertPointF( p );
        local.offset( -NOTE_RADIUS, -NOTE_RADIUS );
        note.setX( (int) local.x );
        note.setY( (int) local.y );
        return note;
    }
    
    /**
     * Uses getRect(Flow), so the hit area matches either the icon or the flow's own area; the
     * first flow in list order wins, and only while flows are active.
     */
    public Flow getFlow( int x, int y ) {
        FlowContainer fc = currentPage.getFlowContainer();
        if ( fc == null ) {
        	return null;
        }
        
        List<Flow> flows = fc.getFlows(); 
        if ( flows != null && areFlowsActive() ) {
            for ( Flow iconPoint : flows ) {
                RectF rect = getRect( iconPoint );
                if ( rect.contains( x, y )) {
                    return iconPoint;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Reuses the containment test that accepts inverted rects.
     */
    public boolean isTouchWithinHighlight( PointF p, Highlight h ) {
        return highlightContainsPoint( h, p );
    }
    
    /**
     * Must run before resizeHighlight, because it records which handle was grabbed. The top handle
     * is tested first, so when a tiny highlight makes the two areas overlap the top one wins; a
     * miss resets the field to none.
     */
    public boolean isTouchWithinHighlightHandles( PointF p, Highlight h ) {
        boolean handled = false;
        RectF test = getHighlightHandleTop( h );
        if ( test.contains( p.x, p.y ) ) {
            this.selectedHighlightHandle = HIGHLIGHT_HANDLE_TOP;
            handled = true;
        }
        else {
            test = getHighlightHandleBottom( h );
            if ( test.contains( p.x, p.y ) ) {
                this.selectedHighlightHandle = HIGHLIGHT_HANDLE_BOTTOM;
                handled = true;
            }
            else {
                this.selectedHighlightHandle = HIGHLIGHT_HANDLE_NONE;
            }
        }
        return handled;
    }
    
    /**
     * Touch area is 60x60 view pixels centered on the top-left corner, unaffected by zoom.
     */
    public RectF getHighlightHandleTop( Highlight h ) {
        RectF r = getRect( h );
        RectF circle = new RectF( r.left, r.top, r.left + ( HIGHLIGHT_HANDLE_FEATHER * 2 ), r.top + ( HIGHLIGHT_HANDLE_FEATHER * 2 ) );
        circle.offset( -HIGHLIGHT_HANDLE_FEATHER, -HIGHLIGHT_HANDLE_FEATHER );
        
        return circle;
    }
    
    /**
     * Same 60x60 touch area, centered on the bottom-right corner.
     */
    public RectF getHighlightHandleBottom( Highlight h ) {
        RectF r = getRect( h );
        RectF circle = new RectF( r.right, r.bottom, r.right + ( HIGHLIGHT_HANDLE_FEATHER * 2 ), r.bottom + ( HIGHLIGHT_HANDLE_FEATHER * 2 ) );
        circle.offset( -HIGHLIGHT_HANDLE_FEATHER, -HIGHLIGHT_HANDLE_FEATHER );
        
        return circle;
    }
    
    /**
     * Drawn size is 40x40 view pixels centered on the corner, smaller than the touch area above.
     */
    public Rect getTruncatedHighlightHandleTop( Highlight h ) {
        RectF r = getRect( h );
        Rect circle = new Rect( (int) r.left, (int) r.top, (int) ( r.left + ( HIGHLIGHT_HANDLE_RADIUS * 2 ) ), (int) ( r.top + ( HIGHLIGHT_HANDLE_RADIUS * 2 ) ) );
        circle.offset( -HIGHLIGHT_HANDLE_RADIUS, -HIGHLIGHT_HANDLE_RADIUS );
        
        return circle;
    }
    
    public Rect getTruncatedHighlightHandleBottom( Highlight h ) {
        RectF r = getRect( h );
        Rect circle = new Rect( (int) r.right, (int) r.bottom, (int) ( r.right + ( HIGHLIGHT_HANDLE_RADIUS * 2 ) ), (int) ( r.bottom + ( HIGHLIGHT_HANDLE_RADIUS * 2 ) ) );
        circle.offset( -HIGHLIGHT_HANDLE_RADIUS, -HIGHLIGHT_HANDLE_RADIUS );
        
        return circle;
    }
    
    /**
     * Inverse of the page-to-view mapping: view (400,700) with scale 2 and window origin (100,50)
     * gives page (300,400).
     */
    private PointF convertPointF( PointF p ) {
        float lx = p.x / getScale() + getUnscaledContentWindow().left;
        float ly = p.y / getScale() + getUnscaledContentWindow().top;
        return new PointF( lx, ly );
    }
    
    private Point convertPoint( PointF p ) {
        PointF local = convertPointF( p );
        
        return new Point( (int) local.x, (int) local.y );
    }
    
    /**
     * With the top handle the bottom-right corner stays fixed: x 100 and width 50 dragged to 80
     * become x 80 and width 70, so the right edge stays at 150. With the bottom handle the origin
     * stays fixed and the size follows the touch; dragging past the origin gives negative sizes,
     * which drawing and hit testing accept. With no handle nothing changes, but the view still
     * repaints.
     */
    public void resizeHighlight( Highlight h, PointF p ) {
        if ( h == null ) {
            return;
        }
        
        Point local = convertPoint( p );
        switch ( this.selectedHighlightHandle ) {
            
            case HIGHLIGHT_HANDLE_TOP:
                // adjust the size by the movement of the upper left corner
                h.setWidth( h.getWidth() + ( h.getX() - local.x ) );
                h.setHeight( h.getHeight() + ( h.getY() - local.y ) );
                // adjust the position because we got bigger by the delta above
                h.setX( local.x );
                h.setY( local.y );
                break;
            case HIGHLIGHT_HANDLE_BOTTOM:
                // adjust the size by the movement of the lower right corner
                h.setWidth( local.x - h.getX() );
                h.setHeight( local.y - h.getY() );
                break;
        }
        invalidate();
    }
    
    /**
     * The offset from getOffset keeps the grabbed point under the finger. Each axis moves only if
     * the whole highlight stays inside the content size, and false reports that at least one axis
     * was refused. A null highlight, or one not on the page, returns true unchanged.
     */
    public boolean moveHighlight( Highlight h, PointF p, Point offset ) {
        boolean returned = true;
        if ( h == null || !currentPage.hasHighlight( h ) ) {
            return returned;
        }
        Point local = convertPoint( p );
        Rect r = getContentSize();
        
        int newX = local.x - offset.x;
        int newY = local.y - offset.y;
        
        if ( !( newX < r.left || newX + (int) h.getWidth() > r.right ) ) {
            h.setX( newX );
        } else {
            returned = false;
        }
        
        if ( !( newY < r.top || newY + (int) h.getHeight() > r.bottom ) ) {
            h.setY( newY );
        } else {
            returned = false;
        }
        
        invalidate();
        
        return returned;
    }
    
    /**
     * Page-unit distance from the highlight origin to the touch, meant to be passed to
     * moveHighlight during a drag.
     */
    public Point getOffset( Highlight h, PointF p ) {
        if ( h == null ) {
            return null;
        }
        Point local = convertPoint( p );
        return new Point( local.x - h.getX(), local.y - h.getY() );
    }
    
    /**
     * Clamps the highlight into the content size and returns false if any edge had to move. Left
     * and top take priority through else-if; with content 0..500, x 480 and width 60 give right
     * 540, so x becomes 440.
     */
    public boolean checkHighlightBounds( Highlight h ) {
        boolean inBounds = true;
        if ( h == null ) {
            return inBounds;
        }
        Rect r = getContentSize();
        
        int highlightLeft = h.getX();
        int highlightRight = h.getX() + (int) h.getWidth();
        int highlightTop = h.getY();
        int highlightBottom = h.getY() + (int) h.getHeight();
        
        if ( r.left > highlightLeft ) {
            inBounds = false;
            h.setX( r.left );
        } else if ( r.right < highlightRight ) {
            inBounds = false;
            h.setX( r.right - (int) h.getWidth() );
        }
        
        if ( r.top > highlightTop ) {
            inBounds = false;
            h.setY( r.top );
        } else if ( r.bottom < highlightBottom ) {
            inBounds = false;
            h.setY( r.bottom - (int) h.getHeight() );
        }
        return inBounds;
        
    }
    
    /**
     * Including this view's hash code keeps tile identifiers distinct between view instances that
     * show the same coordinates and scale.
     */
    @Override
    protected TileIdentifier identifyTile( int x, int y, float scale ) {
        return new TileIdentifier( x, y, scale, hashCode() );
    }
    
    /**
     * Caches the bitmap by icon type, so one download serves every link with that type, then
     * requests a redraw of only that link's current view rect. postInvalidate allows this callback
     * to run off the UI thread. Tags that are not a Region are ignored.
     */
    public void onImageReceived( SimpleImageDownloader.ImageRequest request, Bitmap image ) {
        Object tag = request.getTag();
        
        if ( tag instanceof Region ) {
            Region r = (Region) tag;
            linkBitmaps.put( r.getIconTypeId(), new BitmapDrawable( image ) );
            Rect invalidRect = getTruncatedRect( r );
            postInvalidate( invalidRect.left, invalidRect.top, invalidRect.right, invalidRect.bottom );
        }
    }
    
    /**
     * Only logs the failure; the cache stays empty, so the next onDraw asks the data store for the
     * icon again.
     */
    public void onImageError( SimpleImageDownloader.ImageRequest request, Exception e ) {
        Log.e(TAG, "Failed to get image at " + request.getUrl(), e);
    }
    
    /**
     * Pair returned by getWord: the word that was hit and the flow that contains it.
     */
    public class FetchWordResult {
        public Flow selectedFlow;
        public Word selectedWord;
    }
}
