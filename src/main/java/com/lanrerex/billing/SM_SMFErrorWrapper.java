/*
 * Holds one failed SMF API call: which method failed, and its list of error codes and messages.
 * SmfMethod pairs a display name with the key of the method's frequency provider; these keys are
 * the same bare action names, such as "CHECK_DOP_STATUS_API", that SMFWorker uses for
 * ApiFrequencyTracker.
 */
package com.lanrerex.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * SM_SMFErrorWrapper.java Simple data wrapper struct for encapsulating SMF API failures
 */
public class SM_SMFErrorWrapper {

    public enum SmfMethod {
        GET_TELECOM_IDENTIFIERS("GET_TELECOM_IDENTIFIERS", "GET_TELECOM_IDENTIFIERS_API"),
        GET_DOP_STATUS("GET_DOP_STATUS","CHECK_DOP_STATUS_API");

        /** Key of this method's frequency provider */
        private final String frequencyProviderKey;
        private final String name;

        /**
         * methodName becomes name, which toString and getMethodName return; key becomes the
         * frequency provider key.
         */
        private SmfMethod(String methodName, String key) {
            this.name = methodName;
            this.frequencyProviderKey = key;
        }

        public String getFrequencyProviderKey() {
            return frequencyProviderKey;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private SmfMethod smfMethod;

    private ErrorList errorList ;

    public SM_SMFErrorWrapper(SmfMethod smfMethod, ErrorList errorlist){
        this.smfMethod = smfMethod;
        this.errorList = errorlist;
    }

    public ErrorList getErrorList() { return errorList; }

    public SmfMethod getSmfMethod() { return smfMethod; }

    /**
     * Reads the enum's private field directly, which the enclosing class is allowed to do; it
     * gives the same string as toString, for example "GET_DOP_STATUS".
     */
    public String getMethodName() { return smfMethod.name; }

    public static class ErrorList {
        /**
         * Never empty after construction, because the only constructor adds its error.
         */
        private ArrayList<SmfError> errors = new ArrayList<>();

        public ErrorList(SmfError error) {
            errors.add(error);
        }

        public List<SmfError> getErrors() {
            // Returns the internal list itself, so callers can append further errors.
            return errors;
        }

        @Override
        public String toString() {
            // Errors are joined with no separator; for example, two errors give "code: 1, message:
            // acode: 2, message: b".
            final StringBuilder sb = new StringBuilder();
            if (errors != null) {
                for (SmfError error : errors) {
                    sb.append(error);
                }
            }
            return sb.toString();
        }
    }

    public static class SmfError {
        private int code;
        private String message;

        public SmfError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            // For example, code 401 with message "denied" gives "code: 401, message: denied", and
            // a null message prints as "null".
            return String.format("code: %d, message: %s", code, message);
        }
    }

}
