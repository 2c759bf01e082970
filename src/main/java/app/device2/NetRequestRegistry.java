package app.device2;

import java.util.Vector;

/*
 * Keeps every created NetRequest so that all of them can be started again.
 */

public class NetRequestRegistry {
    /**
     * Entries are never removed, so every request ever created stays here.
     */
    static Vector<NetRequest> sessions = new Vector<NetRequest>();

    public static NetRequest create(int type) {
        NetRequest s = new NetRequest(type);
        sessions.addElement(s);
        return s;
    }

    public static void runAll() {
        int index;
        NetRequest session;

        index = 0;

        // The size is read on each pass, so requests added during the loop are started as well.
        while (index < sessions.size()) {
            session = sessions.elementAt(index);
            session.start();
            index += 1;
        }
    }
}
