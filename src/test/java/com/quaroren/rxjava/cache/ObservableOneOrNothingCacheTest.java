/*
 * Tests ObservableOneOrNothingCache, whose data cache holds one item per key rather than a list.
 * Only the first emitted item is passed on and stored. An empty result stores nothing, so every
 * get calls the loader again. A failed load is not kept either.
 */
package com.quaroren.rxjava.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import rx.Observable;
import rx.observers.TestSubscriber;

public class ObservableOneOrNothingCacheTest {

    private final AtomicInteger calls = new AtomicInteger();
    /**
     * Value type Integer, not List, matching the single item kept per key.
     */
    private final Cache<String, Integer> dataCache = CacheBuilder.newBuilder().build();

    @Test
    public void onlyFirstItemIsGivenAndKept() {
        ObservableOneOrNothingCache<String, Integer> cache = new ObservableOneOrNothingCache<>(dataCache, key -> {
            calls.incrementAndGet();
            return Observable.just(1, 2, 3);
        });

        // The loader emits 1, 2, 3, yet the subscriber sees only [1].
        assertEquals(Collections.singletonList(1), cache.get("a").toList().toBlocking().single());
        // Stored as the bare item 1.
        assertEquals(Integer.valueOf(1), dataCache.getIfPresent("a"));
        assertEquals(Collections.singletonList(1), cache.get("a").toList().toBlocking().single());
        assertEquals(1, calls.get());
    }

    @Test
    public void emptyResultIsNeverKept() {
        ObservableOneOrNothingCache<String, Integer> cache = new ObservableOneOrNothingCache<>(dataCache, key -> {
            calls.incrementAndGet();
            return Observable.empty();
        });

        // An empty loader result passes through as an empty sequence rather than an error.
        assertEquals(Collections.emptyList(), cache.get("a").toList().toBlocking().single());
        assertEquals(Collections.emptyList(), cache.get("a").toList().toBlocking().single());
        assertNull(dataCache.getIfPresent("a"));
        // Two gets made two calls, since nothing was stored to answer the second.
        assertEquals(2, calls.get());
    }

    @Test
    public void failedLoadIsDroppedSoNextGetCallsLoaderAgain() {
        ObservableOneOrNothingCache<String, Integer> cache = new ObservableOneOrNothingCache<>(dataCache,
                key -> calls.incrementAndGet() == 1
                        ? Observable.error(new IllegalStateException("down"))
                        : Observable.just(7));

        TestSubscriber<Integer> failed = new TestSubscriber<>();
        cache.get("a").subscribe(failed);
        failed.assertError(IllegalStateException.class);

        // single() also checks that the retry emits exactly one item, 7.
        assertEquals(7, (int) cache.get("a").toBlocking().single());
        assertEquals(2, calls.get());
    }
}
