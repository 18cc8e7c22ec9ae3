package com.quasavex.picovrlib.cvcontrollerclient;

public class Utils$Position {
    public static final int CV1_TYPE = 0;
    public static final int CV2_TYPE = 1;
    /**
     * Same value as CV1_TYPE, so G2 positions use the CV1 rest point.
     */
    public static final int G2_TYPE = 0;
    public int x = 0;
    public int y = 0;
    private int type = -1;

    public Utils$Position(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    /**
     * Compares x and y only and ignores type. The parameter type makes this an overload of
     * Object.equals, not an override.
     */
    public boolean equals(Utils$Position position) {
        return ((position.x == this.x) && (position.y == this.y));
    }

    public boolean isZeroValue() {
        if (type == CV1_TYPE) {
            if (x == 0 && y == 0) {
                return true;
            }
        } else if (type == CV2_TYPE) {
            if (x == 128 && y == 128) {
                return true;
            }
        }
        return false;

    }

    public void reset() {
        if (type == CV1_TYPE) {
            x = 0;
            y = 0;
        } else if (type == CV2_TYPE) {
            x = 128;
            y = 128;
        }

    }

    /**
     * Returns null when types differ. For CV2 the difference of equal points is (0,0), which
     * isZeroValue does not treat as zero.
     */
    public Utils$Position sub(Utils$Position position) {
        if (type != position.type)
            return null;
        return new Utils$Position((this.x - position.x), (this.y - position.y), type);
    }

    public String toString() {
        return (" " + this.x + " " + this.y);
    }
}
