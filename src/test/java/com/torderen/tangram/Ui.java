package com.torderen.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.torderen.Screen;
import com.torderen.device.Device;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.board.PieceLayout;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.Point;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Taps on what the screens draw. Where a control lies is read off the screen that placed it, as a
 * player reads it off the display.
 */
public final class Ui {
    private Ui() {
    }

    /**
     * Generic, so that callers assign the field without a cast.
     */
    public static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    public static Screen screen(Device device) {
        return device.getActivity().getCurrentScreen();
    }

    public static void tap(Device device, Point at) {
        device.tap(at.x, at.y);
    }

    /**
     * A tap on a point of a view's own drawing, such as the map inside its scroll view, which is
     * first swiped sideways until the point shows.
     */
    public static void tapIn(Device device, int viewId, Point at) {
        final View view = device.getActivity().findViewById(viewId);
        final int width = device.getActivity().getScreenBitmap().getWidth();
        final int[] origin = new int[2];
        view.getLocationInWindow(origin);
        // Swipes while the point lies past 90% of the width, at most 20 times.
        for (int swipes = 0; origin[0] + at.x > width * 0.9f && swipes < 20; swipes++) {
            // Each swipe runs leftward from 80% to 20% of the width along the point's row.
            device.drag(width * 0.8f, origin[1] + at.y, width * 0.2f, origin[1] + at.y);
            // A second of clock lets the scroll settle before the location is read again.
            device.advance(1000);
            view.getLocationInWindow(origin);
        }
        device.tap(origin[0] + at.x, origin[1] + at.y);
    }

    /** Taps a main-menu button and waits for the screen it opens, if any. */
    public static void menu(Device device, int button, ScreenName opens) {
        final Object[] buttons = field(screen(device), "menuButtons");
        // The second screen set keeps a button's point in position, the first in center.
        final boolean second = screen(device) instanceof com.torderen.tangram.screen.v2.MainMenuScreen2;
        tap(device, (Point) field(buttons[button], second ? "position" : "center"));
        if (opens != null) {
            Started.waitFor(device, opens);
        }
    }

    /** Taps a level on the shown map; the map names its node table pointToIndex (v2) or pointToLevel (v1). */
    public static void level(Device device, int index, String table, int mapViewId) {
        final Map<Point, Integer> nodes = field(screen(device), table);
        for (Map.Entry<Point, Integer> node : nodes.entrySet()) {
            // Integer against int unboxes, so levels match by value; -1 is a valid index too.
            if (node.getValue() == index) {
                tapIn(device, mapViewId, node.getKey());
                return;
            }
        }
        // Fails when the map has no node for the index.
        assertTrue("no node for level " + index, false);
    }

    /** From the main menu to the Chinese map and into its first level. */
    public static PuzzleLevel playFirstChineseLevel(Device device, String table) {
        menu(device, 1, ScreenName.MAP);
        level(device, 0, table, R.id.map_image_map);
        Started.waitFor(device, ScreenName.PLAY);
        return device.getActivity().getState().getGame().getPuzzle();
    }

    /**
     * On the shown European map, each level whose shape is moved up or down within its node still
     * has its node drawn around the point that takes its taps: the weighted middle of what the map
     * draws in a thin column through that point lies within a pixel of it.
     */
    private static void nodesSitOnTheirTapPoints(Device device, String table, String radius) {
        final Bitmap map = field(screen(device), "mapBitmap");
        final float r = field(screen(device), radius);
        final Map<Point, Integer> nodes = field(screen(device), table);
        for (Map.Entry<Point, Integer> node : nodes.entrySet()) {
            final Point p = node.getKey();
            // Negative indices and levels with no European offset are skipped.
            if (node.getValue() < 0 || PieceLayout.getEuroMapYOffsets()[node.getValue()] == 0) {
                continue;
            }
            double sum = 0;
            double below = 0;
            // A column 5 pixels wide centred on the point, from 4 pixels above the node's radius
            // to 8 below; for example, p.y 100 and r 20 cover y 76 to 128.
            for (int x = Math.round(p.x - 2); x <= Math.round(p.x + 2); x++) {
                for (int y = (int) (p.y - r - 4); y <= p.y + r + 8; y++) {
                    // Each pixel is weighted by its alpha, the top byte; the unsigned shift keeps
                    // it within 0..255.
                    final double alpha = (map.getPixel(x, y) >>> 24) / 255.0;
                    sum += alpha;
                    below += alpha * (y - p.y);
                }
            }
            // below / sum is the alpha-weighted mean offset from p.y, which must lie within one
            // pixel of 0.
            assertEquals("node of level " + node.getValue(), 0, below / sum, 1);
        }
    }

    /**
     * A locked level of the Chinese map shows the toast and the map stays; back, and the European
     * map opens its first level.
     */
    public static void refuseLockedThenPlayFirst(Device device, String table, String radius, String lockedToast) {
        final ProgressManager state = device.getActivity().getState();
        menu(device, 1, ScreenName.MAP);
        assertFalse(state.isEuroMap());
        int locked = 0;
        while (state.getLevels(false)[locked].getState() != PuzzleLevel.SolveState.UNREACHABLE) {
            locked++;
        }
        level(device, locked, table, R.id.map_image_map);
        // 300 ms lets the toast be shown before its text is read.
        device.advance(300);
        assertEquals(lockedToast, ShadowToast.getTextOfLatestToast());
        assertEquals(ScreenName.MAP, screen(device).getScreenName());
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        // Button 0 opens the European map and button 1 the Chinese one, as the isEuroMap checks
        // show.
        menu(device, 0, ScreenName.MAP);
        assertTrue(state.isEuroMap());
        nodesSitOnTheirTapPoints(device, table, radius);
        level(device, 0, table, R.id.map_image_map);
        Started.waitFor(device, ScreenName.PLAY);
        // getLevels(true) is the European map's list.
        assertSame(state.getLevels(true)[0], state.getGame().getPuzzle());
    }

    /** A tap on a button drawn by a fragment of the fragment holder. */
    public static void fragmentButton(Device device, String position) {
        tap(device, (Point) field(field(screen(device), "fragment"), position));
    }
}
