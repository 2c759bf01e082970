package com.dallenia.common.voicemail.service;

import android.os.Bundle;

/**
 * A notification of the OMTP engine: a broadcast action with its extras, and the values that
 * those extras carry.
 */
public interface VoicemailService {

    enum ConnectivityStatus {
        CONNECTIVITY_OK,
        CONNECTIVITY_KO,
        MESSAGE_WAITING
    }

    enum ErrorCause {
        AIRPLANE,
        AUTHENTICATION,
        GREETING_FETCHING_ERROR,
        GREETING_FILES_ACCESS,
        GREETING_UPLOAD_ERROR,
        ROAMING,
        SIM_ABSENT,
        SIM_NOT_READY,
        TIMEOUT,
        WIFI_ENABLED,
        UNKNOWN
    }

    enum AuthenticationError {
        UNKNOWN_USER,
        BLOCKED_USER,
        INVALID_PASSWORD,
        NOT_ACTIVATED,
        NOT_PROVISIONED,
        NOT_INITIALIZED,
        UNKNOWN_CLIENT,
        UNKNOWN
    }

    /** Which sync a SYNC_COMPLETE notification reports. */
    enum ActivationStep {
        FULL_SYNCHRONIZATION
    }

    String getAction();

    Bundle getBundle();
}
