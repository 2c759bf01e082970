package app.useragent;

/**
 * Source of the user agent string. The implementation here rebuilds part of it on each call.
 */
public interface UserAgent {

  /**
   * Get current user agent.
   *
   * @return {@link String} for the user agent in the appropriate format.
   */
  String getUserAgent();
}
