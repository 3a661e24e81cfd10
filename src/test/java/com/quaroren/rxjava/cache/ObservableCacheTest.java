/*
 * Tests ObservableCache over a Guava cache that stores each key's whole emitted sequence as a
 * List. A completed sequence, even an empty one, is stored and then replayed without a second
 * loader call. A failed load leaves nothing behind, so the next get calls the loader again.
 * Subscribers that arrive while a load is still emitting share that single load, which the counter
 * shows.
 */
package com.quaroren.rxjava.cache;

import static org.junit.Assert.assertEquals;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import rx.Observable;
import rx.observers.TestSubscriber;
import rx.subjects.PublishSubject;

public class ObservableCacheTest {

    private final AtomicInteger calls = new AtomicInteger();
    /**
     * Read directly in the tests to check exactly what the cache stored for a key.
     */
    private final Cache<String, List<Integer>> dataCache = CacheBuilder.newBuilder().build();

    @Test
    public void loaderRunsOnceAndSecondGetReplaysFromDataCache() {
        ObservableCache<String, Integer> cache = new ObservableCache<>(dataCache, key -> {
            calls.incrementAndGet();
            return Observable.just(1, 2, 3);
        });

        assertEquals(Arrays.asList(1, 2, 3), cache.get("a").toList().toBlocking().single());
        // The stored value is every item in emission order, not only the last one.
        assertEquals(Arrays.asList(1, 2, 3), dataCache.getIfPresent("a"));
        assertEquals(Arrays.asList(1, 2, 3), cache.get("a").toList().toBlocking().single());
        assertEquals(1, calls.get());
    }

    @Test
    public void emptySequenceIsKept() {
        ObservableCache<String, Integer> cache = new ObservableCache<>(dataCache, key -> {
            calls.incrementAndGet();
            return Observable.empty();
        });

        assertEquals(Collections.emptyList(), cache.get("a").toList().toBlocking().single());
        assertEquals(Collections.emptyList(), cache.get("a").toList().toBlocking().single());
        // An empty list is stored rather than nothing, which is why the second get did not reach
        // the loader.
        assertEquals(Collections.emptyList(), dataCache.getIfPresent("a"));
        assertEquals(1, calls.get());
    }

    @Test
    public void failedLoadIsDroppedSoNextGetCallsLoaderAgain() {
        // The first call fails and every later call emits 7, so the counter shows whether the
        // error was kept.
        ObservableCache<String, Integer> cache = new ObservableCache<>(dataCache, key -> calls.incrementAndGet() == 1
                ? Observable.error(new IllegalStateException("down"))
                : Observable.just(7));

        TestSubscriber<Integer> failed = new TestSubscriber<>();
        cache.get("a").subscribe(failed);
        failed.assertError(IllegalStateException.class);

        // This get returns 7 and calls becomes 2, so the stored error did not answer it.
        assertEquals(Collections.singletonList(7), cache.get("a").toList().toBlocking().single());
        assertEquals(2, calls.get());
    }

    @Test
    public void getsDuringPendingLoadShareOneLoaderCall() {
        // A PublishSubject emits only when told to, which holds the load open while both gets
        // subscribe.
        PublishSubject<Integer> pending = PublishSubject.create();
        ObservableCache<String, Integer> cache = new ObservableCache<>(dataCache, key -> {
            calls.incrementAndGet();
            return pending;
        });
        TestSubscriber<Integer> first = new TestSubscriber<>();
        TestSubscriber<Integer> second = new TestSubscriber<>();
        cache.get("a").subscribe(first);
        // Both subscribe before any item is emitted, so the second get meets the pending load
        // rather than a stored list.
        cache.get("a").subscribe(second);

        pending.onNext(1);
        pending.onNext(2);
        pending.onCompleted();

        // Both see 1 and 2, and calls stays 1, so the second subscriber was attached to the first
        // load.
        first.assertValues(1, 2);
        second.assertValues(1, 2);
        second.assertCompleted();
        assertEquals(1, calls.get());
    }
}
