/*
 * Produces a user-agent string of name/version tokens. provideComponent registers a factory that
 * receives every LibraryInfo contributed to the component set, plus the LibraryRegistry singleton.
 * The constructor joins that set once, and getUserAgent appends whatever the registry holds at
 * call time.
 */
package app.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentImpl implements UserAgent {

  private final String userAgent;
  private final LibraryRegistry versionInfo;

  UserAgentImpl(Set<LibraryInfo> versions, LibraryRegistry versionInfo) {
    this.userAgent = joinLibraries(versions);
    this.versionInfo = versionInfo;
  }

  public static Component<UserAgent> provideComponent() {
    return Component.builder(UserAgent.class)
        .add(Dependency.setOf(LibraryInfo.class))
        .factory(c -> new UserAgentImpl(c.setOf(LibraryInfo.class), LibraryRegistry.getInstance()))
        .build();
  }

  /**
   * Example: entries a/1 and b/2 join to "a/1 b/2". Order follows the set's iteration order, and
   * an empty set gives an empty string.
   */
  private static String joinLibraries(Set<LibraryInfo> versions) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryInfo> versionIterator = versions.iterator();
    while (versionIterator.hasNext()) {
      LibraryInfo version = versionIterator.next();
      sb.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (versionIterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getUserAgent() {
    Set<LibraryInfo> infoSet = versionInfo.getLibraries();

    // With registry entry c/3 the result is "a/1 b/2 c/3"; an empty component set yields " c/3",
    // with a leading space.
    if (infoSet.isEmpty()) {
      return userAgent;
    }

    return userAgent + ' ' + joinLibraries(infoSet);
  }

}
