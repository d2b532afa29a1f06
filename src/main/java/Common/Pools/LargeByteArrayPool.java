/*
 * Keeps at most eight freed arrays on a stack; Free ignores null and any array that arrives once
 * eight are held.
 */
package Common.Pools;

import java.util.ArrayDeque;

/**
 * Keeps a few freed large arrays for reuse.
 */
public final class LargeByteArrayPool {
    private static final int MAX_FREE_ARRAYS = 8;
    private static final ArrayDeque<byte[]> __FreeArrays = new ArrayDeque<>();

    private LargeByteArrayPool() {
    }

    public static synchronized void Free(byte[] array) {
        if (array != null && __FreeArrays.size() < MAX_FREE_ARRAYS) {
            __FreeArrays.push(array);
        }
    }
}
