/*
 * Callbacks that a slot handler registers through DmService.setHandler. processRequest reads the
 * int results of onPayload, onRequest, onQuery and onSubmit: 0 finishes the record, 1 keeps it
 * pending and marks the slot completed, and 2, for payloads only, stores it again. The default
 * implementations return 0.
 */
package app.dmm;

public abstract class SyncHandler
{
    public abstract void onResult(final int firstSize, final int restSize);
    
    public abstract int onPayload(final DmConfig.Payload payload, final Byte mode, final int flagLow, final Byte flagHigh);
    
    public int onRequest(final String name, final Byte mode, final int flagLow, final Byte flagHigh) {
        return 0;
    }
    
    public void onReset() {
    }
    
    public int onSubmit(final String name, final int status, final Byte mode, final int flagLow, final Byte flagHigh) {
        return 0;
    }
    
    public void onStart() {
    }
    
    public void onFlush() {
    }
    
    public void onStatus(final int n) {
    }
    
    public void onEvent(final int n, final int n2) {
    }
    
    public int onQuery(final String name, final boolean b, final Byte mode, final int flagLow, final Byte flagHigh) {
        return 0;
    }
}
