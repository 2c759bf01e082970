/*
 * Registry of Glide decoders grouped under string keys, with each entry tied to a data class and a
 * resource class. append adds an unseen key to the end of the key list, setKeyOrder rearranges
 * that list, and both queries walk it and collect entries matching the requested classes. Every
 * public method locks the registry.
 */
package registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.ResourceDecoder;

/**
 * Groups decoders under string keys. Results follow the current key order first and the
 * registration order within each key second.
 */
public class OrderedEntryRegistry {

    private final List<String> keys = new ArrayList<>();

    private final Map<String, List<Entry<?, ?>>> entries = new HashMap<>();

    public synchronized <T, R> void append(
            String key,
            ResourceDecoder<T, R> decoder,
            Class<T> dataClass,
            Class<R> resourceClass) {
        getOrCreateEntries(key).add(new Entry<>(dataClass, resourceClass, decoder));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T, R> List<ResourceDecoder<T, R>> getDecoders(
            Class<T> dataClass, Class<R> resourceClass) {
        List<ResourceDecoder<T, R>> result = new ArrayList<>();
        for (String key : keys) {
            List<Entry<?, ?>> entries = this.entries.get(key);
            if (entries == null) {
                continue;
            }
            for (Entry<?, ?> entry : entries) {
                if (entry.matches(dataClass, resourceClass)) {
                    result.add((ResourceDecoder<T, R>) entry.decoder);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T, R> List<Class<R>> getResourceClasses(
            Class<T> dataClass, Class<R> resourceClass) {
        List<Class<R>> result = new ArrayList<>();
        for (String key : keys) {
            List<Entry<?, ?>> entries = this.entries.get(key);
            if (entries == null) {
                continue;
            }
            for (Entry<?, ?> entry : entries) {
                if (entry.matches(dataClass, resourceClass)
                        && !result.contains((Class<R>) entry.resourceClass)) {
                    result.add((Class<R>) entry.resourceClass);
                }
            }
        }
        return result;
    }

    /**
     * Listed keys come first in the given order, then previously known keys that were not listed,
     * in their old order. Example: keys [a, b, c] with setKeyOrder([c, x]) become [c, x, a, b]; x
     * has no entries yet, which the queries skip through their null check.
     */
    public synchronized void setKeyOrder(List<String> keys) {
        // The copy is taken before clearing, because the old order is still needed to append the
        // unlisted keys.
        List<String> previousKeys = new ArrayList<>(this.keys);
        this.keys.clear();
        for (String key : keys) {
            this.keys.add(key);
        }
        for (String key : previousKeys) {
            if (!keys.contains(key)) {
                this.keys.add(key);
            }
        }
    }

    /**
     * Called only from the synchronized append, so the lock is already held; each key enters the
     * order list just once.
     */
    private synchronized List<Entry<?, ?>> getOrCreateEntries(String key) {
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List<Entry<?, ?>> entries = this.entries.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            this.entries.put(key, entries);
        }
        return entries;
    }

    private static class Entry<T, R> {

        private final Class<T> dataClass;

        final Class<R> resourceClass;

        final ResourceDecoder<T, R> decoder;

        public Entry(
                Class<T> dataClass,
                Class<R> resourceClass,
                ResourceDecoder<T, R> decoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.decoder = decoder;
        }

        /**
         * Matching runs in two directions: the entry's data class must accept the requested data
         * class, while the requested resource class must accept the entry's. Example: an
         * InputStream to Bitmap entry matches a request for FileInputStream to Object.
         */
        public boolean matches(Class<?> dataClass, Class<?> resourceClass) {
            return this.dataClass.isAssignableFrom(dataClass)
                    && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
