package dop;

import com.lanrerex.billing.SM_SMFErrorWrapper.ErrorList;
import com.lanrerex.billing.SM_SMFErrorWrapper.SmfError;

/**
 * A DOP request that the server refused or that could not be made; the errors go to the UI as an
 * SMF error list.
 */
public class DopException extends Exception {
    private final ErrorList errors;

    public DopException(int code, String message) {
        super(message);
        this.errors = new ErrorList(new SmfError(code, message));
    }

    public ErrorList getErrors() {
        return errors;
    }
}
