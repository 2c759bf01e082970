/*
 * Binds the transport hooks to string settings in column 0 and to the event bus, using event
 * 917505 as the start signal that onEvent turns into start(). Pushes that arrive before
 * provisioning are kept, only the latest MMS or SCH one, and replayed when event 31 reports that
 * the device is provisioned.
 */
package app.mms;

import app.logging.DebugLog;
import com.lanrerex.app.vnotes.VnoteManager;
import push.PushMessage;

public class ProvisionedMmsTransport extends MmsTransportBase {

    private PushMessage pendingPush;

    public ProvisionedMmsTransport() {
        this.transportType = TransportType.VVM_TRANS;
    }

    /**
     * The field is cleared after handle, so a kept push is replayed at most once.
     */
    private void processPendingPush() {
        if (pendingPush != null) {
            DebugLog.logDebug(33, "Processing pending SMS...");
            handle(pendingPush);
            pendingPush = null;
        }
    }

    @Override
    protected void registerListener() {
        this.eventBus.registerListener(917504, this);
    }

    @Override
    protected void clearEventState() {
        this.eventBus.removeEvents(917505, null);
    }

    @Override
    protected String defaultUrl() {
        // Falls back to the locator URL when setting 4864 has no value.
        return this.settings.getStringOr(4864, 0, VnoteManager.getVnoteMmsLocatorUrl());
    }

    @Override
    protected void notifyRequestStarted() {
        this.eventBus.postEvent(917505, null, 0, 0);
    }

    @Override
    protected String readSetting(final int settingId) {
        return this.settings.getStringOr(settingId, 0, "");
    }

    @Override
    protected void removeSetting(final int settingId) {
        this.settings.removeString(settingId, 0);
    }

    @Override
    protected void writeSetting(final int settingId, final String value, final Boolean otaOnly) {
        this.settings.putString(settingId, 0, value, otaOnly);
    }

    @Override
    protected void savePendingPush(final PushMessage pushMsg) {
        // Only MMS and SCH pushes are kept, and a newer one replaces an older one.
        if (pushMsg.getAppId().equals("MMS") || pushMsg.getAppId().equals("SCH")) {
            DebugLog.logDebug(33, "SMS has been saved for the later processing, when the device get provisioned...");
            pendingPush = pushMsg;
        }
    }

    @Override
    public void onEvent(final int msgType, final int arg1, final Object data, final int arg3, final int arg4) {
        switch (msgType) {
            case 31: {
                DebugLog.logDebug(33, "Received SYSTEM_EVENT_NEW_PROVISION_VALUES...");
                if (VnoteManager.isProvisioned()) {
                    DebugLog.logDebug(33, "Device is provisioned...");
                    processPendingPush();
                }
                break;
            }
            case 917505: {
                this.start();
                break;
            }
        }
    }
}
