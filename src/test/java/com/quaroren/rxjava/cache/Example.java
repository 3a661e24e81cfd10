/*
 * Builds three caches, each over an unbounded Guava cache, whose loaders all bump one shared
 * counter. It then asks each cache for keys 3, 4, 3, 4 and prints each result. The final line
 * prints how many of those twelve gets reached a loader.
 */
package com.quaroren.rxjava.cache;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Single;

/** The README's example: each cache gets two keys twice, and the loader runs once per key. */
public class Example {

    public static void main(String[] args) {
        AtomicInteger calls = new AtomicInteger();
        ObservableCache<Integer, Integer> multiples = new ObservableCache<>(CacheBuilder.newBuilder().build(), n -> {
            calls.incrementAndGet();
            // For n = 3 this emits 3, 6, 9, so the full list prints as [3, 6, 9].
            return Observable.just(n, 2 * n, 3 * n);
        });
        ObservableOneOrNothingCache<Integer, Integer> firstMultiple = new ObservableOneOrNothingCache<>(
                CacheBuilder.newBuilder().build(), n -> {
                    calls.incrementAndGet();
                    return Observable.just(n, 2 * n, 3 * n);
                });
        SingleCache<Integer, Integer> square = new SingleCache<>(CacheBuilder.newBuilder().build(), n -> {
            calls.incrementAndGet();
            return Single.just(n * n);
        });

        // Keys repeat so that the second 3 and the second 4 can be answered without a loader call;
        // the three caches see four gets each, twelve in all.
        for (int n : new int[] {3, 4, 3, 4}) {
            System.out.println("ObservableCache.get(" + n + ") = " + multiples.get(n).toList().toBlocking().single());
            System.out.println("ObservableOneOrNothingCache.get(" + n + ") = "
                    + firstMultiple.get(n).toList().toBlocking().single());
            // value() blocks until the Single gives its one result, so n = 4 prints 16.
            System.out.println("SingleCache.get(" + n + ") = " + square.get(n).toBlocking().value());
        }
        System.out.println("loader calls: " + calls.get() + " for 12 gets");
    }
}
