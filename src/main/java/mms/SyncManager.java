package mms;

import java.nio.charset.StandardCharsets;

import app.dmm.DmConfig;
import app.dmm.DmService;

/**
 * Reports vnote status changes to the server through the device-management sync service, on
 * its vnote slot (3, path "vn/"): one record per change, keyed by the vnote id.
 */
public class SyncManager {
    private static final int VNOTE_SLOT = 3;

    private DmService service = null;

    public void start() {
        service = DmService.getInstance();
    }

    /**
     * A vnote timestamp was set: index is its slot in the vnote's timestamps (3 = first read),
     * time the value in seconds.
     */
    public void syncReadStatus(int index, int vnoteId, int dirId, int time) {
        send(vnoteId, index, dirId + "," + time);
    }

    /**
     * A vnote was removed from folder dirId.
     */
    public void syncDeleteStatus(int vnoteId, int dirId) {
        send(vnoteId, 0, Integer.toString(dirId));
    }

    private void send(int vnoteId, int status, String text) {
        if (service == null)
            start();
        DmConfig.Payload payload = new DmConfig.Payload();
        payload.key = Integer.toString(vnoteId);
        payload.status = status;
        payload.data = text.getBytes(StandardCharsets.US_ASCII);
        payload.length = payload.data.length;
        service.sendPayload(payload, VNOTE_SLOT);
    }
}
