// Stand-in for the speech SDK's score scale; it records for real but does no real pronunciation scoring.
package com.lanvatia.cube.pattern;

public enum Rank {
    rank100(100);

    private final int max;

    Rank(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }
}
