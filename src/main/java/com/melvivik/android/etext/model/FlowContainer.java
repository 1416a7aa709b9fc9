/*
 * Wraps one page's logical page number and its flows together with mutable load and playback
 * flags. It is built from a Page, and callers then set the order and state through setters.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Root;

@Root(name = "page")
public class FlowContainer extends XmlDerivedObject {
    private int pageOrder;
    private String pageNumber;

    /**
     * Three independent flags. Nothing here keeps them mutually exclusive, so callers must set and
     * clear them in a consistent way.
     */
    private boolean readyToPlay;
    private boolean loading;
    private boolean failedToLoad;

    private List<Flow> flows;

    /**
     * Takes the page number and the flows reference from the Page. pageOrder is not set here and
     * stays 0 until setPageOrder is called.
     */
    public FlowContainer(Page page) {
        super();

        pageNumber = page.getLogicalPageNumber();
        flows = page.getFlows();
    }

    public int getPageOrder() {
        return pageOrder;
    }

    public void setPageOrder(int pageOrder) {
        this.pageOrder = pageOrder;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public boolean isReadyToPlay() {
        return readyToPlay;
    }

    public void setReadyToPlay(boolean readyToPlay) {
        this.readyToPlay = readyToPlay;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isFailedToLoad() {
        return failedToLoad;
    }

    public void setFailedToLoad(boolean failedToLoad) {
        this.failedToLoad = failedToLoad;
    }

    public List<Flow> getFlows() {
        return flows;
    }

    public void setFlows(List<Flow> flows) {
        this.flows = flows;
    }
}
