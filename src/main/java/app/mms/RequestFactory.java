/*
 * Declares one abstract builder for each kind of request, and each returns a TimedEvent. Every
 * builder takes a mid and a uid first, followed by the arguments for its kind. The fetch, sync,
 * ping and query builders take only those two ids. A concrete subclass decides how each event is
 * built, so callers can depend on this type alone.
 */
package app.mms;

import app.logging.TimedEvent;

/**
 * Abstract factory for request events.
 */
public abstract class RequestFactory {

    public abstract TimedEvent buildRegister(int mid, int uid, int capacity, String passphrase);

    public abstract TimedEvent buildSubmit(int mid, int uid, int priority, int retryLimit, String payload);

    public abstract TimedEvent buildCancel(int mid, int uid, int index, int range);

    public abstract TimedEvent buildSearch(int mid, int uid, String option);

    public abstract TimedEvent buildToggle(int mid, int uid, boolean state, int option, int value);

    public abstract TimedEvent buildNotify(int mid, int uid, String target, int mode, String content);

    public abstract TimedEvent buildConfirm(int mid, int uid, int index);

    public abstract TimedEvent buildReset(int mid, int uid, int scope);

    public abstract TimedEvent buildFetch(int mid, int uid);

    public abstract TimedEvent buildSync(int mid, int uid);

    public abstract TimedEvent buildPing(int mid, int uid);

    public abstract TimedEvent buildUpdate(int mid, int uid, int index, int range, int field, String entry, String detail);

    public abstract TimedEvent buildLookup(int mid, int uid, String key);

    public abstract TimedEvent buildQuery(int mid, int uid);
}
