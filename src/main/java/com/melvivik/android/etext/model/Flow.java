/*
 * Models a flow element: an id, label, order, time offset, and icon geometry given as
 * comma-separated attribute strings, plus an inline list of Block children. Icon position is
 * parsed from iconxy on first request and cached, while icon width and height are parsed from
 * iconwh on every call. Playback helpers use each block's start and end time: one finds the block
 * covering a given time, the other measures the span from the earliest start to the latest end.
 */
package com.melvivik.android.etext.model;

import android.graphics.PointF;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "flow")
public class Flow extends XmlDerivedObject {
    @Attribute(name = "baseTimeOffset")
    private float baseTimeOffset;

    @Attribute(name = "id")
    private int flowId;

    @Attribute(name = "label")
    private String label;

    @Attribute(name = "useicon")
    private String useicon;

    @Attribute(name = "floworder")
    private int floworder;

    @Attribute(name = "iconwh")
    private String iconwh;

    @Attribute(name = "clipsrc")
    private String clipsrc;

    @Attribute(name = "iconxy")
    private String iconxy;

    @ElementList(inline = true)
    private List<Block> blocks;

    /**
     * Has no annotation, so Simple XML ignores it; it only caches the point parsed by
     * getIconPoint.
     */
    private PointF iconPoint;

    public String getClipsrc() {
        return clipsrc;
    }

    public void setClipsrc(String clipsrc) {
        this.clipsrc = clipsrc;
    }

    public int getFloworder() {
        return floworder;
    }

    public void setFloworder(int floworder) {
        this.floworder = floworder;
    }

    public String getIconwh() {
        return iconwh;
    }

    public void setIconwh(String iconwh) {
        this.iconwh = iconwh;
    }

    public String getIconxy() {
        return iconxy;
    }

    public void setIconxy(String iconxy) {
        this.iconxy = iconxy;
    }

    public String getUseicon() {
        return useicon;
    }

    public void setUseicon(String useicon) {
        this.useicon = useicon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public float getBaseTimeOffset() {
        return baseTimeOffset;
    }

    public void setBaseTimeOffset(float baseTimeOffset) {
        this.baseTimeOffset = baseTimeOffset;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    /**
     * Parses "12.5,40" into PointF(12.5, 40) and caches it. If iconxy does not split into exactly
     * two parts, nothing is cached and null is returned, so parsing is retried on the next call.
     * Once a point is cached, later setIconxy calls do not change it.
     */
    public PointF getIconPoint() {
        if (iconPoint == null) {
            String[] xy = iconxy.split(",");
            if (xy != null && xy.length == 2) {
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);

                iconPoint = new PointF(x, y);
            }
        }

        return iconPoint;
    }

    /**
     * "30,20" yields width 30. It returns 0 when iconwh is null or does not have exactly two
     * parts, and a non-numeric part makes Float.parseFloat throw.
     */
    public float getIconWidth() {
        if (iconwh != null) {
            String[] wh = iconwh.split(",");
            if (wh != null && wh.length == 2) {
                return Float.parseFloat(wh[0]);
            }
        }

        return 0;
    }

    /**
     * Same parsing as getIconWidth but takes the second part, so "30,20" yields 20.
     */
    public float getIconHeight() {
        if (iconwh != null) {
            String[] wh = iconwh.split(",");
            if (wh != null && wh.length == 2) {
                return Float.parseFloat(wh[1]);
            }
        }

        return 0;
    }

    /**
     * Scans in list order and returns the first block whose inclusive start..end range holds the
     * time. Where blocks overlap, the earlier one in the list wins. Returns null if no block
     * matches or the list is null.
     */
    public Block getBlockAtTime(int time) {
        if (blocks != null) {
            for (Block block : blocks) {
                // If current time is between the start time and end time
                // of this block, then it should be the block used at this time
                if (time >= block.getStartTime() && time <= block.getEndTime()) {
                    return block;
                }
            }
        }

        return null;
    }

    /**
     * Takes the minimum start and maximum end across all blocks, in any order, so gaps between
     * blocks count. For blocks [100,500] and [50,300], start is 50, end is 500, and the result is
     * 450. A null or empty list gives 0.
     */
    public int getTotalDuration() {
        int startTime = 0, endTime = 0;
        if (getBlocks() != null && getBlocks().size() > 0) {
            boolean isFirstBlock = true;
            for (Block block : getBlocks()) {
                if (isFirstBlock) {
                    startTime = block.getStartTime();
                    endTime = block.getEndTime();
                    isFirstBlock = false;
                }
                else {
                    if (startTime > block.getStartTime()) {
                        startTime = block.getStartTime();
                    }
                    if (endTime < block.getEndTime()) {
                        endTime = block.getEndTime();
                    }
                }
            }

            return endTime - startTime;
        }

        return 0;
    }
}
