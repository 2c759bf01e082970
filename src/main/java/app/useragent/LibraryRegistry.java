/*
 * Process-wide registry of LibraryInfo entries, created lazily with double-checked locking;
 * UserAgentImpl reads it on each getUserAgent call.
 */
package app.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LibraryRegistry {

  private final Set<LibraryInfo> libraries = new HashSet<>();

  /**
   * Volatile, so a thread that sees a non-null instance also sees it fully constructed.
   */
  private static volatile LibraryRegistry instance = null;

  LibraryRegistry() {}

  public static LibraryRegistry getInstance() {
    LibraryRegistry localReference = instance;
    if (localReference == null) {
      synchronized (LibraryRegistry.class) {
        localReference = instance;
        if (localReference == null) {
          instance = localReference = new LibraryRegistry();
        }
      }
    }
    return localReference;
  }

  /**
   * Returns a read-only view, not a copy, taken under the set's lock; later changes to the set
   * show through the view.
   */
  Set<LibraryInfo> getLibraries() {
    synchronized (libraries) {
      return Collections.unmodifiableSet(libraries);
    }
  }

}
