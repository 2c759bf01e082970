package app.useragent;

import android.content.Context;

import eb.q_2;

public class LibraryComponents {

  public static eb.c_2<?> libraryComponent(String libraryName, String version) {
    return eb.c_2
        .l(LibraryInfo.create(libraryName, version), LibraryInfo.class);
  }

  /**
   * The library name is fixed, and the version comes from fn applied to the Context the provider
   * supplies.
   */
  public static eb.c_2<?> contextComponent(String libraryName, ContextStringFunction<Context> fn) {
    return eb.c_2
        .m(LibraryInfo.class)
        .b(q_2.l(Context.class))
        .f(provider -> LibraryInfo.create(libraryName, fn.apply(provider.get(Context.class))))
        .d();
  }

  /**
   * Turns a context into a version string.
   */
  public interface ContextStringFunction<T> {
    String apply(T context);
  }

}
