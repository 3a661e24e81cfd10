package com.quaroren.rxjava.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Single;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;

/**
 * Intermediate storage of related mapping pairs of <K, V> using a single request key
 * 
 * <pre><code>
 * {@link SingleCache}&lt;Integer, Integer&gt; numberFactsCache = new {@link SingleCache}&lt;&gt;(CacheBuilder.newBuilder().build(), (Integer input) -&gt; rxApi.getNumberFact(input));
 * numberFactsCache.get(39)
 *        .subscribe(System.out::println);
 * </code></pre>
 * 
 * The returned single actually has two different internal behaviors depending on whether it has already been requested:
 * <ul>
 * <li><strong>First Request</strong> - If it is the first time it has been requested (the first time a given cache key has been used),
 *     the underlying blocking call is processed and cached. </li>
 * <li><strong>Later Requests</strong> - If a result already exists for the given cache key, the results are just pulled from the 
 *     dataCache result and wrapped in an Single and returned.</li>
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
public final class SingleCache<K, V> {
  
    private static final Logger log = LoggerFactory.getLogger(SingleCache.class);
    
    /**
     * These defaults bound only loadingCache: 5 seconds after write and 10,000 keys.
     */
    public static final long DEFAULT_LOADING_CACHE_EXPIRY_IN_SECONDS = 5;
    public static final long DEFAULT_LOADING_CACHE_SIZE_LIMIT = 10_000;
    
    /**
     * Shares one pending result per key until it expires, so gets inside that window share a
     * single loader call.
     */
    private final LoadingCache<K, Single<V>> loadingCache;
    private final Cache<K, V> dataCache;
    
    /**
     * 
     * @param dataCache the guava dataCache for the success values
     * @param loader the function to be called by the loadingCache on a cache miss
     */
    public SingleCache(final Cache<K, V> dataCache, final Func1<K, Single<V>> loader) {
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
    public SingleCache(final Cache<K, V> dataCache, final Func1<K, Single<V>> loader,
            long loadingCacheExpiryDuration, final TimeUnit loadingCacheExpiryTimeUnit, final long loadingCacheSizeLimit) {
        this.dataCache = dataCache;
        this.loadingCache = CacheBuilder.newBuilder()
                .expireAfterWrite(loadingCacheExpiryDuration, loadingCacheExpiryTimeUnit)
                .maximumSize(loadingCacheSizeLimit)
                .build(new CacheLoader<K, Single<V>>() {
                    @Override
                    public Single<V> load(K key) {
                    	// An AsyncSubject keeps the success value and replays it to gets made
                    	// during or after the load.
                    	AsyncSubject<V> subject = AsyncSubject.create();
                        // Subscribed here so the loader runs once per cache load. The value is put
                        // into dataCache before the subject emits it, so a later get finds it
                        // there.
                        loader.call(key)
                                .doOnSubscribe(() -> log.trace("Processing RxSingle in loadingCache with key: {}", key))
                                .doOnSuccess(value -> dataCache.put(key, value))
                                .doOnSuccess((value) -> log.trace("Adding result from processing RxSingle to dataCache with key: {}", key))
                                .subscribe(subject);
                        // Invalidating on error lets the next get call the loader again rather
                        // than replaying the failure until the entry expires.
                        return subject.toSingle()
                                .doOnError((e) -> log.trace("Invalidating loadingCache due to RxSingle observable error, with key: {}", key))
                                .doOnError((e) -> loadingCache.invalidate(key));
                    }
                });
    }

    /**
     * 
     * @param key key of the underlying axis/entity to return
     * @return the Single which represents the result of an underlying axis/entity
     */
    public Single<V> get(final K key) {
        // defer moves the dataCache lookup to subscribe time, so each subscription checks again.
        return Single.defer(() -> {
            V value = dataCache.getIfPresent(key);
            // Guava caches hold no nulls, so null means the key is absent from dataCache.
            if (value == null) {
                try {
                    log.trace("Returning unprocessed RxSingle from loadingCache with key: {}", key);
                    return loadingCache.get(key);
                } catch (ExecutionException e) {
                    // load declares no checked exception, so its failures arrive as
                    // UncheckedExecutionException, which is not caught here; defer delivers that
                    // as an error too.
                    return Single.error(e);
                }
            } else {
                log.trace("Returning data found in dataCache with key: {}", key);
                return Single.just(value);
            }
        });
    }

}
