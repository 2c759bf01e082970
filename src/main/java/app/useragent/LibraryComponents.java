/*
 * Builds Firebase components that add LibraryInfo entries to a shared set. The entry holds either
 * a fixed name and version, or a version computed from the app Context when the component is
 * created.
 */
package app.useragent;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryComponents {

  public static Component<?> libraryComponent(String libraryName, String version) {
    return Component
        .intoSet(LibraryInfo.create(libraryName, version), LibraryInfo.class);
  }

  /**
   * Declares Context as a required dependency so the provider can supply it to fn inside the
   * factory.
   */
  public static Component<?> contextComponent(String libraryName, ContextStringFunction<Context> fn) {
    return Component
        .intoSetBuilder(LibraryInfo.class)
        .add(Dependency.required(Context.class))
        .factory(provider -> LibraryInfo.create(libraryName, fn.apply(provider.get(Context.class))))
        .build();
  }

  /**
   * Single-method interface, so a lambda can derive the version string from the context.
   */
  public interface ContextStringFunction<T> {
    String apply(T context);
  }

}
