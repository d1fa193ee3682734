// Stand-in for Google Play games' AchievementBuffer.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> mItems;

    AchievementBuffer(List<Achievement> items) {
        mItems = new ArrayList<>(items);
    }

    public Iterator<Achievement> iterator() { return mItems.iterator(); }
    /**
     * release frees nothing here, unlike the real buffer.
     */
    public void release() { }
}
