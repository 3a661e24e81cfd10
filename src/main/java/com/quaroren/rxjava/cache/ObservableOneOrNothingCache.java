package com.quaroren.rxjava.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;

/**
 * Intermediate storage of related mapping pairs of <K, V> using a single request key
 * 
 * <pre><code>
 * {@link ObservableOneOrNothingCache}&lt;String, String&gt; palindromeCache = new {@link ObservableOneOrNothingCache}&lt;&gt;(CacheBuilder.newBuilder().build(), (String input) -&gt; rxApi.isPalindrome(input));
 * palindromeCache.get("mom")
 *        .subscribe(System.out::println);
 * </code></pre>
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
 * @param <V> Entity type
 */
public final class ObservableOneOrNothingCache<K, V> {
  
    private static final Logger log = LoggerFactory.getLogger(ObservableOneOrNothingCache.class);
    
    /**
     * These defaults bound only loadingCache: 5 seconds after write and 10,000 keys.
     */
    public static final long DEFAULT_LOADING_CACHE_EXPIRY_IN_SECONDS = 5;
    public static final long DEFAULT_LOADING_CACHE_SIZE_LIMIT = 10_000;
    
    /**
     * Shares one pending result per key until it expires; dataCache keeps only values actually
     * emitted.
     */
    private final LoadingCache<K, Observable<V>> loadingCache;
    private final Cache<K, V> dataCache;
    
    /**
     * 
     * @param dataCache the guava dataCache for the success values
     * @param loader the function to be called by the loadingCache on a cache miss
     */
    public ObservableOneOrNothingCache(final Cache<K, V> dataCache, final Func1<K, Observable<V>> loader) {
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
    public ObservableOneOrNothingCache(final Cache<K, V> dataCache, final Func1<K, Observable<V>> loader,
            long loadingCacheExpiryDuration, final TimeUnit loadingCacheExpiryTimeUnit, final long loadingCacheSizeLimit) {
        this.dataCache = dataCache;
        this.loadingCache = CacheBuilder.newBuilder()
                .expireAfterWrite(loadingCacheExpiryDuration, loadingCacheExpiryTimeUnit)
                .maximumSize(loadingCacheSizeLimit)
                .build(new CacheLoader<K, Observable<V>>() {
                    @Override
                    public Observable<V> load(K key) {
                        // AsyncSubject emits only its last value, and only once upstream
                        // completes. It then replays that value and the completion to later
                        // subscribers.
                        AsyncSubject<V> subject = AsyncSubject.create();
                        // take(1) keeps only the first item and unsubscribes from the loader after
                        // it. The item goes into dataCache before the subject receives it, so a
                        // later get finds it there.
                        loader.call(key)
                                .take(1)
                                .doOnSubscribe(() -> log.trace("Start processing of RxObservable in loadingCache with key: {}", key))
                                .doOnNext(v -> dataCache.put(key, v))
                                .doOnNext(v -> log.trace("Adding result from processing RxObservable to dataCache with key: {}", key))
                                .doOnCompleted(() -> log.trace("Complete processing of RxObservable in loadingCache with key: {}", key))
                                .subscribe(subject);
                        // An empty loader result is never cached. The entry is invalidated when
                        // the subject completes empty, so the next get calls the loader again, and
                        // the subscriber sees completion with no item.
                        return subject
                        		.switchIfEmpty(Observable.create((s) -> {
                                    // This runs for each subscriber that finds the subject empty,
                                    // not once per load.
                                    loadingCache.invalidate(key);
                                    s.onCompleted();
                                }))
                                .doOnError((e) -> log.trace("Invalidating loadingCache due to observable error, with key: {}", key))
                                .doOnError((e) -> loadingCache.invalidate(key));
                    }
                });
    }

    /**
     * 
     * @param key key of the underlying entity to return
     * @return the Observable which represents the result of an underlying entity, if any
     */
    public Observable<V> get(final K key) {
        // defer moves the dataCache lookup to subscribe time, so each subscription checks again.
        return Observable.defer(() -> {
            V value = dataCache.getIfPresent(key);
            // Null means not in dataCache. Empty results never reach it, so they always go through
            // loadingCache.
            if (value == null) {
                try {
                    log.trace("Returning unprocessed RxObservable from loadingCache with key: {}", key);
                    return loadingCache.get(key);
                } catch (ExecutionException e) {
                    // load declares no checked exception, so its failures arrive as
                    // UncheckedExecutionException, which is not caught here; defer delivers that
                    // as onError too.
                    return Observable.error(e);
                }
            } else {
                log.trace("Returning data found in dataCache with key: {}", key);
                return Observable.just(value);
            }
        });
    }

}
