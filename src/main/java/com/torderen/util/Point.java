package com.torderen.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable 2D point with float coordinates; static helpers use fixed tolerances (0.5 for
 * nearness, 0.001 for zero) tuned to pixel-scale values.
 */
public class Point {
	public final float x;
	public final float y;
	
	public Point(double x, double y) {
		this.x = (float) x;
		this.y = (float) y;
	}
	
	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public static Point add(Point p1, Point p2) {
		return new Point(p1.x + p2.x,
						 p1.y + p2.y);
	}
	
	// Si un point est à droite (result == 1) ou à gauche (result == -1), ou sur (result == 0) une droite.
	// Note: p2 et v3 ne jouent pas le même rôle, c'est l'ordre de parcours de p1, p2 et p3 qui divise en 2 le plan.
	// p1, p2 : les points définissant une droite
	// p3 : le point à tester
	public static int orientation(Point p1, Point p2, Point p3) {
		// Returns 1, -1 or 0 as computed by sideOfLine; swapping p1 and p2 flips the sign.
		return sideOfLine(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
	}

    /**
     * True when each segment's endpoints lie on opposite sides of, or on, the other's line;
     * touching endpoints and collinear overlaps count as intersecting, collinear segments apart
     * do not.
     */
    public static boolean segmentsIntersect(float s1p1x, float s1p1y, float s1p2x, float s1p2y, float s2p1x, float s2p1y, float s2p2x, float s2p2y) {
        final int side1 = sideOfLine(s1p1x, s1p1y, s1p2x, s1p2y, s2p1x, s2p1y);
        final int side2 = sideOfLine(s1p1x, s1p1y, s1p2x, s1p2y, s2p2x, s2p2y);
        return side1 * side2 <= 0
            && sideOfLine(s2p1x, s2p1y, s2p2x, s2p2y, s1p1x, s1p1y)
             * sideOfLine(s2p1x, s2p1y, s2p2x, s2p2y, s1p2x, s1p2y) <= 0
            && (side1 != 0 || side2 != 0
             || Math.max(s1p1x, s1p2x) >= Math.min(s2p1x, s2p2x) && Math.max(s2p1x, s2p2x) >= Math.min(s1p1x, s1p2x)
             && Math.max(s1p1y, s1p2y) >= Math.min(s2p1y, s2p2y) && Math.max(s2p1y, s2p2y) >= Math.min(s1p1y, s1p2y));
    }

	/**
	 * Missing "x" or "y" keys default to 0, so a malformed object yields a point at the origin
	 * rather than an error.
	 */
	public static Point fromJson(JSONObject jsonPoint) {
        // Beware : coordinates are stored as float (32 bits) but JSON values as double (64 bits).
        return new Point(jsonPoint.optDouble("x", 0), jsonPoint.optDouble("y", 0));
	}
	
	/**
	 * Squared distance avoids a square root; compare it against a squared threshold, e.g. (3,4)
	 * from origin gives 25.
	 */
	public static float distanceSquared(Point p1, Point p2) {
		float dx = p1.x - p2.x,
			  dy = p1.y - p2.y;
		return dx*dx + dy*dy;
	}

    public static float distanceSquaredXY(float p1x, float p1y, float p2x, float p2y) {
        float dx = p1x - p2x,
              dy = p1y - p2y;
        return dx*dx + dy*dy;
    }

	/**
	 * Intersection of the two infinite lines, not segments; shared endpoints within 0.5 are
	 * returned directly before any division.
	 */
	public static Point lineIntersection(Point li1p1, Point li1p2, Point li2p1, Point li2p2) {
		// Test pour voir si un des points est identique.
		if (nearlyEquals(li1p1, li2p1) || nearlyEquals(li1p2, li2p1)) return li2p1;
		if (nearlyEquals(li1p1, li2p2) || nearlyEquals(li1p2, li2p2)) return li2p2;

		final float li1p1x = li1p1.x,
				    li1p1y = li1p1.y,
				    li1p2x = li1p2.x,
				    li1p2y = li1p2.y,
				    li2p1x = li2p1.x,
				    li2p1y = li2p1.y,
				    li2p2x = li2p2.x,
				    li2p2y = li2p2.y;

		// Determinant of the two direction vectors; near zero means the lines are parallel or
		// coincident and the division below would blow up.
		final double DD = (li1p1x - li1p2x) * (li2p1y - li2p2y) - (li1p1y - li1p2y) * (li2p1x - li2p2x);

		// Parallel or coincident lines return li2p1 instead of a point, so callers cannot tell
		// this case from a real intersection at li2p1.
		if (DD > -0.05 && DD < 0.05) return li2p1; // The lines are parallel, equal or on one line.

		final double XY1 = li1p1x * li1p2y - li1p1y * li1p2x,
				     XY2 = li2p1x * li2p2y - li2p1y * li2p2x;

		return new Point(      (XY1 * (li2p1x - li2p2x) - XY2 * (li1p1x - li1p2x)) / DD,
						 	   (XY1 * (li2p1y - li2p2y) - XY2 * (li1p1y - li1p2y)) / DD);
	}
	
	public static Point midpoint(Point p1, Point p2) {
		return new Point((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f);
	}
	
	/**
	 * Box test, not a circle: each axis must differ by less than 0.5, so (0,0) and (0.4,0.4) are
	 * near while (0,0) and (0.5,0) are not.
	 */
	public static boolean nearlyEquals(Point p1, Point p2) {
		float dx = p1.x - p2.x,
			  dy = p1.y - p2.y;
		
		return dx > -0.5f && dx < 0.5f && dy > -0.5f && dy < 0.5f;
	}

    public static boolean nearlyEqualsXY(float p1x, float p1y, float p2x, float p2y) {
        float dx = p1x - p2x,
              dy = p1y - p2y;

        return dx > -0.5f && dx < 0.5f && dy > -0.5f && dy < 0.5f;
    }
	
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
        if (object == null || !(object instanceof Point)) return false;
        Point o = (Point) object;
        // Compares coordinates truncated to hundredths, so 1.234 and 1.239 are equal; truncation
        // toward zero makes -0.005 and 0.005 both 0.
        return (int) (x * 100) == (int) (o.x * 100)
            && (int) (y * 100) == (int) (o.y * 100);
	}
	
	@Override
	public int hashCode() {
		// Buckets by tenths, coarser than equals' hundredths, so points equal under equals always
		// share a hash.
		return (71*71)*(int)(x*10) + (int)(y*10);
	}
	
	public boolean isZero() {
		return x >= -0.001 && x <= 0.001 && y >= -0.001 && y <= 0.001;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("x", x);
		jsonObject.put("y", y);
		return jsonObject;
	}
	
	@Override
	public String toString() {
		// Prints one truncated decimal; a value between -1 and 0 gets its minus sign in front, as
		// its integer part is 0.
		return "(" + (x < 0 && x > -1 ? "-" : "") + (int) x + "." + (int) (Math.abs(x) * 10) % 10 + ", "
				   + (y < 0 && y > -1 ? "-" : "") + (int) y + "." + (int) (Math.abs(y) * 10) % 10 + ")";
	}
	
	/**
	 * Twice the signed area of the triangle v1,v2,v3; a float pass with a 0.5 dead zone decides
	 * clear cases, then a double pass with a 0.1 dead zone settles near-collinear ones.
	 */
	public static int sideOfLine(final float v1x, final float v1y,
							     final float v2x, final float v2y,
								 final float v3x, final float v3y) {
		final double result = v1x * v2y - v1y * v2x + v2x * v3y - v2y * v3x + v3x * v1y - v3y * v1x;
		if (result < -0.5) return -1;
		if (result >  0.5) return  1;
		
		// Ajout de l'utilisation des doubles pour avoir une meilleure précision car les coordonnées sont parfois très proches.
		final double preciseResult = v1x * (double) v2y - v1y * (double) v2x
							 + v2x * (double) v3y - v2y * (double) v3x
							 + v3x * (double) v1y - v3y * (double) v1x;
		if (preciseResult < -0.1) return -1;
		if (preciseResult >  0.1) return  1;
		
		return 0;
	}
}
