package greeting;

/**
 * What a greeting request asks of the server; also the "greeting_update_type" of greeting
 * broadcasts.
 */
public enum RequestOptions2 {
    FETCH_GREETINGS_CONTENT,
    VOICE_SIGNATURE,
    ACTIVATE_REQUIRED,
    UPLOAD_REQUIRED,
    DELETE_REQUIRED,
    NORMAL,
    UNKNOWN
}
