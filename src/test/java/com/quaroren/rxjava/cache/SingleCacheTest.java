/*
 * Tests SingleCache, whose data cache holds the one value of a successful Single. That stored
 * value answers the next get without a loader call. An error is not stored, so the following get
 * calls the loader again.
 */
package com.quaroren.rxjava.cache;

import static org.junit.Assert.assertEquals;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import rx.Single;
import rx.observers.TestSubscriber;

public class SingleCacheTest {

    private final AtomicInteger calls = new AtomicInteger();
    private final Cache<String, Integer> dataCache = CacheBuilder.newBuilder().build();

    @Test
    public void successIsKept() {
        SingleCache<String, Integer> cache = new SingleCache<>(dataCache, key -> {
            calls.incrementAndGet();
            return Single.just(5);
        });

        assertEquals(5, (int) cache.get("a").toBlocking().value());
        // The data cache holds the plain value 5 after the first get.
        assertEquals(Integer.valueOf(5), dataCache.getIfPresent("a"));
        assertEquals(5, (int) cache.get("a").toBlocking().value());
        // The second get was answered from the data cache, so the loader ran once.
        assertEquals(1, calls.get());
    }

    @Test
    public void failedLoadIsDroppedSoNextGetCallsLoaderAgain() {
        // Counter value 1 selects Single.error; 2 selects Single.just(7).
        SingleCache<String, Integer> cache = new SingleCache<>(dataCache, key -> calls.incrementAndGet() == 1
                ? Single.error(new IllegalStateException("down"))
                : Single.just(7));

        TestSubscriber<Integer> failed = new TestSubscriber<>();
        cache.get("a").subscribe(failed);
        failed.assertError(IllegalStateException.class);

        // Reaching 7 means the failure from the first get was not kept for a.
        assertEquals(7, (int) cache.get("a").toBlocking().value());
        assertEquals(2, calls.get());
    }
}
