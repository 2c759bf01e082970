package app.telephony;

/**
 * Store of int and string values, each addressed by integer arguments; commit2 has no arguments.
 */
public interface StateStore {
    void commit2();

    int getInt(int i, int i2, int i3);

    String getString(int i, int i2);

    String getStringOr(int i, int i2, String str);

    boolean isValid(int i, int i2, int i3);

    boolean putInt(int i, int i2, int i3, boolean z);

    boolean putString(int i, int i2, String str);

    void remove(int i, int i2);

    void reset(int i, int i2);
}
