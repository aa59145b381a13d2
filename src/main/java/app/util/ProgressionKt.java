/*
 * Finds the last value that an arithmetic progression from start toward end actually reaches with
 * the given step, using a modulo that never returns a negative value.
 */
package app.util;

public abstract class ProgressionKt {

    private static final int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    public static final int getProgressionLastElement(int start, int end, int step) {
        boolean stepPositive = true;
        if (step <= 0) {
            stepPositive = false;
        }
        if (stepPositive) {
            if (start < end) {
                // For start 0, end 10 and step 3, the difference modulo is mod(1 - 0, 3) = 1, so
                // the last element is 9.
                end -= differenceModulo(end, start, step);
            }
        } else if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        } else if (start > end) {
            // For start 10, end 0 and step -3, the difference modulo is 1, so end becomes 1,
            // matching 10, 7, 4, 1.
            end += differenceModulo(start, end, -step);
        }
        return end;
    }

    private static final int mod(int a, int b) {
        int mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }
}
