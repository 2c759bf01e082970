/*
 * Keeps Glide resource encoders in registration order and returns the first one whose registered
 * class accepts the requested class, or null when none does; both methods lock the registry.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.ResourceEncoder;

public class EncoderRegistry {

    private final List<Entry<?>> entries = new ArrayList<>();

    public synchronized <Z> void append(Class<Z> dataClass,
            ResourceEncoder<Z> encoder) {
        entries.add(new Entry<Z>(dataClass, encoder));
    }

    @SuppressWarnings("unchecked")
    public synchronized <Z> ResourceEncoder<Z> get(Class<Z> dataClass) {
        for (int i = 0, size = entries.size(); i < size; i++) {
            Entry<?> entry = entries.get(i);
            // isAssignableFrom lets an encoder registered for a supertype serve its subclasses, so
            // an earlier broad registration shadows a later specific one.
            if (entry.matches(dataClass)) {
                return (ResourceEncoder<Z>) entry.encoder;
            }
        }
        return null;
    }

    private static final class Entry<T> {
        private final Class<T> type;
        final ResourceEncoder<T> encoder;

        Entry(Class<T> type, ResourceEncoder<T> encoder) {
            this.type = type;
            this.encoder = encoder;
        }

        boolean matches(Class<?> dataClass) {
            return type.isAssignableFrom(dataClass);
        }
    }
}
