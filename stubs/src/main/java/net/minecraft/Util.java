// Stand-in for Minecraft's Util: monotonic millis, memoised functions and the background executor.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

public class Util {
    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Wraps f so each distinct argument is computed once and then answered from a cache. */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }

    public static ExecutorService m_183991_() {
        return ForkJoinPool.commonPool();
    }
}
