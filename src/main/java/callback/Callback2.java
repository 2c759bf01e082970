package callback;

/**
 * Result of an asynchronous voicemail operation: exactly one of the two methods is called.
 */
public interface Callback2<T> {

    void onSuccess(T result);

    void onFailure(Exception e);
}
