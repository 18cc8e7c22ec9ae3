/*
 * Models touch-pad points for two pad kinds: CV1, and G2 which shares its type code 0, rests at
 * 0,0, while CV2 rests at 128,128. Position derives its rest point from its type. SwipeDataHelper
 * builds every position through zero(), so each one starts at the rest point of the helper's
 * single type.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

public class Utils {

    public static class Position {
        public static final int CV1_TYPE = 0;
        public static final int CV2_TYPE = 1;
        /**
         * Same code as CV1_TYPE, so G2 positions rest, reset and subtract exactly as CV1 ones.
         */
        public static final int G2_TYPE = 0;
        public int x = 0;
        public int y = 0;
        /**
         * Any other code, such as this -1, is never at rest, and reset leaves its values
         * unchanged.
         */
        private int type = -1;

        public Position(int x, int y, int type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }

        /**
         * Ignores type; because it takes a Position, it overloads Object.equals rather than
         * overriding it.
         */
        public boolean equals(Position position) {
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
         * Mixed types give null; CV2 (140,120) minus CV2 (128,128) gives (12,-8), still typed CV2.
         */
        public Position sub(Position position) {
            if (type != position.type)
                return null;
            return new Position((this.x - position.x), (this.y - position.y), type);
        }

        public String toString() {
            return (" " + this.x + " " + this.y);
        }
    }

    /**
     * Touch-pad state of one swipe reader; its positions are of one Position type.
     */
    public static class SwipeDataHelper {
        private final int positionType;
        public Position touchPosition;
        public Position touchDownPosition;
        public Position touchUpPosition;
        public Position swipeData;
        public long startTime;
        public long endTime;
        public boolean touchClock;
        public boolean isVertical;
        public boolean isHorizontal;
        public boolean rockerState;
        public int swipeDirectionState;
        public float rtime;

        public SwipeDataHelper(int positionType) {
            this.positionType = positionType;
            reset();
        }

        // Back to no touch; the swipe orientation flags are kept
        public void reset() {
            touchPosition = zero();
            touchDownPosition = zero();
            touchUpPosition = zero();
            swipeData = zero();
            startTime = 0;
            endTime = 0;
            touchClock = false;
            rockerState = false;
            swipeDirectionState = 0;
            rtime = 0.5f;
        }

        /**
         * reset moves the new point from 0,0 to its type's rest point, for example to 128,128 for
         * CV2.
         */
        private Position zero() {
            Position position = new Position(0, 0, positionType);
            position.reset();
            return position;
        }
    }
}
