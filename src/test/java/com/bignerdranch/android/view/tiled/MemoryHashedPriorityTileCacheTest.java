package com.bignerdranch.android.view.tiled;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryHashedPriorityTileCacheTest {

    private static Bitmap tile() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void keepsHighPriorityTilesAndEvictsTheOldestLowPriorityOnes() {
        MemoryHashedPriorityTileCache cache = new MemoryHashedPriorityTileCache();
        // Only keys tagged 1 count as high priority; every other tile added here is low priority.
        cache.setPrioritizer(key -> key.tag == 1);
        TileIdentifier high = new TileIdentifier(0, 0, 1f, 1);
        cache.put(high, tile());
        Bitmap first = tile();
        cache.put(new TileIdentifier(0, 0, 1f), first);
        // With first included, this adds 25 low-priority tiles, one more than the cache holds, so
        // first, the oldest, is evicted.
        for (int i = 1; i <= 24; i++) {
            cache.put(new TileIdentifier(i, 0, 1f), tile());
        }
        assertNull("the 25th low-priority tile pushes out the oldest", cache.get(new TileIdentifier(0, 0, 1f)));
        assertTrue("an evicted tile is recycled", first.isRecycled());
        assertNotNull(cache.get(new TileIdentifier(24, 0, 1f)));

        assertTrue(cache.clearLowPriority());
        assertNull(cache.get(new TileIdentifier(24, 0, 1f)));
        assertNotNull("clearing low priority keeps the high-priority tile", cache.get(high));

        // clearAll returns whether it removed anything, so a second call on the emptied cache
        // returns false.
        assertTrue(cache.clearAll());
        assertNull(cache.get(high));
        assertFalse("nothing left to clear", cache.clearAll());
    }
}
