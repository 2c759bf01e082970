/*
 * Immutable name and version pair implementing LibraryInfo, with null checks and value equality.
 */
package app.useragent;

final class LibraryVersion extends LibraryInfo {

  private final String libraryName;
  private final String version;

  /**
   * Either null argument throws NullPointerException, so equals and hashCode can dereference both
   * fields.
   */
  LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality spans any LibraryInfo and compares the name and version strings, so different
    // implementations holding the same pair are equal.
    if (o instanceof LibraryInfo) {
      LibraryInfo that = (LibraryInfo) o;
      return (this.libraryName.equals(that.getLibraryName()))
          && (this.version.equals(that.getVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines as ((1 * 1000003) ^ nameHash) * 1000003 ^ versionHash, with int overflow wrapping;
    // equal pairs give equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= libraryName.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "LibraryVersion{" +
        "libraryName=" + libraryName + ", " +
        "version=" + version +
        "}";
  }

}
