/*
 * An immutable (LBA, count) pair with value equality on both fields, so as a map key Block(100, 4)
 * matches only another Block(100, 4), never Block(100, 2).
 */
package Common;

/**
 * A run of LBCount sectors from LBA; it keys the read cache.
 */
public class Block {
    private final long __LBA;
    private final int __LBCount;

    public Block(long lba, int lbCount) {
        __LBA = lba;
        __LBCount = lbCount;
    }

    public long LBA() {
        return __LBA;
    }

    /**
     * The same count, widened to long.
     */
    public long LBCount() {
        return __LBCount;
    }

    public int LBCountAsInt() {
        return __LBCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Block)) {
            return false;
        }

        Block other = (Block) obj;
        return other.__LBA == __LBA && other.__LBCount == __LBCount;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(__LBA) * 31 + __LBCount;
    }
}
