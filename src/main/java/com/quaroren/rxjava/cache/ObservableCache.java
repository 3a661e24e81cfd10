package com.quaroren.rxjava.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.ReplaySubject;

/**
 * Intermediate storage of related mapping pairs of <K, V> using a single request key
 * 
 *<pre><code>
 *{@link ObservableCache}&lt;Integer, Integer&gt; numberFactsCache = new {@link ObservableCache}&lt;&gt;(CacheBuilder.newBuilder().build(), (Integer input) -&gt; rxApi.getNumberFact(input));
 *numberFactsCache.get(39)
 *        .subscribe(System.out::println);
 *</code></pre>
 * 
 * The returned observable actually has two different internal behaviors depending on whether it has already been requested:
 * <ul>
 * <li><strong>First Request</strong> - If it is the first time it has been requested (the first time a given cache key has been used),
 *     the underlying blocking call is processed and cached. </li>
 * <li><strong>Later Requests</strong> - If a result already exists for the given cache key, the results are just pulled from the 
 *     dataCache result and wrapped in an Observable and returned.</li>
 * </ul>
 * 
 * Additional processing can be applied to later requests as well without running the underlying blocking call using 
 * <code>stream.{@link rx.Observable#flatMap(Func1) flatMap}(..)</code>.
 *
 * The underlying processing from the first request can be customized in two ways:
 * <ul>
 * <li><strong>Max Size</strong> - An overall limit to the number of request keys that remain cached.</li>
 * <li><strong>Expiry</strong> - A time limit after which requesting the same key will trigger the underlying blocking call again.</li>
 * </ul>
 * 
 * @param <K> Cache key type
 * @param <V> Collection information type
 */
public final class ObservableCache<K, V> {
  
    private static final Logger log = LoggerFactory.getLogger(ObservableCache.class);
    
    /**
     * These defaults bound only loadingCache: 5 seconds after write and 10,000 keys.
     */
    public static final long DEFAULT_LOADING_CACHE_EXPIRY_IN_SECONDS = 5;
    public static final long DEFAULT_LOADING_CACHE_SIZE_LIMIT = 10_000;
    
    /**
     * Shares one pending or finished stream per key until it expires, so gets inside that window
     * share a single loader call.
     */
    private final LoadingCache<K, Observable<V>> loadingCache;
    /**
     * Checked first by get; its size and expiry are whatever the caller configured.
     */
    private final Cache<K, List<V>> dataCache;
    
    /**
     * 
     * @param dataCache the guava dataCache for the success values
     * @param loader the function to be called by the loadingCache on a cache miss
     */
    public ObservableCache(final Cache<K, List<V>> dataCache, final Func1<K, Observable<V>> loader) {
        this(dataCache, loader, DEFAULT_LOADING_CACHE_EXPIRY_IN_SECONDS, TimeUnit.SECONDS, DEFAULT_LOADING_CACHE_SIZE_LIMIT);
    }

    /**
     * 
     * @param dataCache the guava dataCache for the success values
     * @param loader the function to be called by the loadingCache on a cache miss
     * @param loadingCacheExpiryDuration length of time after which a loadingCache element will expire
     * @param loadingCacheExpiryTimeUnit unit of measurement for loadingCacheExpiryDuration
     * @param loadingCacheSizeLimit maximum size of loadingCache
     */
    public ObservableCache(final Cache<K, List<V>> dataCache, final Func1<K, Observable<V>> loader,
            long loadingCacheExpiryDuration, final TimeUnit loadingCacheExpiryTimeUnit, final long loadingCacheSizeLimit) {
        this.dataCache = dataCache;
        this.loadingCache = CacheBuilder.newBuilder()
                .expireAfterWrite(loadingCacheExpiryDuration, loadingCacheExpiryTimeUnit)
                .maximumSize(loadingCacheSizeLimit)
                .build(new CacheLoader<K, Observable<V>>() {
                    @Override
                    public Observable<V> load(K key) {
                        // A ReplaySubject re-emits every item to each subscriber, so gets that
                        // arrive during the load or after it completes still see the whole
                        // sequence.
                        ReplaySubject<V> loaderSubject = ReplaySubject.create();
                        // The loader is subscribed here, inside load, so it runs once per cache
                        // load however many subscribers the returned stream gets.
                        loader.call(key)
                                .doOnSubscribe(() -> log.trace("Start processing of RxObservable in loadingCache with key: {}", key))
                                .doOnCompleted(() -> log.trace("Complete processing of RxObservable in loadingCache with key: {}", key))
                                .subscribe(loaderSubject);
                        // toList emits only on completion, so dataCache gets a list only from a
                        // load that finished without error. The empty error handler keeps a failed
                        // load from being reported as an unhandled error.
                        loaderSubject.toList()
                                .doOnCompleted(() -> log.trace("Adding result from processing RxObservable to dataCache with key: {}", key))
                                .subscribe((list) -> dataCache.put(key, list), (throwable) -> {
                                });
                        // Invalidating on error makes the next get call the loader again instead
                        // of replaying the failure until the entry expires.
                        return loaderSubject
                                .doOnError((e) -> log.trace("Invalidating loadingCache due to observable error, with key: {}", key))
                                .doOnError((e) -> loadingCache.invalidate(key));
                    }
                });
    }

    /**
     * 
     * @param key key of the underlying collection/list to return
     * @return the Observable which represents the results of an underlying list/collection
     */
    public Observable<V> get(final K key) {
        // defer moves the dataCache lookup to subscribe time, so each subscription checks again
        // for a finished result.
        return Observable.defer(() -> {
            List<V> value = dataCache.getIfPresent(key);
            // Guava caches hold no nulls, so null means absent. A completed empty sequence is
            // cached as an empty list and served here as an empty stream.
            if (value == null) {
                try {
                    log.trace("Returning unprocessed RxObservable from loadingCache with key: {}", key);
                    return loadingCache.get(key);
                } catch (ExecutionException e) {
                    // load declares no checked exception, so its failures arrive as Guava's
                    // UncheckedExecutionException, which is not caught here; defer delivers that
                    // as onError too.
                    return Observable.error(e);
                }
            } else {
                log.trace("Returning data found in dataCache with key: {}", key);
                return Observable.from(value);
            }
        });
    }

}
