/*
 * Keeps a time-limited cache of A9 bids for a fixed set of slot ids and refills it in the
 * background. Each bid is stored under a key made of its slot id, a colon and the store time in
 * milliseconds, so one slot can hold several bids up to a limit taken from the limit map. A
 * single-thread scheduler started in the constructor purges expired bids. While the app is in the
 * foreground with the screen on, it also asks the request interface for a new bid for each slot
 * that is below its limit. Reads that meet an expired bid, and explicit removals, trigger the same
 * check for that one slot, and shutdown clears the cache and stops the scheduler.
 */
package com.inmobi.blend.ads.amazon;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class A9Cache<T> {
    private static final String TAG = A9Cache.class.getSimpleName();
    private static final String KEY_DELIMETER = ":";
    /**
     * Default period of the background purge-and-refill task, in seconds, used when the Builder is
     * not given one.
     */
    private static final int DEFAULT_AUTO_REFRESH_CACHE = 24;
    /**
     * Default lifetime of a stored bid: 600000 ms is ten minutes.
     */
    private static final int DEFAULT_KEEP_ALIVE_TIME_MILLIS = 600000;
    /**
     * Maximum number of stored bids per slot id; set and updateCacheIfRequired unbox the value to
     * int, so a slot id missing from this map makes them throw NullPointerException.
     */
    private final Map<String, Integer> adLimitMap;
    private final A9RequestInterface networkInterface;
    private final Set<String> slotIds;
    private final long defaultKeepAliveInMillis;
    private final Context context;
    private final int autoRefreshInSeconds;
    /**
     * Keyed by slotId:timeMillis; a concurrent map because the scheduler thread purges and reads
     * it while callers store and remove bids on other threads.
     */
    private final ConcurrentHashMap<String, A9Bid<T>> cache = new ConcurrentHashMap<>();
    private final Runnable purgeAndUpdateRunnable = () -> updateCacheForAllAdType();
    /**
     * Monotonic time of the last scheduler run, used only to log the interval between runs; after
     * construction only the scheduler thread writes it.
     */
    private long executionTime = SystemClock.elapsedRealtime();
    private BlendAdUtils prefUtils;
    private ScheduledExecutorService cacheValidatorService;

    private A9Cache(Context context, Set<String> slotIds,
            int autoRefreshInSeconds,
            long defaultKeepAliveInMillis,
            Map<String, Integer> adLimitMap,
            A9RequestInterface networkInterface, BlendAdUtils prefUtils) {
        this.context = context;
        this.defaultKeepAliveInMillis = defaultKeepAliveInMillis;
        this.slotIds = slotIds;
        this.adLimitMap = adLimitMap;
        this.networkInterface = networkInterface;
        this.autoRefreshInSeconds = autoRefreshInSeconds;
        this.prefUtils = prefUtils;
        cacheValidatorService = Executors.newSingleThreadScheduledExecutor();
        // Runs the first purge-and-refill at once (delay 0) and then every autoRefreshInSeconds
        // seconds; a period of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException, so the Builder must not be given such a value.
        cacheValidatorService.scheduleAtFixedRate(purgeAndUpdateRunnable, 0, this.autoRefreshInSeconds, TimeUnit.SECONDS);
        Diagnostics.d(TAG, "Amazon A9 Cache is initialized");
    }

    public T get(String key) {
        return get(key, true);
    }

    /**
     * Returns the first stored bid whose key starts with the given slot id, or null. Only that one
     * entry is checked: if it has expired it is removed, which may request a replacement, and null
     * is returned even when other bids for the slot are still alive.
     */
    public A9Bid<T> getA9Bid(String key) {
        // Prefix match in the map's unspecified iteration order, so the bid returned is not
        // necessarily the oldest, and a slot id that is a prefix of another, such as abc and abcd,
        // can match the other slot's keys.
        String key1 = keyStartingWith(key);
        if (key1 != null) {
            final A9Bid<T> cacheBidEntry = cache.get(key1);
            if (cacheBidEntry != null) {
                final boolean isAlive = cacheBidEntry.isAlive(System.currentTimeMillis());
                Log.d(TAG, "A9 Bid isAlive: " + isAlive);
                if (isAlive) {
                    Log.d(TAG, "Retrieving A9 Bid From Cache: " + cacheBidEntry);
                    return cacheBidEntry;
                } else {
                    removeKeyFromCache(key1);
                }
            } else {
                Log.d(TAG, "No A9 Bid available with key: " + key);
            }
        } else {
            Log.d(TAG, "No A9 Bid available with key: " + key);
        }
        return null;
    }

    /**
     * Rebuilds the key from the bid's slot id and time the same way set builds it, so the bid is
     * only found when getTime returns the millisecond stamp given at storage; a miss does nothing
     * and triggers no refill.
     */
    public void removeBidFromCache(A9Bid<T> bid) {
        String keyFromCache = bid.getSlotID() + KEY_DELIMETER + bid.getTime();
        if (cache.containsKey(keyFromCache)) {
            cache.remove(keyFromCache);
            Log.d(TAG, "Total A9 Cache Size after removing: " + cache.size());
            // Removing a bid may leave the slot below its limit, so a replacement request is
            // considered right away instead of waiting for the next scheduler run.
            updateCacheIfRequired(keyFromCache);
        }
    }

    /**
     * Stores a bid with the default lifetime only while the slot holds fewer keys than its limit;
     * otherwise the value is dropped. Expired bids not yet purged still count, so with a limit of
     * 2 and one dead and one live bid, the new one is rejected.
     */
    public void set(String slotId, T value) {
        final int adsLimit = adLimitMap.get(slotId);
        final Set<String> strings = keySetStartingWith(slotId);
        if (strings.size() < adsLimit) {
            set(slotId, value, defaultKeepAliveInMillis);
        } else {
            Diagnostics.d(TAG, "Cache already full");
        }
    }

    public void shutdown() {
        clear();
        cacheValidatorService.shutdown();
    }

    /**
     * Returns the value of the first matching live bid. With doExpire, an expired entry is removed
     * and a refill is considered; without it, the entry is left for the purge.
     */
    private T get(String key, boolean doExpire) {
        String key1 = keyStartingWith(key);
        if (key1 != null) {
            final A9Bid<T> cacheBidEntry = cache.get(key1);
            if (cacheBidEntry != null) {
                final boolean isAlive = cacheBidEntry.isAlive(System.currentTimeMillis());
                Log.d(TAG, "A9 Bid isAlive: " + isAlive);
                if (isAlive) {
                    return cacheBidEntry.getValue();
                } else {
                    if (doExpire) {
                        removeKeyFromCache(key1);
                    }
                }
            } else {
                Log.d(TAG, "No A9 Bid available");
            }
        }
        return null;
    }

    public void set(String key, T value, long duration, TimeUnit timeUnit) {
        set(key, value, timeUnit.toMillis(duration));
    }

    // Entries are stored under "slotId:timestamp" so a slot can hold several bids.
    public void set(String key, T value, long keepAlive) {
        // A negative lifetime stores nothing; zero is accepted.
        if (keepAlive >= 0) {
            long now = System.currentTimeMillis();
            // Two stores for one slot within the same millisecond produce the same key, so the
            // second replaces the first.
            String time = key + KEY_DELIMETER + now;
            this.cache.put(time, new A9Bid<>(value, now, keepAlive, key));
            Log.e(TAG, "Total A9 Cache Size: " + cache.size());
        }
    }

    public void clear() {
        this.cache.clear();
    }

    private boolean isKeyAlive(String key) {
        A9Bid<T> cacheBidEntry = cache.get(key);
        if (cacheBidEntry != null) {
            return cacheBidEntry.isAlive(System.currentTimeMillis());
        }
        return false;
    }

    Map<String, Integer> getAdLimitMap() {
        return adLimitMap;
    }

    int getAutoRefreshInSeconds() {
        return autoRefreshInSeconds;
    }

    Context getContext() {
        return context;
    }

    Set<String> getSlotIds() {
        return slotIds;
    }


    /**
     * Collects every key whose text begins with the slot id; the size of this set is what gets
     * compared against the slot's limit.
     */
    private Set<String> keySetStartingWith(String key) {
        Set<String> requested = new HashSet<>();
        if (key != null && this.cache.keySet() != null) {
            for (String cacheKey : this.cache.keySet()) {
                if (cacheKey.startsWith(key)) {
                    requested.add(cacheKey);
                }
            }
        }
        return requested;
    }

    /**
     * Live view of the map's keys, expired entries included; later changes to the cache show
     * through it.
     */
    public Set<String> keySetDeadAndAlive() {
        return this.cache.keySet();
    }

    private String keyStartingWith(String prefix) {
        for (String key : this.cache.keySet()) {
            if (key.startsWith(prefix)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Removes every expired bid. Removing while iterating is allowed because ConcurrentHashMap
     * iterators are weakly consistent and never throw ConcurrentModificationException.
     */
    private void purgeCache() {
        for (Map.Entry<String, A9Bid<T>> entry : cache.entrySet()) {
            if (!entry.getValue().isAlive(System.currentTimeMillis())) {
                String key = entry.getKey();
                // Age in whole minutes, for the log only: a bid stored 725000 ms ago gives 725
                // seconds and 12 minutes.
                long secs = (System.currentTimeMillis() - entry.getValue().getTime()) / 1000;
                long minutes = secs / 60;
                Log.d(TAG, "Purging A9 Bid: " + entry.getKey() + " after " +  minutes + " Minutes");
                cache.remove(key);
            }
        }
    }

    private void removeKeyFromCache(String key) {
        this.cache.remove(key);
        updateCacheIfRequired(key);

    }

    /**
     * Body of the scheduled task. It does nothing in the background or with the screen off, so
     * expired bids then stay until the next foreground run or until a read meets them.
     */
    private void updateCacheForAllAdType() {
        if (prefUtils.isAppOnForeground() && prefUtils.isScreenOn()) {
            purgeCache();
            final long now = SystemClock.elapsedRealtime();
            long elapsed = now - executionTime;
            Log.d(TAG, "A9Cache Scheduler running after: " + elapsed / 1000 + " Seconds");
            executionTime = now;
            String key;
            // At most one request per slot per run, so filling a slot to its limit takes several
            // runs or several reads and removals.
            for (String slotID : this.slotIds) {
                key = slotID;
                updateCacheIfRequired(key);
            }
        }
    }

    /**
     * Accepts a full key or a bare slot id: splitting abc:1000 on the colon gives abc, and abc
     * alone stays abc. It requests one bid when the slot holds fewer keys than its limit.
     */
    private void updateCacheIfRequired(String key) {
        if (prefUtils.isAppOnForeground() && prefUtils.isScreenOn()) {
            final String slotId = key.split(KEY_DELIMETER)[0];
            final int adsLimit = adLimitMap.get(slotId);
            final Set<String> strings = keySetStartingWith(slotId);
            Log.d(TAG, "A9 Bid count: " + strings.size() + " for slotID: " + slotId
                    + "Ad limit " + adsLimit);
            if (strings.size() < adsLimit) {
                networkInterface.makeRequest(slotId);
            }
        }
    }


    /**
     * Called with a slot id when the cache wants one more bid, on the scheduler thread or on
     * whichever thread read or removed a bid; A9CacheManager answers by storing the response
     * through set.
     */
    public interface A9RequestInterface {
        void makeRequest(String slotId);
    }

    /**
     * Collects the constructor arguments. adsLimitMap has no default, so setAdsLimitMap must be
     * called before build, or the first limit lookup throws NullPointerException.
     */
    public static class Builder {
        private final Context appContext;
        private final A9RequestInterface a9RequestInterface;
        private final Set<String> slotIds;
        private int autoRefreshInSeconds = DEFAULT_AUTO_REFRESH_CACHE;
        private long defaultKeepAliveInMillis = DEFAULT_KEEP_ALIVE_TIME_MILLIS;
        private Map<String, Integer> adsLimitMap;
        private final BlendAdUtils prefUtils;

        public Builder(Context ctx, Set<String> slotIds,
                A9RequestInterface a9RequestInterface, BlendAdUtils prefUtils) {
            this.appContext = ctx;
            this.slotIds = slotIds;
            this.a9RequestInterface = a9RequestInterface;
            this.prefUtils = prefUtils;
        }

        /**
         * Converts the amount to whole seconds, truncating: 90000 with MILLISECONDS gives 90,
         * while 500 ms gives 0, which the scheduler rejects.
         */
        Builder autoRefresh(int autoRefreshCacheInSeconds, TimeUnit seconds) {
            this.autoRefreshInSeconds = (int) seconds
                    .toSeconds(autoRefreshCacheInSeconds);
            return this;
        }
        public Builder autoRefreshInSeconds(int autoRefreshInSeconds) {
            this.autoRefreshInSeconds = autoRefreshInSeconds;
            return this;
        }

        /**
         * Creating the cache starts its scheduler at once, so the first purge-and-refill runs
         * immediately.
         */
        public <T> A9Cache<T> build() {
            return new A9Cache<>(appContext, this.slotIds,
                    autoRefreshInSeconds, defaultKeepAliveInMillis, adsLimitMap,
                    a9RequestInterface, prefUtils);

        }

        public Builder setAdsLimitMap(Map<String, Integer> adsLimitMap) {
            this.adsLimitMap = adsLimitMap;
            return this;
        }

        Builder setDefaultKeepAliveTimeInMillis(long keepAlive) {
            this.defaultKeepAliveInMillis = keepAlive;
            return this;
        }

    }
}
