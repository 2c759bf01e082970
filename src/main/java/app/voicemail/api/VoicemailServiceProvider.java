package app.voicemail.api;

/**
 * Provides access to the voicemail service.
 */
public interface VoicemailServiceProvider {

  /**
   * Get the {@link VoicemailService} implementation object.
   */
  public VoicemailService getVoicemailService();
}
