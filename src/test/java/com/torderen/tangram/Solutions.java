package com.torderen.tangram;

import com.torderen.device.Device;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.board.TangramGame;
import com.torderen.util.Point;
import com.torderen.util.Polygon;

/**
 * Solves a level as a player does, through the game's own touch handling: each piece is dragged
 * onto its place in a known solution, turned with the ring around it when its turn is wrong, and
 * dropped there again so that it snaps.
 */
public final class Solutions {
    /**
     * Per level, in the order the pieces are laid: the piece, its centroid and one of its corners,
     * relative to the shape's centroid in the shape's own units with y up (worked out beforehand).
     */
    private static final double[][] CHINA_0 = {
            {2, -7.5, -6.875, -4.1667, -16.875}, {0, -10.8333, -0.2083, -14.1667, 3.125},
            {4, -9.1667, 8.125, -14.1667, 3.125}, {1, 2.5, -13.5417, 5.8333, -16.875},
            {5, 2.5, -3.5417, -4.1667, 3.125}, {6, 2.5, 9.7917, -4.1667, 3.125},
            {3, 10.8333, -6.875, 5.8333, -16.875}};
    /**
     * Same layout as CHINA_0: the piece's index, its centroid x and y, then a corner's x and y.
     */
    private static final double[][] ART0_0 = {
            {5, 0, -12.3744, -14.1421, -17.0884}, {3, -10.6066, 0.5893, -7.0711, -10.0173},
            {0, -9.4281, 11.1959, -7.0711, 4.1248}, {6, -2.357, 4.1248, -7.0711, 18.2669},
            {4, 7.0711, -2.9463, 7.0711, -10.0173}, {2, 9.4281, 6.4818, 14.1421, 11.1959},
            {1, 7.0711, 13.5529, 0, 11.1959}};

    private Solutions() {
    }

    /** The Chinese map's first level, or the first level of the first art group. */
    public static void solve(Device device) {
        // Seven is every piece of the solution.
        solve(device, 7);
    }

    /** Lays the given number of pieces of the solution. */
    public static void solve(Device device, int pieces) {
        final TangramGame game = device.getActivity().getState().getGame();
        final PuzzleLevel level = game.getPuzzle();
        // Only these two levels have a table; any other level throws below.
        final double[][] solution = level.type == PuzzleLevel.LevelType.CHINA && level.getIndex() == 0 ? CHINA_0
                : level.type == PuzzleLevel.LevelType.ART0 && level.getIndex() == 0 ? ART0_0 : null;
        if (solution == null) {
            throw new IllegalArgumentException("no known solution for " + level.levelId);
        }
        final Point center = level.shape.getLocation();
        // the shape's units are 800 to its area
        final double unit = Math.sqrt(level.shape.getArea() / 800);
        // The ring's radius, 52, is scaled by the screen's x scale.
        final float ring = 52 * TangramResources.getInstance().scaleX;
        for (int laid = 0; laid < pieces; laid++) {
            final double[] place = solution[laid];
            final int piece = (int) place[0];
            // y is subtracted because the table has y up and the screen has y down.
            final Point target = new Point(center.x + unit * place[1], center.y - unit * place[2]);
            moveTo(device, level.tiles[piece], target);
            final Polygon[] turns = level.tiles[piece].getRotations();
            final int[] angles = level.tiles[piece].getRotationAngles();
            // the turn that puts one of the piece's corners on the solution's corner
            final Point corner = new Point(center.x + unit * place[3], center.y - unit * place[4]);
            // Each turn is tried on a clone centred on the target, and the turn whose vertex lies
            // nearest the solution's corner is kept.
            int best = 0;
            double bestDistance = Double.MAX_VALUE;
            for (int i = 0; i < turns.length; i++) {
                for (Point vertex : turns[i].clone().setLocation(target.x, target.y, false).getVertices()) {
                    if (Point.distanceSquared(vertex, corner) < bestDistance) {
                        best = i;
                        bestDistance = Point.distanceSquared(vertex, corner);
                    }
                }
            }
            // Turn 0 needs no drag round the ring.
            if (angles[best] != 0) {
                // the ring: a finger put down beside the piece and moved round it by the turn
                final double start = Math.atan2(device.getActivity().getScreenBitmap().getWidth() / 2f - target.x,
                        device.getActivity().getScreenBitmap().getHeight() / 2f - target.y);
                // Each step of the angle table is pi/8; for example, 4 steps drag through a right
                // angle.
                final double end = start + angles[best] * Math.PI / 8;
                // The location is read again, since the drop may have moved the piece off the
                // exact target.
                final Point at = level.tiles[piece].getLocation();
                device.drag((float) (at.x + ring * Math.sin(start)), (float) (at.y + ring * Math.cos(start)),
                        (float) (at.x + ring * Math.sin(end)), (float) (at.y + ring * Math.cos(end)));
                // After turning, the piece is dropped on the target again so that it snaps.
                moveTo(device, level.tiles[piece], target);
            }
            // the snap places come from a background thread; on a slow machine the piece is
            // dropped again once they are there
            for (int tries = 0; tries < 5 && !level.isSnappedAt(piece); tries++) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                moveTo(device, level.tiles[piece], target);
            }
        }
    }

    private static void moveTo(Device device, Polygon tile, Point target) {
        final Point from = tile.getLocation();
        device.drag(from.x, from.y, target.x, target.y);
        // 200 ms of clock lets the drop's handling run.
        device.advance(200);
    }
}
