/* Stand-in for the Play Games SDK: a list of achievements; always empty here. */
package com.google.android.gms.games.achievement;

public final class AchievementBuffer {
    public int getCount() {
        return 0;
    }

    public Achievement get(int index) {
        throw new IndexOutOfBoundsException("empty buffer, index " + index);
    }

    public void release() {
    }
}
