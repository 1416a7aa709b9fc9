/*
 * Lays out one AnnotatedScrollView per active page side by side in a single horizontal strip and
 * presents them as one scrollable, annotatable surface. setActivePages builds the children, each
 * with its own tile cache and PDF tile provider, then calculateVisibleSubviewMetrics records each
 * child's offset and content rect in the strip's global content coordinates, keyed by child
 * position. setContentWindow clips the global window to each child and requests layout, and
 * onLayout places each child on screen from the same metrics, window and scale. Touch-driven
 * annotation calls find the child under a screen point, translate the point into that child's
 * screen coordinates and delegate to it. Metrics must be rebuilt whenever the children change,
 * because setContentWindow, onLayout and the point lookups read subviewMetrics by child index.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bignerdranch.android.view.Scrollable;
import com.bignerdranch.android.view.tiled.MemoryHashedPriorityTileCache;
import com.bignerdranch.android.view.tiled.TileCache;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.pdf.PdfTileProvider;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultipageAnnotatedScrollView extends FrameLayout implements AnnotationViewer, Scrollable {
    private static final String TAG = "Pearson MultipageAnnotatedScrollView";
    /**
     * Passed as both the tile width and the tile height to every PdfTileProvider created in
     * setActivePages.
     */
    private static final int DEFAULT_TILE_SIZE = 512;

    /**
     * Kept so that caches created later by setActivePages get it too; it is applied only when
     * non-null.
     */
    private TileCache.Prioritizer prioritizer;
    /**
     * Kept so that each subview created by setActivePages is handed the same looper.
     */
    private Looper tileLoadingLooper;
    private DataStore dataStore;
    /**
     * These four flags are the requested display settings: new subviews start from them, and
     * showAnnotations restores them after hideAnnotations has switched the subviews off.
     */
    private boolean linksShowing;
    private boolean notesShowing;
    private boolean highlightsShowing;
    private boolean flowsShowing;
    
    /**
     * Keyed by a child's position in getScrollViews order, so an entry and its AnnotatedScrollView
     * match only while the children are unchanged since the last calculateVisibleSubviewMetrics.
     */
    private HashMap<Integer, SubviewMetrics> subviewMetrics = new HashMap<Integer, SubviewMetrics>();
    /**
     * Bounds of the whole strip in content units, with left and top at 0.
     */
    private Rect contentSize = new Rect();
    /**
     * Portion of the strip's content currently shown, as last given to setContentWindow; onLayout
     * and the point transforms read it.
     */
    private Rect contentWindow = new Rect();
    /**
     * Screen pixels per content unit: a content x maps to the screen as (x - contentWindow.left) *
     * scale.
     */
    private float scale = 1.0f;
    
    private static class SubviewMetrics {
        /**
         * Where the subview's content point (0,0) sits in the strip's content coordinates; the y
         * part is always 0 here.
         */
        public Point offset;
        /**
         * The subview's own content size moved to its offset, used for hit testing and layout.
         */
        public Rect contentRect;
    }
    
    public MultipageAnnotatedScrollView(Context context) {
        this(context, null);
    }
    
    public MultipageAnnotatedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Replaces every child with one subview per page, in list order; each subview is set up from
     * the settings already stored on this view, so those setters may be called before or after
     * this method.
     */
    public void setActivePages(List<ActivePage> activePages) {
        // Discarding the old children keeps child indices aligned with the new page list, which
        // the metrics map depends on.
        removeAllViews();
        
        for (ActivePage page : activePages) {
            AnnotatedScrollView subview = new AnnotatedScrollView(getContext());
            subview.setCurrentPage(page);
            subview.setDataStore(dataStore);
            subview.setShowLinks(linksShowing);
            subview.setShowHighlights(highlightsShowing);
            subview.setShowFlows(flowsShowing = false);
            subview.setShowNotes(notesShowing);
            subview.setTileLoadingLooper(tileLoadingLooper);
            // Each page gets its own cache and provider; the provider is shared by the subview
            // that draws it and by the ActivePage.
            TileCache cache = new MemoryHashedPriorityTileCache();
            if (prioritizer != null) {
                cache.setPrioritizer(prioritizer);
            }
            PdfTileProvider provider = new PdfTileProvider(DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE, cache);
            subview.setTileProvider(provider);
            page.setTileProvider(provider);
            // The provider is told which PDF page to render only after it has been attached to
            // both the subview and the page.
            provider.setPage(page.getPdfPage());
            addView(subview);
        }
        
        // Runs after every child is added, since the metrics depend on child order and each
        // child's content size.
        calculateVisibleSubviewMetrics();
        setContentWindow(contentWindow, scale); // This is needed to propagate the offsets to the subviews
    }
    
    public void setDataStore(DataStore dataStore) {
        // Stored so subviews created later receive it, and pushed to the current subviews at once.
        this.dataStore = dataStore;
        for (AnnotatedScrollView subview : getScrollViews()) {
            subview.setDataStore(this.dataStore);
        }
    }
    
    public void setTileLoadingLooper(Looper looper) {
        tileLoadingLooper = looper;
        for (AnnotatedScrollView subview : getScrollViews()) {
            subview.setTileLoadingLooper(tileLoadingLooper);
        }
    }
    
    /**
     * Reaches each current subview's cache through its tile provider, which setActivePages always
     * sets.
     */
    public void setPrioritizer(TileCache.Prioritizer p) {
        prioritizer = p;
        for (AnnotatedScrollView subview : getScrollViews()) {
            subview.getTileProvider().getTileCache().setPrioritizer(p);
        }
    }
    
    /**
     * For now, we assume that the current children scrollviews includes all scrollviews we
     * have available.
     * @return the child views that are AnnotatedScrollViews, in child order
     */
    private ArrayList<AnnotatedScrollView> getScrollViews() {
        ArrayList<AnnotatedScrollView> result = new ArrayList<AnnotatedScrollView>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Other child types are skipped, so indices count only AnnotatedScrollViews.
            if (child instanceof AnnotatedScrollView) {
                result.add((AnnotatedScrollView) child);
            }
        }
            
        return result;
    }
    
    /**
     * We put the subviews in a horizontal line.
     */
    private void recalculateContentSize() {
        // A fresh Rect starts at (0,0,0,0), so a strip with no usable page stays empty.
        contentSize = new Rect();
        
        // Step 1: Find a subview with content
        int totalWidth = 0 ;
        int totalHeight = 0;
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        // The first subview with non-empty content sets the size used for every page: with three
        // pages where the first non-empty one is 600x800, the strip becomes (0,0,1800,800); if
        // every subview is empty the width stays 0.
        for (AnnotatedScrollView subview : subviews) {
            if (!subview.getContentSize().isEmpty()) {
                totalWidth = subview.getContentSize().width();
                totalHeight = subview.getContentSize().height();
                break;
            }
        }
        
        // Step 2: Total width is that page width times the number of subviews
        totalWidth *= subviews.size();
        
        contentSize.right = totalWidth;
        contentSize.bottom = totalHeight;
    }
    
    /**
     * Calculates metrics applying to visible subviews. Must be in a layout mode that's conducive to that,
     * i.e., horizontal, "flow"-ish, etc. The metrics can then be obtained with the helper functions.
     */
    public void calculateVisibleSubviewMetrics() {
        // The content size is recomputed first because the per-page width is derived from it.
        recalculateContentSize();
        
        // Clearing first means that with no subviews the map stays empty rather than holding stale
        // entries.
        subviewMetrics.clear();
        
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        
        if (subviews.size() == 0) {
            return;
        }
        
        // We need equal widths for subviews.
        int totalWidth = getContentSize().width();
        // The division is done in integers before the float conversion; since totalWidth is the
        // page width times the count, it gives that page width exactly, e.g. 1800 / 3 = 600.
        float widthEach = totalWidth / subviews.size();
        
        int currentX = 0;
        for (int i = 0; i < subviews.size(); i++) {
            AnnotatedScrollView subview = subviews.get(i);
            
            // Store metrics
            SubviewMetrics metrics = new SubviewMetrics();
            // Keyed by i, matching the order getScrollViews returns.
            subviewMetrics.put(i, metrics);
            
            // Write the offset where the point (0,0) of the subview goes on the globalscreen
            metrics.offset = new Point(currentX, 0);
            
            // Write the content rect: the portion of the global screen covered by the subview
            metrics.contentRect = new Rect(subview.getContentSize());
            // offsetTo keeps the subview's own width and height, so an empty subview gets an empty
            // rect at its slot; with a 600-wide page the slots start at 0, 600 and 1200.
            metrics.contentRect.offsetTo(currentX, 0);
            
            // Advance to the next subview's position
            currentX += (int) widthEach;
        }
    }
    
    @Override
    public void setContentWindow(Rect overallScreen, float newScale) {
        contentWindow = overallScreen;
        scale = newScale;
        
        // We have to determine what to send to all subviews which are currently in the content window
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (int index = 0; index < subviews.size(); index++) {
            AnnotatedScrollView subview = subviews.get(index);
            
            SubviewMetrics m = subviewMetrics.get(index);
            
            // Subview content rect in global coordinates
            Rect screen = new Rect(subview.getContentSize());
            // Global example: subview 1 at offset 600 with content 600x800 becomes
            // (600,0,1200,800); against a window (500,100,900,500) the intersection is
            // (600,100,900,500), shifted back to (0,100,300,500) in the subview's own coordinates.
            screen.offset(m.offset.x, m.offset.y);
            
            // Take only the portion visibile on the overall screen
            if (screen.intersect(overallScreen)) { // Do we actually intersect? Then set the subview's screen to the intersection.
                screen.offset(-m.offset.x, -m.offset.y);
                subview.setContentWindow(screen, newScale);
            }
        }
        
        // We may have impacted the layout
        requestLayout();
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
                
        // We have to tell the subviews the updated ltrb values
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (int index = 0; index < subviews.size(); index++) {
            AnnotatedScrollView subview = subviews.get(index);
            
            Rect screen = subview.getContentSize();
            SubviewMetrics m = subviewMetrics.get(index);
            
            if (screen != null) {
                int l = (int) ((m.contentRect.left - contentWindow.left) * scale);
                int t = (int) ((m.contentRect.top - contentWindow.top) * scale);
                int r = (int) ((m.contentRect.right - contentWindow.left) * scale);
                int b = (int) ((m.contentRect.bottom - contentWindow.top) * scale);
                
                // At some zoom levels, we could have accumulated integer errors leaving us with negative values. deal with it and move on
                if (l < 0) {
                    // The clamp shifts the rect rather than cropping it, keeping its size: in the
                    // example t=-200 becomes t=0 with b moved from 1400 to 1600.
                    r -= l;
                    l = 0;
                }
                if (t < 0) {
                    b -= t;
                    t = 0;
                }
                
                subview.layout(l, t, r, b);
            }
        }
    }
    
    @Override
    public void onScaleBegin() {
        // Scale gesture start and end are forwarded unchanged to every subview.
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.onScaleBegin();
        }
    }
    
    @Override
    public void onScaleEnd() {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.onScaleEnd();
        }
    }
    
    @Override
    public void invalidate() {
        // Invalidating also redraws every subview and asks for a new layout pass.
        super.invalidate();
        
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.invalidate();
        }
        
        requestLayout();
    }

    @Override
    public Rect getContentSize() {
        // Returns the field itself, as last built by recalculateContentSize.
        return contentSize;
    }
    
    /**
     * Note that we can never simply return the local touch location to the subview. If it is
     * encountered in touch gesture, they normally want the actual position relative to the screen.
     * This brings forth the need for a centralized transform mechanism.
     */
    private PointF pointFGlobalScreenToSubviewScreen(float sx, float sy, int subviewIndex) {
        // An out-of-range index is logged and yields (0,0) rather than failing.
        if (subviewIndex >= subviewMetrics.size()) {
            Log.e(TAG, "Requested transformed point for a nonexistent subview");
            return new PointF(0,0);
        }
        
        SubviewMetrics m = subviewMetrics.get(subviewIndex);
        
        // The screen coordinates of the subview start at (0,0). Turn the global screen coordinates into
        // them.
        
        float x = sx;
        // Subtracts only when the subview starts to the right of the window's left edge, which is
        // when onLayout places it at a positive left; otherwise it sits at screen x 0 and the
        // coordinates already agree. With offset 600, window left 500 and scale 2, a touch at
        // x=350 becomes 150.
        if (contentWindow.left < m.offset.x) {
            x -= (m.offset.x - contentWindow.left) * scale;
        }
        
        float y = sy;
        // Follows the same rule as x; with every offset.y at 0, it applies only when the window
        // top is negative.
        if (contentWindow.top < m.offset.y) {
            y -= (m.offset.y - contentWindow.top) * scale;
        }
        
        return new PointF(x, y);
    }
    
    /**
     * Inverse of pointFGlobalScreenToSubviewScreen, adding the same shift that one subtracts.
     */
    private PointF pointFSubviewScreenToGlobalScreen(float subviewX, float subviewY, int subviewIndex) {
        if (subviewIndex >= subviewMetrics.size()) {
            Log.e(TAG, "Requested transformed point for a nonexistent subview");
            return new PointF(0,0);
        }
        
        SubviewMetrics m = subviewMetrics.get(subviewIndex);
        
        // The global screen coordinates of the subview start at the subview's offset. Turn the subview screen coordinates into
        // them.
        
        float x = subviewX;
        if (contentWindow.left < m.offset.x) {
            x += (m.offset.x - contentWindow.left) * scale;
        }
        
        float y = subviewY;
        if (contentWindow.top < m.offset.y) {
            y += (m.offset.y - contentWindow.top) * scale;
        }
        
        return new PointF(x, y);
    }
    
    private PointF pointFGlobalScreenToSubviewScreen(PointF s, int subviewIndex) {
        return pointFGlobalScreenToSubviewScreen(s.x, s.y, subviewIndex);
    }
    
    private Point pointGlobalScreenToSubviewScreen(int sx, int sy, int subviewIndex) {
        PointF tp = pointFGlobalScreenToSubviewScreen(sx, sy, subviewIndex);
        // The int casts truncate toward zero.
        return new Point((int) tp.x, (int) tp.y);
    }
    
    public AnnotatedScrollView scrollViewContainingScreenPoint(float sx, float sy) {
        int index = scrollViewIndexContainingScreenPoint(sx, sy);
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        // Returns null when the point lies in no subview.
        return ( (index >= 0) && (index < subviews.size()) ) ? subviews.get(index) : null;
    }
    
    /**
     * Converts the screen point back into strip content coordinates and scans the content rects in
     * child order, returning the first match or -1. With scale 2 and window left 500, sx=350 maps
     * to 675, which lands in the rect spanning 600 to 1200, giving index 1.
     */
    private int scrollViewIndexContainingScreenPoint(float sx, float sy) {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        
        // With no subviews the method returns before reading the metrics map.
        if (subviews.size() == 0) {
            return -1;
        }
        
        // We need coordinates in the overall rect's system
        float x = sx / scale + contentWindow.left;
        float y = sy / scale + contentWindow.top;
        
        int index = 0;
        boolean done = false;
        do {
            SubviewMetrics m = subviewMetrics.get(index);
            // Rect.contains excludes the right and bottom edges, so x=1200 belongs to the next
            // slot rather than this one.
            if (m.contentRect.contains((int) x, (int) y)) {
                done = true;
            } else {
                index++;
            }
            // Reaching the count means nothing matched; a match at the last index leaves index
            // below the count, so it is kept.
            if (index == subviews.size()) {
                done = true;
                index = -1;
            }
        } while (!done);
        
        return index;
    }
    
    private int scrollViewIndexContainingScreenPoint(PointF s) {
        return scrollViewIndexContainingScreenPoint(s.x, s.y);
    }
    
    private int scrollViewIndexContainingScreenPoint(int sx, int sy) {
        return scrollViewIndexContainingScreenPoint((float) sx, (float) sy);
    }
    
    /**
     * Both corners get the same shift, so the rect keeps its width and height.
     */
    private RectF rectFSubviewScreenToGlobalScreen(RectF subviewRect, int subviewIndex) {
        PointF leftTop = pointFSubviewScreenToGlobalScreen(subviewRect.left, subviewRect.top, subviewIndex);
        PointF rightBottom = pointFSubviewScreenToGlobalScreen(subviewRect.right, subviewRect.bottom, subviewIndex);
        return new RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
    }
    
    public void resumeBackgroundLoading() {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.resumeBackgroundLoading();
        }
    }

    public void pauseBackgroundLoading() {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.pauseBackgroundLoading();
        }
    }
    
    /**
     * Not stored on this view, so subviews created by a later setActivePages do not receive it.
     */
    public void setBaseTileScale(float scale) {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.setBaseTileScale(scale);
        }
    }

    /**
     * Finds the first subview whose current page's notes contain the note, takes the note's rect
     * in that subview's screen coordinates and converts it to this view's screen coordinates; the
     * note must be on one of the current pages, otherwise index reaches the count and subviews.get
     * throws.
     */
    public RectF getRect(Note note) {
        int index = 0;
        boolean found = false;
        
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        while (!found && (index < subviews.size()) ) {
            List<Note> notes = subviews.get(index).getCurrentPage().getNotes();
            if ( (notes != null) && notes.contains(note)) {
                found = true;
                // continue skips the increment, so index stays on the matching subview.
                continue;
            }
            
            index++;
        }
        
        RectF subviewRect = subviews.get(index).getRect(note);
        return rectFSubviewScreenToGlobalScreen(subviewRect, index);
    }

    /**
     * Same search and conversion as getRect(Note), over each page's highlights.
     */
    public RectF getRect(Highlight highlight) {
        int index = 0;
        boolean found = false;
        
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        while (!found && (index < subviews.size()) ) {
            List<Highlight> highlights = subviews.get(index).getCurrentPage().getHighlights();
            if ( (highlights != null) && highlights.contains(highlight)) {
                found = true;
                continue;
            }
            
            index++;
        }
        
        RectF subviewRect = subviews.get(index).getRect(highlight);
        return rectFSubviewScreenToGlobalScreen(subviewRect, index);
    }
    
    /**
     * Turns off all four layers on each subview but leaves the stored flags untouched, so
     * showAnnotations can restore them.
     */
    public void hideAnnotations() {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.setShowLinks(false);
            subview.setShowHighlights(false);
            subview.setShowFlows(false);
            subview.setShowNotes(false);
        }
    }
    
    public void showAnnotations() {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.setShowLinks(linksShowing);
            subview.setShowHighlights(highlightsShowing);
            subview.setShowFlows(flowsShowing);
            subview.setShowNotes(notesShowing);
        }
    }

    @Override
    public void setShowLinks(boolean showLinks) {
        linksShowing = showLinks;

        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.setShowLinks(showLinks);
        }
    }

    @Override
    public void setShowNotes(boolean showNotes) {
        notesShowing = showNotes;
        
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.setShowNotes(showNotes);
        }
    }

    @Override
    public void setShowHighlights(boolean showHighlights) {
        highlightsShowing = showHighlights;
        
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.setShowHighlights(showHighlights);
        }
    }

    @Override
    public void setShowFlows(boolean showFlows) {
        flowsShowing = showFlows;
        
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            subview.setShowFlows(showFlows);
        }
    }

    @Override
    public boolean linksAreShowing() {
        return linksShowing;
    }

    @Override
    public boolean notesAreShowing() {
        return notesShowing;
    }

    @Override
    public boolean highlightsAreShowing() {
        return highlightsShowing;
    }

    @Override
    public boolean flowsAreShowing() {
        return flowsShowing;
    }

    @Override
    public Region getLink(int lastTouchX, int lastTouchY) {
        int index = scrollViewIndexContainingScreenPoint(lastTouchX, lastTouchY);
        if (index == -1) {
            return null;
        }
        
        Point p = pointGlobalScreenToSubviewScreen(lastTouchX, lastTouchY, index);
        return getScrollViews().get(index).getLink(p.x, p.y);
    }

    @Override
    public AnnotatedScrollView.FetchWordResult getWord(int lastTouchX, int lastTouchY) {
        int index = scrollViewIndexContainingScreenPoint(lastTouchX, lastTouchY);
        if (index == -1) {
            return null;
        }
        
        Point p = pointGlobalScreenToSubviewScreen(lastTouchX, lastTouchY, index);
        return getScrollViews().get(index).getWord(p.x, p.y);
    }

    @Override
    public Highlight selectHighlight(float x, float y) {
        int index = scrollViewIndexContainingScreenPoint(x, y);
        if (index == -1) {
            return null;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(x, y, index);
        return getScrollViews().get(index).selectHighlight(p.x, p.y);
    }

    @Override
    public Highlight selectHighlight(int x, int y) {
        int index = scrollViewIndexContainingScreenPoint(x, y);
        if (index == -1) {
            return null;
        }
        
        Point p = pointGlobalScreenToSubviewScreen(x, y, index);
        return getScrollViews().get(index).selectHighlight(p.x, p.y);
    }

    @Override
    public Highlight getHighlightById(long id) {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            Highlight h = subview.getHighlightById(id);
            if (h != null) {
                return h;
            }
        }
        
        return null;
    }

    @Override
    public Highlight getHighlightByPendingId(long pendingId) {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            Highlight h = subview.getHighlightByPendingId(pendingId);
            if (h != null) {
                return h;
            }
        }
        
        return null;
    }

    @Override
    public Highlight createNewHighlight(PointF touchPoint) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index == -1) {
            return null;
        }
        
        PointF transP = pointFGlobalScreenToSubviewScreen(touchPoint, index);
        return getScrollViews().get(index).createNewHighlight(transP);
    }

    @Override
    public Note selectNote(float x, float y) {
        int index = scrollViewIndexContainingScreenPoint(x, y);
        if (index == -1) {
            return null;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(x, y, index);
        return getScrollViews().get(index).selectNote(p.x, p.y);
    }

    @Override
    public Note selectNote(int x, int y) {
        int index = scrollViewIndexContainingScreenPoint(x, y);
        if (index == -1) {
            return null;
        }
        
        Point p = pointGlobalScreenToSubviewScreen(x, y, index);
        return getScrollViews().get(index).selectNote(p.x, p.y);
    }

    @Override
    public Note getNoteById(long id) {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            Note n = subview.getNoteById(id);
            if (n != null) {
                return n;
            }
        }
        
        return null;
    }

    @Override
    public Note getNoteByPendingId(long pendingId) {
        ArrayList<AnnotatedScrollView> subviews = getScrollViews();
        for (AnnotatedScrollView subview : subviews) {
            Note n = subview.getNoteByPendingId(pendingId);
            if (n != null) {
                return n;
            }
        }
        
        return null;
    }

    @Override
    public void moveNote(Note note, PointF touchPoint) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index != -1) {
            PointF p = pointFGlobalScreenToSubviewScreen(touchPoint, index);
            getScrollViews().get(index).moveNote(note, p);
        }

    }

    @Override
    public Note addNote(PointF touchPoint) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index == -1) {
            return null;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(touchPoint, index);
        return getScrollViews().get(index).addNote(p);
    }
    
    /**
     * An inner class, so each callback reaches the enclosing view's note lookups; it is built with
     * the ids of the note being saved.
     */
    public class MASVNoteSaveCallback implements SaveNote.NoteSaveCallback {

        /**
         * A value of 0 means the id is not set.
         */
        private long noteId;
        private long pendingId;
        
        public MASVNoteSaveCallback(long noteId, long pendingId) {
            this.noteId = noteId;
            this.pendingId = pendingId;
        }
        
        @Override
        public void saveNoteCompleted(Note newNote) {
            if (newNote != null) {
                Note noteOld = null;
                if (noteId != 0) {
                    noteOld = getNoteById(noteId);
                } else if (pendingId != 0) {
                    noteOld = getNoteByPendingId(pendingId);
                }
                
                if (noteOld != null) {
                    noteOld.copyNote(newNote);
                    noteOld.resetPendingId();
                }
            }
            
        }
        
    }

    @Override
    public Flow getFlow(int lastTouchX, int lastTouchY) {
        int index = scrollViewIndexContainingScreenPoint(lastTouchX, lastTouchY);
        if (index == -1) {
            return null;
        }
        
        Point p = pointGlobalScreenToSubviewScreen(lastTouchX, lastTouchY, index);
        return getScrollViews().get(index).getFlow(p.x, p.y);
    }

    @Override
    public boolean isTouchWithinHighlight(PointF touchPoint, Highlight highlight) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index == -1) {
            return false;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(touchPoint, index);
        return getScrollViews().get(index).isTouchWithinHighlight(p, highlight);
    }

    @Override
    public boolean isTouchWithinHighlightHandles(PointF touchPoint, Highlight highlight) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index == -1) {
            return false;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(touchPoint, index);
        return getScrollViews().get(index).isTouchWithinHighlightHandles(p, highlight);
    }

    @Override
    public void resizeHighlight(Highlight highlight, PointF touchPoint) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index == -1) {
            return;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(touchPoint, index);
        getScrollViews().get(index).resizeHighlight(highlight, p);
    }

    @Override
    public boolean moveHighlight(Highlight highlight, PointF touchPoint, Point offset) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index == -1) {
            return false;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(touchPoint, index);
        return getScrollViews().get(index).moveHighlight(highlight, p, offset);
    }

    @Override
    public Point getOffset(Highlight highlight, PointF touchPoint) {
        int index = scrollViewIndexContainingScreenPoint(touchPoint);
        if (index == -1) {
            return null;
        }
        
        PointF p = pointFGlobalScreenToSubviewScreen(touchPoint, index);
        return getScrollViews().get(index).getOffset(highlight, p);
    }

    @Override
    public boolean checkHighlightBounds(Highlight highlight) {
        if (highlight == null) {
            return false;
        }
        
        int index = scrollViewIndexContainingScreenPoint(new PointF(highlight.getX(), highlight.getY()));
        if (index == -1) {
            return false;
        }
        
        return getScrollViews().get(index).checkHighlightBounds(highlight);
    }  
}
