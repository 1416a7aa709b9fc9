/*
 * Represents one page of the open book as shown: its numbers, source Page record, PDF page and
 * tile provider, and the annotations, links and audio-sync flows loaded for it. A page can be
 * built from a Page record, or as a placeholder known only by its absolute or printed number.
 * setPage copies the numbers and bookmark state from the record. The current audio flow, block and
 * word are tracked so playback can be highlighted and then reset as a group.
 */
package com.melvivik.android.etext.model;

import com.melvivik.android.etext.pdf.PdfTileProvider;
import com.solvalio.android.pdfProcess.PDFPage;

import java.util.List;

public class ActivePage {

    private int absolutePageNumber;
    private String printedPageNumber;
    private boolean isBookmarked;
    /**
     * Starts true and changes only through setValidPageNumber.
     */
    private boolean validPageNumber = true;
    private Page page;
    private PDFPage pdfPage;
    private PdfTileProvider tileProvider;
    private List<Region> links;
    private List<Note> notes;
    private List<Highlight> highlights;
    private FlowContainer flowContainer;
    private Flow activeFlow;
    private Block activeBlock;
    private Word activeWord;
    private AudioTextSetting.AudioTextSettingsList audioTextSettings;

    /**
     * Leaves page null, so this page cannot be passed to ActiveBook.cachePage, whose cache keys
     * come from getPage().
     */
    public ActivePage(int absolutePageNumber) {
        this.absolutePageNumber = absolutePageNumber;
    }

    /**
     * Rejects null here because setPage reads numbers and the bookmark flag from the record
     * without a null check.
     */
    public ActivePage(Page p) {
        if(p == null) 
            throw new IllegalArgumentException("Cannot create an ActivePage with a null Page");
        setPage(p);
    }

    /**
     * Like the absolute-number constructor, leaves page null and absolutePageNumber at 0.
     */
    public ActivePage(String printedPageNumber) {
        this.printedPageNumber = printedPageNumber;
    }
    
    public boolean isValidPageNumber() {
        return validPageNumber;
    }
    
    public void setValidPageNumber(boolean validPageNumber) {
        this.validPageNumber = validPageNumber;
    }
    
    public Page getPage() {
        return page;
    }

    /**
     * Copies the absolute number, printed number and bookmark flag from the record at this moment.
     * Later setters on this object do not write back to the Page.
     */
    public void setPage(Page page) {
        this.page = page;
        this.absolutePageNumber = page.getAbsolutePageNumber();
        this.printedPageNumber = page.getPrintedPageNumber();
        this.isBookmarked = page.isBookmark();
    }

    public List<Region> getLinks() {
        return links;
    }

    public void setLinks(List<Region> links) {
        this.links = links;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }
    
    public boolean hasNote(Note n) {
    	return notes != null && notes.contains(n);
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    public void setHighlights(List<Highlight> highlights) {
        this.highlights = highlights;
    }
    
    public boolean hasHighlight(Highlight h) {
    	return highlights != null && highlights.contains(h);
    }

    public FlowContainer getFlowContainer() {
        return flowContainer;
    }

    public void setFlowContainer(FlowContainer flows) {
        this.flowContainer = flows;
    }
    
    public boolean hasFlows() {
        // True only when a flow container exists, its flow list is non-null and the list has at
        // least one flow.
        return flowContainer != null && flowContainer.getFlows() != null && flowContainer.getFlows().size() > 0;
    }
    
    /**
     * Uses List.contains, so the match follows Flow.equals. A missing container or null flow list
     * gives false.
     */
    public boolean hasFlow(Flow flow) {
        
        boolean result = false;
        
        if(flowContainer != null) {
        
            List<Flow> flows = flowContainer.getFlows();
            
            if(flows != null) {
                result = flows.contains(flow);
            }
            
        }
        
        return result;
        
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public PDFPage getPdfPage() {
        return pdfPage;
    }

    public void setPdfPage(PDFPage pdfPage) {
        this.pdfPage = pdfPage;
    }

    public int getAbsolutePageNumber() {
        return absolutePageNumber;
    }

    public void setAbsolutePageNumber(int absolutePageNumber) {
        this.absolutePageNumber = absolutePageNumber;
    }

    public String getPrintedPageNumber() {
        return printedPageNumber;
    }

    public void setPrintedPageNumber(String printedPageNumber) {
        this.printedPageNumber = printedPageNumber;
    }

    public PdfTileProvider getTileProvider() {
        return tileProvider;
    }

    public void setTileProvider(PdfTileProvider tileProvider) {
        this.tileProvider = tileProvider;
    }

    public Flow getActiveFlow() {
        return activeFlow;
    }

    public void setActiveFlow(Flow activeFlow) {
        this.activeFlow = activeFlow;
    }

    public Block getActiveBlock() {
        return activeBlock;
    }

    public void setActiveBlock(Block activeBlock) {
        this.activeBlock = activeBlock;
    }

    public Word getActiveWord() {
        return activeWord;
    }

    public void setActiveWord(Word activeWord) {
        this.activeWord = activeWord;
    }

    public AudioTextSetting.AudioTextSettingsList getAudioTextSettings() {
        return audioTextSettings;
    }

    public void setAudioTextSettings(AudioTextSetting.AudioTextSettingsList audioTextSettings) {
        this.audioTextSettings = audioTextSettings;
    }

    /**
     * Clears flow, block and word together, so no stale word or block outlives its flow.
     */
    public void deactivateAudio() {
        setActiveFlow(null);
        setActiveBlock(null);
        setActiveWord(null);
    }

    /**
     * Empties the annotation, link and flow lists in place instead of replacing them, so any other
     * holder of the same list objects also sees them empty. Called from ActiveBook when the active
     * course changes.
     */
    public void clearAnnotations() {
        this.isBookmarked = false;
        
        if(highlights != null) {
            highlights.clear();
        }
        
        if(notes != null) {
            notes.clear();
        }

        if(links != null) {
            links.clear();
        }

        if(flowContainer != null && flowContainer.getFlows() != null) {
            flowContainer.getFlows().clear();
        }
    }
    
    /**
     * Matches on both note id and pending id, so a note with the same note id but a different
     * pending id is kept. It returns right after removing the first match, so the for-each loop
     * never continues over the modified list.
     */
    public void removeNote(Note note) {
        if(note != null && notes != null && !notes.isEmpty()) {
            for(Note n : notes) {
                if(n.getNoteId() == note.getNoteId() && n.getPendingId() == note.getPendingId()) {
                    notes.remove(n);
                    return;
                }
            }
        }
    }

    public boolean hasAudio() {
        return page != null && page.hasAudio();
    }

    @Override
    public String toString() {
        return "ActivePage (absolutePageNumber = " + absolutePageNumber + ", printedPageNumber = " + printedPageNumber + ")";
    }

}
