/*
 * Returns the running Kotlin version string, or null when the Kotlin runtime is absent.
 */
package app.useragent;

public final class VersionProvider {

  public static String getVersion() {
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }

}
