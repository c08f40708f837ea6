/*
 * Holds an immutable integer progression from first toward end by a non-zero step. The constructor
 * snaps end to the last value actually reached, so equals, hashCode and iteration all see
 * normalized bounds. Iteration hands the three fields to IntProgressionIterator.
 */
package unnamed;

import java.util.Iterator;

public final class IntProgression implements Iterable, Range {
    public final int first;
    public final int end;
    public final int step;

    static {
        new IntProgression(1, 0, 1);
    }

    public IntProgression(int start, int end, int step) {
        if(step == 0) {
            Preconditions.fail("Step must be non-zero.");
            throw null;
        }

        // Integer.MIN_VALUE is rejected because the descending branch negates the step, and
        // negating it overflows back to Integer.MIN_VALUE.
        if(step == Integer.MIN_VALUE) {
            Preconditions.fail("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        }

        this.first = start;
        // Move the end onto the last value reachable from the start with this step.
        if(step > 0) {
            if(start < end) {
                int endMod = end % step;
                // Java's % keeps the sign of the dividend, so a negative remainder is shifted by
                // step into 0..step-1.
                int endRem = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int diff = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
                // Example: start 0, end 10, step 3 gives endRem 1, startRem 0 and diff 1, so end
                // becomes 9, the last of 0,3,6,9. With start -5 and end 5, startRem is 1 and end
                // becomes 4.
                end -= diff < 0 ? diff + step : diff;
            }
        } else {
            if(step >= 0) {
                Preconditions.fail("Step is zero.");
                throw null;
            }
            if(start > end) {
                int negStep = -step;
                int startMod = start % negStep;
                int startRem = startMod < 0 ? startMod + negStep : startMod;
                int endMod = end % negStep;
                int diff = (startRem - (endMod < 0 ? endMod + negStep : endMod)) % negStep;
                // Example: start 10, end 0, step -3 gives negStep 3, startRem 1, endRem 0 and diff
                // 1, so end rises to 1, the last of 10,7,4,1.
                end += diff < 0 ? diff + negStep : diff;
            }
        }

        this.end = end;
        this.step = step;
    }

    @Override
    public final boolean equals(Object other) {
        if(!(other instanceof IntProgression)) {
            return false;
        } else {
            // Every empty progression equals every other, whatever its bounds or step.
            return this.isEmpty() && ((IntProgression)other).isEmpty() || this.first == ((IntProgression)other).first && this.end == ((IntProgression)other).end && this.step == ((IntProgression)other).step;
        }
    }

    @Override
    public final int hashCode() {
        // Returning -1 for every empty progression keeps hashCode consistent with equals.
        return this.isEmpty()?-1:(31 * (31 * this.first + this.end) + this.step);
    }

    public final boolean isEmpty() {
        // A descending progression is empty only when its start lies below its end.
        return this.step > 0 ? this.first > this.end : this.first < this.end;
    }

    @Override
    public final Iterator iterator() {
        return new IntProgressionIterator(this.first, this.end, this.step);
    }

    @Override
    public final String toString() {
        // The step is not printed, so 0..9 with step 3 and 0..9 with step 1 look the same.
        return this.first + ".." + this.end;
    }
}
