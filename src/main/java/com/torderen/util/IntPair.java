/*
 * Pair of nullable integers whose hash code treats a null side as zero.
 */
package com.torderen.util;

public class IntPair {
	
    public Integer first;
    public Integer second;

    public IntPair(Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Computes first*71*71 + second, so (2, 3) gives 2*5041 + 3 = 10085.
     */
    @Override
    public int hashCode() { int hashFirst = first != null ? first : 0; int hashSecond = second != null ? second : 0; return (hashFirst * 71) * 71 + hashSecond; }
    
    @Override
    public String toString() { return "PairInt(" + first + "," + second + ")"; }
}
