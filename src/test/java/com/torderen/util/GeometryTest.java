/*
 * Tests the Point and Polygon operations that placing pieces rests on: distances, line crossings,
 * near-equality and orientation, polygon area, coverage and intersection, containment, snap spots
 * for a piece on a board, rotations and the JSON round trip. The square helper builds a square
 * from corner (0, 0) and moves it with setLocation. The ±5 snap spots and the containment checks
 * show that the location is the square's centre.
 */
package com.torderen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The geometry that placing and snapping pieces rests on. */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
    /**
     * Because setLocation places the square by its centre, square(10, 0, 0) spans −5 to 5 on both
     * axes.
     */
    private static Polygon square(float side, float x, float y) {
        return new Polygon(null, new Point[] {new Point(0, 0), new Point(side, 0), new Point(side, side), new Point(0, side)})
                .setLocation(x, y, false);
    }

    @Test
    public void pointGeometry() {
        // 3² + 4² = 9 + 16 = 25, checked with no tolerance.
        assertEquals(25f, Point.distanceSquared(new Point(0, 0), new Point(3, 4)), 0f);
        // The two diagonals of the 10 by 10 box cross at its middle, (5, 5).
        final Point crossing = Point.lineIntersection(new Point(0, 0), new Point(10, 10), new Point(0, 10), new Point(10, 0));
        assertEquals(5f, crossing.x, 1e-4f);
        assertEquals(5f, crossing.y, 1e-4f);
        assertTrue(Point.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        // The parallel lines y = 0 and y = 1 never meet.
        assertFalse(Point.segmentsIntersect(0, 0, 10, 0, 0, 1, 10, 1));
        // on one line, segments meet only where they overlap
        assertFalse(Point.segmentsIntersect(0, 0, 10, 0, 20, 0, 30, 0));
        assertTrue(Point.segmentsIntersect(0, 0, 10, 0, 5, 0, 15, 0));
        // An offset of 0.4 on each axis counts as equal; 0.5 on one axis does not.
        assertTrue(Point.nearlyEquals(new Point(0, 0), new Point(0.4f, -0.4f)));
        assertFalse(Point.nearlyEquals(new Point(0, 0), new Point(0.5f, 0)));
        // Swapping the first two points flips the sign of the orientation.
        assertEquals(-Point.orientation(new Point(0, 0), new Point(10, 0), new Point(5, 5)),
                Point.orientation(new Point(10, 0), new Point(0, 0), new Point(5, 5)));
    }

    @Test
    public void overlapAndContainment() {
        final Polygon a = square(10, 0, 0);
        assertEquals(100, a.getArea(), 1e-6);
        assertEquals(1.0, a.coverage(square(10, 0, 0)), 1e-3);
        // Shifting one square by 5 leaves a 5 by 10 overlap, 50 of 100, so the coverage is 0.5.
        assertEquals(0.5, a.coverage(square(10, 5, 0)), 1e-3);
        assertEquals(0.0, a.coverage(square(10, 20, 0)), 1e-9);
        // a small square lying wholly inside a larger one counts as covered
        assertEquals(1.0, square(30, 0, 0).coverage(square(10, 2, 2)), 1e-3);
        // Disjoint squares give null, not an empty polygon.
        assertNull(a.intersect(square(10, 20, 0)));
        assertTrue(a.contains(1, 1));
        // The point (7, 1) lies outside a square spanning −5 to 5.
        assertFalse(a.contains(7, 1));
        // rounding moves the table's coordinates to their exact values
        final Polygon rounded = new Polygon(null, true, false, new Point[] {new Point(0, 0), new Point(19, 0), new Point(0, 19)});
        // Legs of 19.053823 give 363.048 / 2, about 181.524, as the area.
        assertEquals(19.053823 * 19.053823 / 2, rounded.getArea(), 1e-3);
    }

    @Test
    public void snapPositionsPutACornerOnACorner() {
        final Polygon board = square(20, 0, 0);
        final Polygon piece = square(10, 40, 40);
        // The board spans −10 to 10, so a piece of side 10 centred at (±5, ±5) fills one corner.
        final HashMap<Point, IntPair> inside = board.findSnapPositions(piece, 0, Boolean.TRUE, false, null);
        // each corner of the board holds the piece, which lies inside the board there
        for (Point corner : new Point[] {new Point(-5, -5), new Point(5, -5), new Point(5, 5), new Point(-5, 5)}) {
            boolean found = false;
            for (Point p : inside.keySet()) {
                found |= Point.nearlyEquals(p, corner);
            }
            assertTrue("snap spot at " + corner + " in " + inside.keySet(), found);
        }
        for (Point p : inside.keySet()) {
            assertTrue("inside spot " + p, Math.abs(p.x) <= 5.5f && Math.abs(p.y) <= 5.5f);
        }
        // outside the board, the spots lie against it
        for (Point p : board.findSnapPositions(piece, 0, Boolean.FALSE, false, null).keySet()) {
            // A centre 15 from the board's centre puts the piece's edge, 5 from its own centre,
            // against the board's edge at 10; 14.5 leaves room for rounding.
            assertTrue("outside spot " + p, Math.abs(p.x) >= 14.5f || Math.abs(p.y) >= 14.5f);
        }
    }

    @Test
    public void turnsAndSavedForm() throws Exception {
        // A right triangle with legs of 10 and four rotations, placed at (3, 4).
        final Polygon tile = new Polygon(null, false, false, new int[] {0, 4, 8, 12}, Polygon.Symmetry.ONE,
                new Point[] {new Point(0, 0), new Point(0, 10), new Point(10, 0)}).setLocation(3, 4, false);
        final Polygon[] turns = tile.getRotations();
        assertEquals(4, turns.length);
        // The first rotation is the tile object itself, not a copy.
        assertTrue(turns[0] == tile);
        // a half turn keeps the area and the centroid but not the place of the corners
        final Polygon half = turns[2].setLocation(3, 4, false);
        assertEquals(tile.getArea(), half.getArea(), 1e-3);
        // Turned half way and placed at the same point, the triangle overlaps the original only in
        // part, so coverage stays below 0.99.
        assertTrue(tile.coverage(half) < 0.99);
        // A JSON round trip must keep the location and the shape, seen as full coverage.
        final Polygon back = Polygon.fromJson(tile.toJson());
        assertEquals(tile.getLocation().x, back.getLocation().x, 1e-3f);
        assertEquals(tile.getLocation().y, back.getLocation().y, 1e-3f);
        assertEquals(1.0, back.coverage(tile), 1e-3);
    }
}
