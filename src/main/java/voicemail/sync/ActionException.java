/*
 * Checked exception for a failed action that may carry the GreetingData and RequestOptions2 it
 * concerned.
 */
package voicemail.sync;

import com.dallenia.common.voicemail.data.GreetingData;

import greeting.RequestOptions2;

public class ActionException extends Exception {
    private final GreetingData data;
    private final RequestOptions2 request;

    /**
     * Both payload fields stay null here, so callers of getData and getRequest must expect null.
     */
    ActionException(String description) {
        super(description);
        this.data = null;
        this.request = null;
    }

    public GreetingData getData() {
        return data;
    }

    public RequestOptions2 getRequest() {
        return request;
    }

    ActionException(String description, GreetingData data, RequestOptions2 request) {
        super(description);
        this.data = data;
        this.request = request;
    }
}
