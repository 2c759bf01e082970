package app.telephony;

/**
 * Store of int and string values, each addressed by integer arguments; readCarrierName has no arguments.
 */
public interface StateStore {
    void readCarrierName();

    int getInt(int id, int index, int defaultValue);

    String getString(int id, int index);

    String getStringOr(int id, int index, String defaultValue);

    boolean putInt(int id, int index, int value);

    boolean putInt(int id, int index, int value, boolean postEvent);

    boolean putString(int id, int index, String value);

    void removeString(int id, int index);

    void removeInt(int id, int index);
}
