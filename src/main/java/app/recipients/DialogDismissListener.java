package app.recipients;

/**
 * callback invoked when a dialog is dismissed
 */ 
public interface DialogDismissListener
{
    /**
     * invoked when this dialog is dismissed
     * @param dialogId id of dialog
     */ 
    public void onDismissed(int dialogId);
}
