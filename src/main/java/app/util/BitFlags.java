/*
 * Keeps a set of int flags in one int: flags are OR-ed in, cleared through an inverted mask,
 * tested against any overlap and iterated one set bit at a time.
 */
package app.util;

import java.util.Iterator;

public class BitFlags implements Iterable<Integer> {
    private int bits;

    public BitFlags() {
        bits = 0;
    }

    public BitFlags(int bits) {
        this.bits = bits;
    }

    public BitFlags(int[] ints) {
        this.bits = 0;
        for (int i : ints) {
            this.add(i);
        }
    }

    public int getBits() {
        return bits;
    }

    public boolean intersects(BitFlags other) {
        return (other.bits & bits) != 0;
    }

    public boolean contains(int flag) {
        // True when any bit of flag is set, so a multi-bit mask such as 6 matches a set holding
        // only 2.
        return (flag & bits) != 0;
    }

    public void addAll(BitFlags other) {
        bits |= other.bits;
    }

    public void add(int flag) {
        bits |= flag;
    }

    public void set(int flag, boolean value) {
        if (value) {
            add(flag);
        } else {
            remove(flag);
        }
    }

    public void remove(int flag) {
        bits &= ~flag;
    }

    @Override
    public int hashCode() {
        return bits;
    }

    public boolean isEmpty() {
        return bits == 0;
    }

    @Override
    public Iterator<Integer> iterator() {
        // Iteration works on a snapshot in a one-element array, so changes made to this set
        // afterwards are not seen and the set is not consumed.
        final int[] bitsCopy = {bits};
        return new Iterator<Integer>() {
            @Override
            public boolean hasNext() {
                return bitsCopy[0] != 0;
            }

            @Override
            public Integer next() {
                // Yields each set bit's value, not its index, lowest first: bits 10 (binary 1010)
                // give 2, then 8.
                int bit = Integer.lowestOneBit(bitsCopy[0]);
                bitsCopy[0] &= ~bit;
                return bit;
            }
        };
    }

    @Override
    public String toString() {
        return String.valueOf(bits);
    }
}
