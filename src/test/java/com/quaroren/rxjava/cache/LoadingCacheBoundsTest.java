/*
 * Runs one scenario against each cache type through assertBounded, passing a get function that
 * blocks for the single value. The data cache has maximumSize(0), so Guava evicts every entry
 * right after it is added and the data cache never answers a later get. The trailing arguments,
 * 200 ms and 1, are what the assertions test against. The shared counter numbers every loader
 * call, so each returned value tells which call produced it.
 */
package com.quaroren.rxjava.cache;

import static org.junit.Assert.assertEquals;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;

import rx.Observable;
import rx.Single;

/**
 * The five-argument constructors: each dataCache keeps nothing, so only the loadingCache can share
 * a load, bounded here to 200 ms after write and one key.
 */
public class LoadingCacheBoundsTest {

    /**
     * Each loader returns the counter's new value, so a get's result is the number of the loader
     * call that served it.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @Test
    public void loadingCacheSizeLimitAndExpiryTakeEffect() throws InterruptedException {
        ObservableCache<String, Integer> observableCache = new ObservableCache<>(
                CacheBuilder.newBuilder().maximumSize(0).build(),
                key -> Observable.just(calls.incrementAndGet()), 200, TimeUnit.MILLISECONDS, 1);
        assertBounded("ObservableCache", key -> observableCache.get(key).toBlocking().single());

        ObservableOneOrNothingCache<String, Integer> oneOrNothingCache = new ObservableOneOrNothingCache<>(
                CacheBuilder.newBuilder().maximumSize(0).build(),
                key -> Observable.just(calls.incrementAndGet()), 200, TimeUnit.MILLISECONDS, 1);
        assertBounded("ObservableOneOrNothingCache", key -> oneOrNothingCache.get(key).toBlocking().single());

        SingleCache<String, Integer> singleCache = new SingleCache<>(CacheBuilder.newBuilder().maximumSize(0).build(),
                key -> Single.just(calls.incrementAndGet()), 200, TimeUnit.MILLISECONDS, 1);
        assertBounded("SingleCache", key -> singleCache.get(key).toBlocking().value());
    }

    /** get returns the number of the loader call that produced the key's value. */
    private void assertBounded(String cache, Function<String, Integer> get) throws InterruptedException {
        // Reset before each cache type so the first load of a counts as call 1.
        calls.set(0);
        assertEquals(cache + " shares a fresh load", 1, (int) get.apply("a"));
        // Still 1: the data cache holds nothing, so only the bounded second cache can have served
        // this get.
        assertEquals(cache + " shares a fresh load", 1, (int) get.apply("a"));
        // Loading b is call 2 and, with room for one key, pushes a out.
        get.apply("b");
        // a must be loaded again, so the count reaches 3.
        assertEquals(cache + " size limit 1 evicted a", 3, (int) get.apply("a"));
        // 600 ms is three times the 200 ms limit, which leaves slack for timer delay.
        Thread.sleep(600);
        // After expiry a loads once more, giving 4.
        assertEquals(cache + " a expired", 4, (int) get.apply("a"));
    }
}
