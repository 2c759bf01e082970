/*
 * Detects SMF error code 4200 in a single error or anywhere in an error list. A null error or a
 * null list gives false, and the list scan stops at the first match.
 */
package device;

import com.lanrerex.billing.SM_SMFErrorWrapper;

public class SmfErrorChecks {
    public static boolean isError4200(SM_SMFErrorWrapper.SmfError smfError) {
        return smfError != null && smfError.getCode() == 4200;
    }

    public static boolean containsError4200(SM_SMFErrorWrapper.ErrorList errorList) {
        if (errorList != null) {
            for (SM_SMFErrorWrapper.SmfError smfError: errorList.getErrors()) {
                if (isError4200(smfError)) {
                    return true;
                }
            }
        }
        return false;
    }
}
