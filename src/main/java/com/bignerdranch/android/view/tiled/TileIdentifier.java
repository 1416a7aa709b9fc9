package com.bignerdranch.android.view.tiled;

/**
 * A data structure which stores an image tile's position within a specified grid.
 *
 * @see TileProvider#getTile
 */
public class TileIdentifier {
    /**
     * All four fields feed hashCode and equals, so changing one while the instance is a key in a
     * hash map or set leaves it unreachable there.
     */
    public int x;
    public int y;
    public float scale;
    /**
     * Stays 0 when the three-argument constructor is used, and it takes part in equality, so tiles
     * that differ only by tag are distinct.
     */
    public int tag;

    /**
     * Constructs a tile with the specified position and scale.
     *
     * @param x the x position in the grid of this tile at this scale
     * @param y the y position in the grid of this tile at this scale
     * @param scale the density of the grid to which this tile belongs, where
     *              the grid dimensions are the number of horizontal and vertical tiles
     */
    public TileIdentifier(int x, int y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }

    /**
     * Constructs a tile with the specified position, scale, and tag.
     * A value can be specified to "tag" the instance to carry additional information about this
     * specific tile.
     *
     * @param x the x position in the grid of this tile at this scale
     * @param y the y position in the grid of this tile at this scale
     * @param scale the density of the grid to which this tile belongs, where
     *              the grid dimensions are the number of horizontal and vertical tiles
     * @param tag the value to tag this instance with
     */
    public TileIdentifier(int x, int y, float scale, int tag) {
        this(x, y, scale);
        this.tag = tag;
    }

    @Override
    public int hashCode() {
        int result = 37;
        result = 31 * result + x;
        result = 31 * result + y;
        result = 31 * result + Float.floatToIntBits(scale);
        result = 31 * result + tag;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = (this == o);
        if (!result && (o instanceof TileIdentifier)) {
            TileIdentifier i = (TileIdentifier)o;
            result = (i.x == x && i.y == y && i.scale == scale && i.tag == tag);
        }
        return result;
    }

    @Override
    public String toString() {
        // The tag is left out, so unequal identifiers can print the same text, for example
        // "2.0:(3, 4)".
        return scale + ":(" + x + ", " + y + ")";
    }
}
