/*
 * Models a polygon whose vertices are kept in local coordinates, while a separate offset places
 * its centroid in the world: a world point is vertex minus centroid plus offset. The constructor
 * scales, optionally rounds and flips the input. recalculate then finds the centroid, fixes a
 * winding that turns positively around it, and clears the area, edge-angle, path and location
 * caches. rotate, mirror and scale all go through recalculate, so each resets the location to zero
 * and setLocation must follow. contains, intersect, coverage and findSnapPositions work in world
 * coordinates, and toJson/fromJson round-trip shape, rotation and location.
 */
package com.torderen.util;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Polygon {
    /**
     * Every polygon takes its screen scale and origin from this one fixed state, whatever else the
     * instance is given.
     */
    private static final UiUtils.AdState defaultAdState = UiUtils.AdState.ADS_SHOWN;

    /**
     * Consulted only when the constructor is asked to round. A vertex is replaced only if both its
     * x and its y are exact keys; otherwise it is left as it is.
     */
    private static HashMap<Double,Double>  roundingTable = new HashMap<>();
    static {
        // Map raw coordinate values to their rounded equivalents.
        double[] oldVals = new double[]{0, 19, 27, 38, 65, 92, 111, 119, 130, 157, 168, 184, 195, 203, 211, 222, 249, 260, 276, 287, 314, 341, 352, 379, 406, 444};
        double[] newVals = new double[]{0, 19.053823, 26.946176, 38.107647, 65.053823, 92.0, 111.053823, 118.946176, 130.107647, 157.053823, 168.215295, 184, 195.161471, 203.053823, 210.946176, 222.107647, 249.053823, 260.215295, 276, 287.161471, 314.107647, 341.053823, 352.215295, 379.161471, 406.107647, 444.215295};
        for (int i = 0; i < oldVals.length; i++) {
            roundingTable.put(oldVals[i], newVals[i]);
        }
    }

    /**
     * Local coordinates, wound positively around the centroid once recalculate has run; rotate,
     * mirror and scale replace them point by point.
     */
    private Point[] vertices;
    // Rotation angles for this polygon object only. Should be sorted in increasing order and must include '0'.
    private final int[] rotationAngles;
    /**
     * Running sum of every rotate argument. The vertices already carry the rotation, so this value
     * only reports it and is saved by toJson.
     */
    private double rotation; // measured in PI/8 radians

    /**
     * A period of 16 steps of PI/8 makes a full turn, 8 a half turn and 4 a quarter turn.
     */
    public enum Symmetry {
        // Each enum member holds the 'period' of the polygon's symmetry, in PI/8 steps.
        ONE(16), TWO(8), FOUR(4) ;
        private int period;
        Symmetry(int period) {
            this.period = period;
        }
        public int getPeriod() { return period; }
    }

    public final Symmetry symmetry;

    /**
     * Position of the centroid in world coordinates; recalculate sets it back to zero.
     */
    private double offsetX;
    private double offsetY;
    /**
     * Tells getPath whether a location has been set since the last recalculate, so that a freshly
     * built path is moved there.
     */
    private boolean offsetSet = false;
    /**
     * Offset that the cached path currently reflects; setLocation moves the path by the difference
     * from these values.
     */
    private double lastOffsetX;
    private double lastOffsetY;
    /**
     * Centroid of the local vertices, held at float precision even though the fields are double.
     */
    private double centroidX;
    private double centroidY;

    private Point locationCache; // used as cache so that getLocation() doesn't return a new Point instance each time
    /**
     * Null until getArea runs, and nulled again by recalculate.
     */
    private Double areaCache = null;

    // Angles that each edge makes with a horizontal line.
    private float[] angles = null;
    /**
     * Fixed at construction; rotate, mirror and scale do not recompute it.
     */
    private final boolean convex;

    private final float screenScale;
    private final Point screenOrigin;
    /**
     * End point of the ray used for crossing counts in contains, taken in local coordinates.
     */
    private Point farPoint = new Point(10000, 8765); // used for inefficient method of checking point containment

    private Path path;

    final private int vertexCount;

    /**
     * Rebuilds a polygon from toJson output. Vertices are taken as stored, with no screen scaling,
     * rounding or flip, and the location is applied without screen mapping. The saved rotation is
     * restored only for shapes with more than four vertices; in either case the vertices already
     * carry it.
     */
    public static Polygon fromJson(JSONObject json) throws JSONException {
        // Symmetry.valueOf throws IllegalArgumentException for any name other than ONE, TWO or
        // FOUR.
        Symmetry symmetry = Symmetry.valueOf(json.getString("symmetry"));

        JSONArray angles = json.getJSONArray("arrayRotationAngles");
        int[] angleList = new int[angles.length()];
        for (int i = 0; i < angles.length(); i++) {
            angleList[i] = angles.getInt(i);
        }

        final JSONArray jsonPoints = json.getJSONArray("arrayPoints");
        Point[] points = new Point[jsonPoints.length()];
        for (int i = 0; i < jsonPoints.length(); i++) {
            points[i] = Point.fromJson(jsonPoints.getJSONObject(i));
        }

        Point location = Point.fromJson(json.getJSONObject("location"));

        // The constructor throws if the stored angles are unsorted or lack 0.
        Polygon p = new Polygon(null, false, false, angleList, symmetry, points);
        p.setLocation(location.x, location.y, false);

        if (p.vertexCount > 4) {
            p.rotation = json.optDouble("rotationPiEights", 0);
        }

        return p;
    }

    /**
     * Convenience form with only the zero rotation angle and Symmetry.ONE.
     */
    public Polygon(Float scale, Point[] vertices) {
        this(scale, false, false, new int[]{0}, Symmetry.ONE, vertices);
    }

    public Polygon(Float scale, boolean round, boolean flipY, Point[] vertices) {
        this(scale, round, flipY, new int[]{0}, Symmetry.ONE, vertices);
    }

    public Polygon(Float scale, boolean round, boolean flipY, int[] rotationAngles, Symmetry symmetry, Point[] vertices) {

        // The rounded points are written back into the caller's array as well as being used below.
        if (round) {
            for (int i = 0; i < vertices.length; i++) {
                if (roundingTable.containsKey((double) vertices[i].x) && roundingTable.containsKey((double) vertices[i].y)) {
                    vertices[i] = new Point(roundingTable.get((double) vertices[i].x), roundingTable.get((double) vertices[i].y));
                }

            }
        }

        this.screenOrigin = UiUtils.getOffset(defaultAdState);
        this.screenScale = UiUtils.getScale(defaultAdState);

        vertexCount = vertices.length;

        this.rotation = 0;

        this.symmetry = (symmetry == null) ? Symmetry.ONE : symmetry;

        // The array is stored as given, not copied, so clones and the results of getRotations
        // share it.
        this.rotationAngles = (rotationAngles == null) ? new int[] {0} : rotationAngles;

        // Example: {0, 4, 8} passes. {4, 0} fails the order check, and {2, 4} fails the zero
        // check. Equal neighbours also fail, because the order must be strictly increasing.
        boolean sawZeroRotate = false;
        for (int i = 0; i < this.rotationAngles.length; i++) {
            if (this.rotationAngles[i] == 0) {
                sawZeroRotate = true;
            }

            if (i > 0) {
                if (this.rotationAngles[i - 1] >= this.rotationAngles[i]) {
                    throw new IllegalStateException("Rotation angles should be sorted in increasing order.");
                }
            }
        }

        if (!sawZeroRotate) {
            throw new IllegalStateException("TPolygon has to have '0' rotation");
        }

        this.vertices = new Point[vertexCount];

        // Example: scale 2 with a screen scale of 1.5 gives factor 3, so with flipY the input (1,
        // 2) becomes (3, -6). A null scale keeps the coordinates and applies only the flip.
        int mult = flipY ? -1 : 1;
        if (scale != null) {
            double factor = scale * this.screenScale;
            for (int i = 0; i < vertexCount; i++) {
                this.vertices[i] = new Point(vertices[i].x * factor, mult * vertices[i].y * factor);
            }
        } else {
            for (int i = 0; i < vertexCount; i++) {
                this.vertices[i] = new Point(vertices[i].x, mult * vertices[i].y);
            }
        }

        // Compute the centroid and make sure the points are ordered counter-clockwise.
        recalculate();

        // Runs after recalculate, so the vertex order is already final. The shape counts as convex
        // only when every consecutive triple turns the same way as the first. A collinear triple,
        // with orientation 0, therefore marks it non-convex.
        int orientation = Point.orientation(this.vertices[0], this.vertices[1], this.vertices[2]);
        int i;
        for (i = 1; i < vertexCount; i++) {
            if (orientation != Point.orientation(this.vertices[i], this.vertices[(i + 1)%vertexCount], this.vertices[(i + 2)%vertexCount])) {
                break;
            }
        }

        if (i != vertexCount) {
            this.convex = false;
        } else {
            this.convex = true;
        }
    }

    // Recompute the centroid, fix the vertex order and reset cached values.
    private synchronized void recalculate() {

        // The centroid and winding steps below need at least three vertices.
        if (vertexCount < 3) {
            throw new IllegalStateException("TPolygon must have at least 3 points!");
        }

        // Polygon centroid formula: the sum of cross terms times 3 equals six times the signed
        // area. Example: (0,0), (1,0), (0,1) give cross terms 0, 1 and 0, so the denominator is 3.
        // Both numerators are 1, which puts the centroid at (1/3, 1/3).
        double centroidNumX = 0;
        double centroidNumY = 0;
        double centroidDenom = 0;

        for (int i = 0; i < vertexCount; i++) {
            int lookAheadIndex = (i + 1) % vertexCount;
            centroidNumX += ((vertices[i].x + vertices[lookAheadIndex].x) * (vertices[i].x * vertices[lookAheadIndex].y - vertices[lookAheadIndex].x * vertices[i].y));
            centroidNumY += ((vertices[i].y + vertices[lookAheadIndex].y) * (vertices[i].x * vertices[lookAheadIndex].y - vertices[lookAheadIndex].x * vertices[i].y));
            centroidDenom += (vertices[i].x * vertices[lookAheadIndex].y - vertices[lookAheadIndex].x * vertices[i].y);
        }
        centroidX = (float) (centroidNumX / (3f * centroidDenom));
        centroidY = (float) (centroidNumY / (3f * centroidDenom));

        // Iterate through each point and if the whole thing gets turned left,
        // we know the points are going counter-clockwise.
        int turnSum = 0;
        // Each edge's turn is measured as seen from the centroid. A zero or negative total means
        // the other winding.
        for (int i = 0; i < vertexCount; i++) {
            Point centroid = new Point(centroidX, centroidY);
            Point startPoint = vertices[i];
            Point endPoint = vertices[(i + 1) % vertexCount];
            turnSum += Point.orientation(centroid, startPoint, endPoint);
        }

        // Going clockwise, so flip the other-way.
        if (turnSum <= 0) {
            // Reversing the whole array flips the winding but keeps every edge.
            for (int i = 0, j = vertexCount - 1; i < j; i++, j--) {
                Point swap = vertices[i];
                vertices[i] = vertices[j];
                vertices[j] = swap;
            }
        }

        // Every reshaping call ends here, so the location goes back to the origin and callers must
        // call setLocation again. The cached path, area and edge angles no longer match the
        // vertices, so all are dropped.
        offsetSet = false;
        offsetX = 0;
        offsetY = 0;
        locationCache = null;

        path = null;
        lastOffsetX = lastOffsetY = 0;

        areaCache = null;
        angles = null;
    }

    // Convert a polygon point to one in world coordinates.
    private Point toWorld(Point p) {
        // Example: a centroid of (5, 5) and an offset of (100, 50) map the local point (7, 5) to
        // (102, 50).
        return new Point(p.x - centroidX + offsetX, p.y - centroidY + offsetY);
    }

    @Override
    public Polygon clone() {
        // Copies the current local vertices into new Points. The clone starts at location zero
        // with rotation 0, and it shares the rotationAngles array.
        return new Polygon(null, false, false, rotationAngles, symmetry, vertices);
    }

    /**
     * Mirrors in place about the local origin: true negates x and false negates y. Mirroring
     * reverses the winding, which recalculate restores by reversing the vertex order; it also
     * resets the location.
     */
    public Polygon mirror(boolean vertically) {
        for (int i = 0; i < vertexCount; i++) {
            double x = vertices[i].x;
            double y = vertices[i].y;
            if (vertically) {
                x = -x;
            } else {
                y = -y;
            }

            vertices[i] = new Point(x, y);
        }
        this.recalculate();
        return this;
    }


    /**
     * Entries follow the order of rotationAngles. The zero-angle entry is this object itself, so
     * changing it changes this polygon. The others are rotated clones at location zero, each with
     * a rotation equal to its angle.
     */
    public Polygon[] getRotations() {
        Polygon[] results = new Polygon[rotationAngles.length];
        for (int i = 0; i < results.length; i++) {
            if (rotationAngles[i] == 0) {
                results[i] = this;
            } else {
                results[i] = this.clone();
                results[i].rotate(rotationAngles[i]);
            }
        }
        return results;
    }

    // Area via the shoelace formula, cached until the shape changes.
    public double getArea() {
        if (areaCache != null) {
            return areaCache;
        }

        // Example: (0,0), (1,0), (0,1) give 0 + 1 + 0, so the area is 0.5. The absolute value
        // makes the winding irrelevant.
        double val = 0;
        for (int i = 0; i < vertexCount - 1; i++) {
            val += (vertices[i].x * vertices[i + 1].y - vertices[i + 1].x * vertices[i].y);
        }
        val += (vertices[vertexCount - 1].x * vertices[0].y - vertices[0].x * vertices[vertexCount - 1].y);
        val = Math.abs(val) / 2f;
        areaCache = val;

        return val;
    }

    /**
     * Shared area divided by the smaller of the two areas, so about 1.0 when the smaller polygon
     * lies wholly inside the other, and 0 when they do not overlap. intersect throws unless other
     * is convex.
     */
    public double coverage(Polygon other) {
        Polygon intersection = intersect(other);
        if (intersection == null) {
            return 0.0;
        }

        return (intersection.getArea() / Math.min(this.getArea(), other.getArea()));
    }

    /**
     * Built lazily in local coordinates, then moved by offset minus centroid once a location is
     * set. Example: a centroid of (5, 5) and an offset of (100, 50) shift the path by (95, 45).
     * lastOffset starts at the centroid so that setLocation's difference gives exactly that shift.
     */
    public Path getPath() {
        if (this.path == null) {
            this.path = new Path();
            this.path.moveTo(vertices[0].x, vertices[0].y);
            for (int i = 0; i < vertexCount; i++) {
                this.path.lineTo(vertices[i].x, vertices[i].y);
            }
            this.path.close();
            lastOffsetX = this.centroidX;
            lastOffsetY = this.centroidY;
            if (offsetSet) {
                setLocation(this.offsetX, this.offsetY, false);
            }
        }
        return this.path;
    }

    public Point getLocation() {
        if (locationCache == null) {
            // One cached Point is returned until setLocation or recalculate clears it, so callers
            // share that instance.
            locationCache = new Point(offsetX, offsetY);
        }
        return locationCache;
    }

    // Return the total length from the furthest point
    // to the centroid.
    public double getRadius() {
        // Compares squared distances and takes a single square root at the end.
        double max = 0;
        for (int i = 0; i < vertexCount; i++) {
            double distSquared = Point.distanceSquaredXY((float) centroidX, (float) centroidY, vertices[i].x, vertices[i].y);
            if (distSquared > max) {
                max = distSquared;
            }
        }
        return Math.sqrt(max);
    }


    // In units of PI/8 rad.
    public double getRotation() {
        return rotation;
    }

    public int[] getRotationAngles() {
        return rotationAngles;
    }

    // Convert the points to world coordinates and return the result.
    public Point[] getVertices() {
        // Builds fresh world-coordinate Points on each call, so editing them does not change the
        // polygon.
        Point[] vertices = new Point[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            vertices[i] = toWorld(this.vertices[i]);
        }
        return vertices;
    }

    /**
     * Cached until recalculate. atan folds direction into (-PI/2, PI/2), so an edge and its
     * reverse get the same angle. A vertical edge divides by a zero float width, giving infinity
     * and so plus or minus PI/2.
     */
    private synchronized float[] getAngles() {
        if (angles != null) {
            return angles;
        }

        angles = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            float edgeLength = (vertices[(i + 1) % vertexCount].x - vertices[i].x);
            float edgeHeight = (vertices[(i + 1) % vertexCount].y - vertices[i].y);
            angles[i] = (float) Math.atan(edgeHeight / edgeLength);
        }
        return angles;
    }

    // True when the two angles are parallel within a small tolerance.
    private static boolean isAlignedAngle(float a, float b) {
        // Adds 2PI plus half the tolerance so the remainder stays positive, then accepts a window
        // 0.0628 wide centred on multiples of PI. Example: a = 0.01 and b = 0 leave 0.0414, which
        // is inside; a = b + 0.04 leaves 0.0714, which is outside.
        return (a - b + 2 * Math.PI + 0.0314) % Math.PI < 0.0628;
    }

    // Takes two polygons and returns a map of offsets to apply to 'other' to align it
    // with the current object, each with its score.
    // "Align" in the sense that there is a point resting along the other's edge.
    public HashMap<Point, IntPair> findSnapPositions(Polygon other, int threshold, Boolean insideFilter, boolean plusMidpoints, Integer tag) {
        // Build temporary data structures, appending the edge midpoints if requested.
        Point[] tvertices = this.vertices;
        // Local vertex arrays of both shapes. With plusMidpoints they are replaced below by copies
        // whose second half holds each edge's midpoint, and the edge-angle scoring is skipped.
        Point[] overtices = other.vertices;
        float[] tangles = null;
        float[] oangles = null;

        if (!plusMidpoints) {
            // Calculate the angles for edges on each polygon.
            tangles = this.getAngles();
            oangles = other.getAngles();
        }

        if (plusMidpoints) {
            tvertices = new Point[this.vertices.length * 2];
            for (int i = 0; i < this.vertices.length; i++) {
                tvertices[i] = this.vertices[i];
                tvertices[this.vertices.length + i] = Point.midpoint(this.vertices[i], this.vertices[(i + 1) % this.vertices.length]);
            }

            overtices = new Point[other.vertices.length * 2];
            for (int i = 0; i < other.vertices.length; i++) {
                overtices[i] = other.vertices[i];
                overtices[other.vertices.length + i] = Point.midpoint(other.vertices[i], other.vertices[(i + 1) % other.vertices.length]);
            }
        }

        final int tvertexCount = tvertices.length;
        final int overtexCount = overtices.length;

        // Keys are candidate locations for other's centroid, in the form setLocation takes. Values
        // pair a score with the caller's tag.
        HashMap<Point, IntPair> resultMap = new HashMap<>();

        float centroidOtherX = (float) other.centroidX;
        float centroidOtherY = (float) other.centroidY;

        for (int thisIndex = 0; thisIndex < tvertexCount; thisIndex++) {
            // World position of the current vertex (or midpoint) of this polygon.
            float offsetThisX = (float) (tvertices[thisIndex].x - this.centroidX + this.offsetX);
            float offsetThisY = (float) (tvertices[thisIndex].y - this.centroidY + this.offsetY);
            // Each pairing yields the location that puts other's vertex on this vertex. Example:
            // this vertex at world (100, 100) with other's vertex at (10, 0) and other's centroid
            // at (5, 0) gives (95, 100); placed there, that vertex lands at 95 + 10 - 5 = 100.
            for (int otherIndex = 0; otherIndex < overtexCount; otherIndex++) {
                // Apply the offset, which aligns this vertex with the other polygon's vertex.
                Point otherLocation = new Point(offsetThisX - (overtices[otherIndex].x - centroidOtherX), offsetThisY - (overtices[otherIndex].y - centroidOtherY));

                // I've already checked this edge. Skip it.
                if (resultMap.containsKey(otherLocation)) {
                    continue;
                }

                // Effectively, the above map only contains unique points, but let's do
                // a sanity check here to be sure.
                boolean found = false;
                // Also skips candidates that are nearly but not exactly equal to an earlier key,
                // so float noise cannot yield near-duplicate locations. This scan grows linearly
                // with the map.
                for (Point p : resultMap.keySet()) {
                    if (Point.nearlyEqualsXY(p.x, p.y, otherLocation.x, otherLocation.y)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }

                // Ok, the point this.vertices[i] rests on the other.vertices[i], but is it valid, given the inside filter?
                float trueOffsetX = (float) (otherLocation.x - other.offsetX);
                // Shift from other's current location to the candidate, applied to other's edges
                // in the scoring below.
                float trueOffsetY = (float) (otherLocation.y - other.offsetY);

                // Tests whether the candidate centroid location lies inside this polygon; a null
                // filter keeps every candidate.
                if (insideFilter != null) {

                    // If insideFilter, then keep the point only if it's inside; otherwise only if it's outside.
                    if (insideFilter) {
                        if (!this.contains(otherLocation.x, otherLocation.y)) {
                            continue;
                        }
                    } else {
                        if (this.contains(otherLocation.x, otherLocation.y)) {
                            continue;
                        }
                    }
                }

                // Base score. With plusMidpoints it stays 100, and the candidate is kept whatever
                // the threshold.
                int score = 100;
                if (!plusMidpoints) {
                    // Find all overlaps for this offset.
                    float thisPointA, thisPointB, otherPointA, otherPointB;

                    // Compares every edge of this polygon with every edge of the shifted other,
                    // carrying each edge's end point over as the next edge's start.
                    thisPointA = (float) (tvertices[0].x - centroidX + this.offsetX);
                    thisPointB = (float) (tvertices[0].y - this.centroidY + this.offsetY);

                    for (int i = 0; i < tvertexCount; i++) {
                        int nextThisIndex = (i + 1) % tvertexCount;

                        float nextThisPointA = (float) (tvertices[nextThisIndex].x - centroidX + this.offsetX);
                        float nextThisPointB = (float) (tvertices[nextThisIndex].y - this.centroidY + this.offsetY);

                        otherPointA = (float) (overtices[0].x - other.centroidX + other.offsetX + trueOffsetX);
                        otherPointB = (float) (overtices[0].y - other.centroidY + other.offsetY + trueOffsetY);

                        for (int j = 0; j < overtexCount; j++) {
                            int nextOtherIndex = (j + 1) % overtexCount;
                            float nextOtherPointA = (float) (overtices[nextOtherIndex].x - other.centroidX + other.offsetX + trueOffsetX);
                            float nextOtherPointB = (float) (overtices[nextOtherIndex].y - other.centroidY + other.offsetY + trueOffsetY);

                            // Only edges with matching directions can lie along one another.
                            if (isAlignedAngle(tangles[i], oangles[j])) {

                                float interAngle;
                                // Uses whichever end of other's edge is farther from this edge's
                                // start, so the direction is taken over the longer span. If that
                                // direction also matches, the two edges lie on one line.
                                if (Point.distanceSquaredXY(thisPointA, thisPointB, otherPointA, otherPointB) > Point.distanceSquaredXY(thisPointA, thisPointB, nextOtherPointA, nextOtherPointB)) {
                                    interAngle = (float) Math.atan((thisPointB - otherPointB) / (thisPointA - otherPointA));
                                } else {
                                    interAngle = (float) Math.atan((thisPointB - nextOtherPointB) / (thisPointA - nextOtherPointA));
                                }

                                if (isAlignedAngle(oangles[j], interAngle)) {

                                    // Both edges are projected on the axis along which this edge
                                    // spans more; being parallel, they share that axis. The
                                    // overlap, as a fraction of other's projected length, is
                                    // scaled to 1000 and divided by other's vertex count. Example:
                                    // with four vertices a full overlap adds 250, half adds 125,
                                    // and disjoint edges add 0 through the max.
                                    float topThisPoint, bottomThisPoint;
                                    float topOtherPoint, bottomOtherPoint;

                                    if (Math.abs(nextThisPointA - thisPointA) > Math.abs(nextThisPointB - thisPointB)) {
                                        if (thisPointA < nextThisPointA) {
                                            topThisPoint = nextThisPointA;
                                            bottomThisPoint = thisPointA;
                                        } else {
                                            topThisPoint = thisPointA;
                                            bottomThisPoint = nextThisPointA;
                                        }
                                        if (otherPointA < nextOtherPointA) {
                                            topOtherPoint = nextOtherPointA;
                                            bottomOtherPoint = otherPointA;
                                        } else {
                                            topOtherPoint = otherPointA;
                                            bottomOtherPoint = nextOtherPointA;
                                        }
                                    } else {
                                        if (thisPointB < nextThisPointB) {
                                            topThisPoint = nextThisPointB;
                                            bottomThisPoint = thisPointB;
                                        } else {
                                            topThisPoint = thisPointB;
                                            bottomThisPoint = nextThisPointB;
                                        }
                                        if (otherPointB < nextOtherPointB) {
                                            topOtherPoint = nextOtherPointB;
                                            bottomOtherPoint = otherPointB;
                                        } else {
                                            topOtherPoint = otherPointB;
                                            bottomOtherPoint = nextOtherPointB;
                                        }
                                    }

                                    // Add the overlap of the aligned edges, relative to the other edge's length.
                                    score += (Math.max(0, Math.min(topThisPoint, topOtherPoint) - Math.max(bottomThisPoint, bottomOtherPoint)) / (topOtherPoint - bottomOtherPoint) * 1000 / overtexCount);
                                }
                            }

                            otherPointA = nextOtherPointA;
                            otherPointB = nextOtherPointB;
                        }

                        thisPointA = nextThisPointA;
                        thisPointB = nextThisPointB;
                    }
                }

                // Only keep the offset if it's sufficiently strong.
                if (plusMidpoints || score > threshold) {
                    // Accumulate the score for an existing offset, otherwise add it.
                    if (resultMap.containsKey(otherLocation)) {
                        IntPair pair = resultMap.get(otherLocation);
                        pair.first += score;
                    } else {
                        // New entries carry the caller's tag unchanged.
                        resultMap.put(otherLocation, new IntPair(score, tag));
                    }
                }
            }
        }

        return resultMap;
    }


    /**
     * Clips this polygon against each edge of the convex other in world coordinates. Returns the
     * overlap as a new polygon, or null when fewer than three points remain.
     */
    public Polygon intersect(Polygon other) {
        // Only allow 'other' to be convex.
        if (!other.convex) {
            throw new IllegalStateException("TPolygon used to intersect isn't convex!");
        }

        // Two lists swap roles as input and output for each clipping edge, so no list is allocated
        // per edge.
        ArrayList<Point> spareList = new ArrayList<Point>();

        // Sutherland-Hodgman style clipping against each edge of 'other'.
        // Convert to world coordinates, seeing as 'this' object is the host of this method.
        ArrayList<Point> outputList = new ArrayList<Point>();
        for (Point p : vertices) {
            outputList.add(this.toWorld(p));
        }

        // Walks other's edges in its stored winding. After recalculate, the interior of a convex
        // shape lies on the non-negative orientation side of each edge, and that is the side kept
        // below.
        Point ep1 = other.toWorld(other.vertices[0]);
        for (int i = 0; i < other.vertexCount; i++) {
            // With fewer than three points no area can remain, so clipping stops early.
            if (outputList.size() < 3) {
                break;
            }

            Point ep0 = ep1;
            ep1 = other.toWorld(other.vertices[(i + 1) % other.vertexCount]);

            ArrayList<Point> inputList = outputList;
            outputList = spareList;
            spareList = inputList;
            outputList.clear();

            // s starts at the last point so that the closing edge back to the first point is
            // clipped too.
            Point s = inputList.get(inputList.size() - 1);
            // Only the most recently added point is compared, so a point nearly equal to its
            // predecessor is dropped but repeats further apart are kept.
            Point duplicateCheck = null;
            for (int j = 0; j < inputList.size(); j++) {
                Point e = inputList.get(j);
                // An edge entering the kept side adds the crossing and then its end point; one
                // staying inside adds only the end point. One leaving adds only the crossing, and
                // one staying outside adds nothing.
                if (Point.orientation(ep0, ep1, e) >= 0) {
                    if (Point.orientation(ep0, ep1, s) == -1) {
                        Point lineIntersection = Point.lineIntersection(ep0, ep1, s, e);
                        if (duplicateCheck == null || !Point.nearlyEquals(duplicateCheck, lineIntersection)) {
                            outputList.add(lineIntersection);
                            duplicateCheck = lineIntersection;
                        }
                    }
                    if (duplicateCheck == null || !Point.nearlyEquals(duplicateCheck, e)) {
                        outputList.add(e);
                        duplicateCheck = e;
                    }
                } else if (Point.orientation(ep0, ep1, s) >= 0) {
                    Point lineIntersection = Point.lineIntersection(ep0, ep1, s, e);
                    if (duplicateCheck == null || !Point.nearlyEquals(duplicateCheck, lineIntersection)) {
                        outputList.add(lineIntersection);
                        duplicateCheck = lineIntersection;
                    }
                }
                s = e;
            }
        }

        if (outputList.size() >= 3) {
            // The result takes the world coordinates as its local vertices and sits at location
            // zero. coverage uses only its area, which does not depend on position.
            return new Polygon(null, false, false, outputList.toArray(new Point[0]));
        }
        return null;
    }


    public boolean contains(float x, float y) {
        // Undoes the offset to bring the query into local coordinates, so the vertices need no
        // conversion.
        x += centroidX - offsetX;
        y += centroidY - offsetY;
        // For convex shapes, the point is outside as soon as it lies on the side of any edge
        // opposite to the first turn. Points lying on an edge count as inside.
        if (convex) {
            // Algorithm modified for convex polygons.

            int turn = Point.orientation(vertices[0], vertices[1], vertices[2]);
            if (turn == 0) {
                // Three collinear points not allowed on a polygon.
                throw new IllegalStateException("TPolygon has coolinear edges!");
            }

            for (int i = 0; i < vertexCount - 1; i++) {
                if (Point.sideOfLine(vertices[i].x, vertices[i].y,
                        vertices[i + 1].x, vertices[i + 1].y, x, y)
                        == -turn) {
                    return false;
                }
            }
            return Point.sideOfLine(vertices[vertexCount - 1].x, vertices[vertexCount - 1].y,
                    vertices[0].x, vertices[0].y, x, y)
                    != -turn;
        } else {
            // Take the inefficient approach required for any polygon by counting line segment crossings.
            int crossings = 0;
            for (int i = 0; i < vertexCount - 1; i++) {
                if (Point.segmentsIntersect(vertices[i].x, vertices[i].y,
                        vertices[i + 1].x, vertices[i + 1].y, x, y,
                        farPoint.x, farPoint.y)) {
                    crossings += 1;
                }
            }
            if (Point.segmentsIntersect(vertices[vertexCount - 1].x, vertices[vertexCount - 1].y,
                    vertices[0].x, vertices[0].y, x, y,
                    farPoint.x, farPoint.y)) {
                crossings += 1;
            }
            // An odd number of edge crossings on the way to farPoint means the point is inside.
            return crossings % 2 == 1;
        }
    }

    public boolean fitsWithin(int width, int height) {
        // Checks each vertex in world coordinates against 0..width and 0..height, bounds included;
        // a single vertex outside fails the whole shape.
        for (int i = 0; i < vertexCount; i++) {
            double x = vertices[i].x - centroidX + offsetX;
            if (x < 0 || x > width) {
                return false;
            }

            double y = vertices[i].y - centroidY + offsetY;
            if (y < 0 || y > height) {
                return false;
            }
        }
        return true;
    }

    // Set location of centroid and return this object.
    public Polygon setLocation(double xOffset, double yOffset, boolean toScreen) {

        // Marks the location as set so that a later getPath moves a freshly built path here.
        this.offsetSet = true;
        // When requested, map the given coordinates through the screen scale and origin.
        if (toScreen) {
            // Example: a screen scale of 2 and an origin of (10, 20) map (5, 5) to (20, 30).
            xOffset = (xOffset * screenScale + screenOrigin.x);
            yOffset = (yOffset * screenScale + screenOrigin.y);
        }

        this.offsetX = xOffset;
        this.offsetY = yOffset;
        locationCache = null;
        if (path != null) {
            // Moves an existing path only when either axis changed by a rounded unit or more.
            // Smaller steps are deferred, because lastOffset keeps its old value. Example: from
            // 100 to 100.4 rounds to 0 and is skipped; a later move to 100.6 shifts the path by
            // 0.6.
            if (Math.round(this.lastOffsetX - offsetX) != 0 ||
                    Math.round(this.lastOffsetY - offsetY) != 0) {
                path.offset((float) (offsetX - lastOffsetX),
                        (float) (offsetY - lastOffsetY));
                lastOffsetX = offsetX;
                lastOffsetY = offsetY;
            }
        }

        // Return 'this' to allow for command chaining.
        return this;
    }

    // Just print out the array of points
    @Override
    public String toString() {
        // Prints the vertices relative to the centroid and leaves out the location.
        StringBuilder sb = new StringBuilder("TPolygon[");
        for (Point p : vertices) {
            sb.append(new Point(p.x - centroidX, p.y - centroidY) + ",");
        }
        sb.append("]");
        return sb.toString();
    }

    public Polygon rotate(double rotationUnit) {
        this.rotation += rotationUnit;

        // Rotates in place about the local origin by a negated angle of rotationUnit × PI/8.
        // Example: 4 units give -PI/2, turning (1, 0) into (0, -1). recalculate then resets the
        // location.
        double rads = -1 * (rotationUnit / 8f) * Math.PI;
        for (int i = 0; i < vertexCount; i++) {
            double x = vertices[i].x;
            double y = vertices[i].y;
            vertices[i] = new Point(x * Math.cos(rads) - y * Math.sin(rads),
                    x * Math.sin(rads) + y * Math.cos(rads));
        }
        this.recalculate();
        return this;
    }

    public Polygon scale(double scaleRatio) {
        // Scales in place about the local origin rather than the centroid; recalculate then
        // recentres the shape and resets the location.
        for (int i = 0; i < vertexCount; i++) {
            vertices[i] = new Point(vertices[i].x * scaleRatio, vertices[i].y * scaleRatio);
        }
        this.recalculate();
        return this;
    }


    public JSONObject toJson() throws JSONException {
        // Writes the local vertices rather than world ones, together with the current location, so
        // fromJson can rebuild the same shape and place it with setLocation.
        final JSONObject o = new JSONObject();
        o.put("symmetry", symmetry.name());

        final JSONArray angles = new JSONArray();
        for (int i = 0; i < rotationAngles.length; i++) {
            angles.put(rotationAngles[i]);
        }
        o.put("arrayRotationAngles", angles);

        final JSONArray jsonVertices = new JSONArray();
        for (int i = 0; i < this.vertices.length; i++) {
            jsonVertices.put(this.vertices[i].toJson());
        }
        o.put("arrayPoints", jsonVertices);
        o.put("rotationPiEights", this.rotation);

        o.put("location", this.getLocation().toJson());

        return o;
    }

}
