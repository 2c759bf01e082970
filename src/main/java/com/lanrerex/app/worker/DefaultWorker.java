/*
 * Runs one-shot app tasks that arrive as WorkManager requests carrying an Action string: incoming
 * push messages, storage and config changes, moving, deleting and exporting voice notes, SIM
 * checks, video downloads and diagnostic uploads. doWork picks a private handler by action and
 * turns its boolean into success or failure; unknown actions fail. Handlers report results through
 * EventManager events, VoicemailService UI events or SmsSender rather than through output data.
 * enqueuePushMessage is the only enqueue method here, and it chains an AppWorker APP_STARTED
 * request ahead of the push request.
 */
package com.lanrerex.app.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanrerex.app.utils.cache.SM_PreferenceVideoMessage;
import com.lanrerex.app.utils.cache.VideoFileCache;
import com.lanrerex.app.vnotes.FolderManager;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteTransfer;
import com.lanrerex.integration.app.CM_App;
import com.google.android.fcm.messages.VideoMessage;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.utils.ZipDumpUtil;

import java.util.List;

import app.config4.ConfigManager;
import app.events.EventManager;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import mms.VoicemailService;
import push.PushMessageType;
import sms.SmsMessage2;
import sms.SmsSender;
import app.telephony.ConfigSysProp;
import app.http.StringUtil;

public class DefaultWorker extends Worker {

    private static final String EXTRA_ACTION = "Action";

    private static final String ACTION_RECEIVED_PUSH_MESSAGE = "com.lanrerex.app.vnotes.RECEIVED_PUSH_MESSAGE";
    private static final String EXTRA_PUSH_MESSAGE_BODY = "push_message_body";
    /**
     * This key is read instead of push_message_body when fake SMS is enabled in ConfigManager,
     * while enqueuePushMessage writes only the real key.
     */
    private static final String EXTRA_FAKE_PUSH_MESSAGE_BODY = "String1";
    private static final String EXTRA_PUSH_MESSAGE_TIMESTAMP = "push_message_timestmap";
    private static final String EXTRA_PUSH_MESSAGE_SENDER = "push_message_sender";
    private static final String EXTRA_PUSH_MESSAGE_TYPE = "push_message_type";

    private static final String ACTION_STORAGE_STATE = "com.lanrerex.app.vnotes.STORAGE_STATE";
    private static final String ACTION_OMADM_PARAM_CHANGED = "com.lanrerex.app.vnotes.OMADM_PARAM_CHANGED";
    private static final String ACTION_FILE_SPACE_FREED = "com.lanrerex.app.vnotes.FILE_SPACE_FREED";

    private static final String ACTION_MOVE_VNOTES = "com.lanrerex.app.vnotes.action.MOVE_VNOTES";
    private static final String ACTION_DELETE_VNOTES = "com.lanrerex.app.vnotes.action.DELETE_VNOTES";
    private static final String ACTION_AUTO_EXPORT_VNOTES = "com.lanrerex.app.vnotes.action.AUTO_EXPORT_VNOTES";
    private static final String ACTION_CHECK_SIM_CHANGE = "com.lanrerex.app.vnotes.action.CHECK_SIM_CHANGE";
    private static final String ACTION_DOWNLOAD_VIDEO = "com.lanrerex.app.vnotes.action.DOWNLOAD_VIDEO";

    private static final String ACTION_WRITE_LOGS = "com.lanrerex.app.vnotes.ULOGS";
    private static final String ACTION_WRITE_DUMP = "com.lanrerex.app.vnotes.UDUMP";
    private static final String ACTION_WRITE_DUMP_NO_AMR = "com.lanrerex.app.vnotes.UDUMP_NO_AMR";

    private static final String EXTRA_FROM_DIR_ID = "from_dir_id";
    private static final String EXTRA_TO_DIR_ID = "to_dir_id";
    private static final String EXTRA_CURRENT_FOLDER = "current_folder";
    private static final String EXTRA_FOLDER_COUNT = "folder_count";

    private static final String EXTRA_CALLED_FROM = "called_from";
    private static final String EXTRA_VIDEO_MESSAGE_URL = "video_message_url";

    private Context context;

    public DefaultWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    /**
     * calledFrom is null when the key is absent and is passed on unchanged.
     */
    private void exportVnotes(Data inputData) {
        String calledFrom = inputData.getString(EXTRA_CALLED_FROM);

        VnoteHelper.migrateVnotes(calledFrom);
    }

    /**
     * Deletes every note listed for the source directory, but only when isSpecialVnote accepts the
     * id; a missing id defaults to 0. Success means the delete ran, even if zero notes were
     * removed.
     */
    private boolean deleteVnotes(Data inputData) {
        boolean success = false;
        int fromDirId = inputData.getInt(EXTRA_FROM_DIR_ID, 0);

        if (VnoteHelper.isSpecialVnote(fromDirId)) {
            List vnoteIds = VnoteTransfer.listVnoteIds(fromDirId);
            int deleted = VnoteHelper.deleteVnotes(this.getApplicationContext(), fromDirId, vnoteIds);
            success = true;
            DebugLog.logDebug(69, "deleted vnotes count: " + deleted);
        } else {
            DebugLog.logError(69, "deleting vnotes canceled, dir id is not valid");
        }

        return success;
    }

    /**
     * Downloads first, then updates the stored video record only when that record is marked for
     * download and names the same URL; a null or empty path sets the error flag but is still
     * saved. UI event 162 carries the path, which may be null, and is skipped only when no record
     * is stored.
     */
    private void downloadVideo(Data inputData) {
        String videoUrl = inputData.getString(EXTRA_VIDEO_MESSAGE_URL);

        String filePath = VideoFileCache.downloadVideo(this.context, videoUrl);

        SM_PreferenceVideoMessage videoPreference = SM_PreferenceVideoMessage.loadFromPreferences(this.context);
        if (videoPreference == null) {
            return;
        }

        VideoMessage videoMessage = videoPreference.getVideo();

        if (videoMessage.download && videoMessage.url.equals(videoUrl)) {
            if (filePath == null || filePath.isEmpty()) {
                videoPreference.setError(true);
            }

            videoPreference.setPath(filePath);

            SM_PreferenceVideoMessage.saveToPreferences(this.context, videoPreference);
        }

        VoicemailService.getInstance().sendUiEventWithData(
                162,
                0L,
                0L,
                filePath,
                true);
    }

    /**
     * Picks one of four VnoteTransfer moves by whether each id is external or internal; a valid id
     * that is neither leaves moved at 0. UI event 168 is sent even when the ids are rejected, with
     * a moved count of 0.
     */
    private boolean moveVnotes(Data inputData) {
        boolean success = false;

        int fromDirId = inputData.getInt(EXTRA_FROM_DIR_ID, 0);
        int toDirId = inputData.getInt(EXTRA_TO_DIR_ID, 0);
        int folderCount = inputData.getInt(EXTRA_FOLDER_COUNT, 0);
        int currentFolder = inputData.getInt(EXTRA_CURRENT_FOLDER, 0);

        int moved = 0;

        if (VnoteHelper.isSpecialVnote(fromDirId)
                && (VnoteHelper.isSpecialVnote(toDirId))) {
            if (VnoteHelper.isExternalDirectory(fromDirId)) {
                if (VnoteHelper.isExternalDirectory(toDirId)) {
                    moved = VnoteTransfer.moveAllExternalToExternal(fromDirId, toDirId);
                } else if (VnoteHelper.isInternalDir(toDirId)) {
                    moved = VnoteTransfer.moveAllExternalToInternal(fromDirId, toDirId);
                }
            } else if (VnoteHelper.isInternalDir(fromDirId)) {
                if (VnoteHelper.isExternalDirectory(toDirId)) {
                    moved = VnoteTransfer.moveAllInternalToExternal(fromDirId, toDirId);
                } else if (VnoteHelper.isInternalDir(toDirId)) {
                    moved = VnoteTransfer.moveAllInternalToInternal(fromDirId, toDirId);
                }
            }

            success = true;
        } else {
            DebugLog.logError(69, "moving vnotes canceled, dir ids are not valid");
        }

        VoicemailService.getInstance().sendUiEventWithData(
                168,
                fromDirId,
                toDirId,
                moved,
                true);

        DebugLog.logInfo(69, "doMoveVnotes() folderCount=" + folderCount + " currentFolder=" + currentFolder);
        // When the last folder finishes (for example currentFolder 3 of folderCount 3), custom
        // folders are deleted, and the pending flag is cleared only if that delete succeeds. A
        // folder count of 0 never triggers this.
        if (folderCount == currentFolder && folderCount != 0) {
            DebugLog.logInfo(69, "doMoveVnotes() folderCount==currentFolder > moving complete");
            if (FolderManager.getInstance().deleteAllFolders()) {
                DebugLog.logInfo(69, "doMoveVnotes() delete all custom folders successful");
                VnoteHelper.setDeleteCustomFoldersPending(false);
            }
        }

        // A move of zero notes returns false, so doWork reports failure even though the ids were
        // valid.
        return success && (moved > 0);
    }

    /**
     * Data1 and Data2 each default to 0 when missing and are forwarded as event 79.
     */
    private static void storageStateChanged(Data inputData) {
        int data1 = inputData.getInt("Data1", 0);
        int data2 = inputData.getInt("Data2", 0);
        EventManager.getInstance().postEvent(79, null, data1, data2);
    }

    /**
     * Returns false when push failure is being simulated or the body is blank, and true once the
     * message is handed to SmsSender. The type is decoded from a stored ordinal that defaults to
     * NONE; an ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
     */
    private static boolean handlePushMessage(Data inputData) {

        String pushMessageBody = inputData.getString(ConfigManager.getInstance().isFakeSmsEnabled() ? EXTRA_FAKE_PUSH_MESSAGE_BODY : EXTRA_PUSH_MESSAGE_BODY);
        PushMessageType pushType = PushMessageType.values()[inputData.getInt(EXTRA_PUSH_MESSAGE_TYPE, PushMessageType.NONE.ordinal())];
        String pushSenderAddress = inputData.getString(EXTRA_PUSH_MESSAGE_SENDER);
        boolean success = false;
        SmsMessage2 sms;
        if (VvmOverrideProperties.isSimulatingFailingToReceivePushMessages()) {
            DebugLog.logDebug(69, "Simulating failing to receive push messages, dropping '%s'", pushMessageBody);
        } else if (StringUtil.isBlank(pushMessageBody)) {
            VvmAnalytics.logIncomingSmsDropped("SMS_TEXT_EMPTY");
            DebugLog.logDebug(69, "%s Text Is empty", pushType);
        } else {
            success = true;
            DebugLog.logDebug(69, "%s: %s", pushType, pushMessageBody);
            sms = new SmsMessage2();
            sms.setBody(pushMessageBody);
            sms.setType(pushType);
            sms.setSender(pushSenderAddress);
            SmsSender.getInstance().dispatchReceive(sms);
        }
        return success;
    }

    private static void fileSpaceFreed() {
        EventManager eventMgr = EventManager.getInstance();
        eventMgr.removeEvents(52, null);
        eventMgr.postEvent(52, null , 0, 0);
    }

    /**
     * The type is stored by ordinal, so reordering PushMessageType changes how queued requests
     * decode. The push request runs only after the APP_STARTED request completes, which sets up
     * the alarm receiver and starts the lifecycle; because AppWorker always reports success, the
     * chain is not cut.
     */
    public static void enqueuePushMessage(final String payloadJson, final String senderAddress, final PushMessageType pushType, long stampTimeMs) {
        DebugLog.logInfo(69, "Enqueueing %s pushType %s senderAddress %s payload %s", ACTION_RECEIVED_PUSH_MESSAGE, pushType.name(), senderAddress, payloadJson);

        Data data = new Data.Builder()
                .putString(EXTRA_ACTION, ACTION_RECEIVED_PUSH_MESSAGE)
                .putString(DefaultWorker.EXTRA_PUSH_MESSAGE_BODY, payloadJson)
                .putLong(DefaultWorker.EXTRA_PUSH_MESSAGE_TIMESTAMP, stampTimeMs)
                .putString(DefaultWorker.EXTRA_PUSH_MESSAGE_SENDER, senderAddress)
                .putInt(DefaultWorker.EXTRA_PUSH_MESSAGE_TYPE, pushType.ordinal()).build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DefaultWorker.class).setInputData(data)
                .addTag(data.getString(EXTRA_ACTION)).build();

        WorkManager.getInstance(CM_App.getInstance())
                .beginWith(AppWorker.createAppStartedRequest())
                .then(request)
                .enqueue();
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean success;
        Data input = this.getInputData();
        String action = input.getString(EXTRA_ACTION);

        DebugLog.logDebug(69, "doWork action: %s UUID: %s", action, this.getId());

        // Each branch sets success, and handlers that return nothing count as successful.
        if (ACTION_RECEIVED_PUSH_MESSAGE.equals(action)) {
            success = handlePushMessage(getInputData());
        } else if (ACTION_STORAGE_STATE.equals(action)) {
            storageStateChanged(getInputData());
            success = true;
        } else if (ACTION_OMADM_PARAM_CHANGED.equals(action)) {
            ConfigSysProp.getInstance().reload();
            success = true;
        } else if (ACTION_FILE_SPACE_FREED.equals(action)) {
            fileSpaceFreed();
            success = true;
        } else if (ACTION_MOVE_VNOTES.equals(action)) {
            success = moveVnotes(getInputData());
        } else if (ACTION_DELETE_VNOTES.equals(action)) {
            success = deleteVnotes(getInputData());
        } else if (ACTION_AUTO_EXPORT_VNOTES.equals(action)) {
            exportVnotes(getInputData());
            success = true;
        } else if (ACTION_CHECK_SIM_CHANGE.equals(action)) {
            CM_App.checkSimChange(context);
            success = true;
        } else if (ACTION_DOWNLOAD_VIDEO.equals(action)) {
            downloadVideo(getInputData());
            success = true;
        } else if (ACTION_WRITE_LOGS.equals(action)) {
            success = ZipDumpUtil.uploadZipDumpSync(true, false);
        } else if (ACTION_WRITE_DUMP.equals(action)) {
            success = ZipDumpUtil.uploadZipDumpSync(false, false);
        } else if (ACTION_WRITE_DUMP_NO_AMR.equals(action)) {
            success = ZipDumpUtil.uploadZipDumpSync(false, true);
        } else {
            success = false;
        }
        DebugLog.logDebug(67, "doWork returning %s for action %s UUID: %s", success ? "success" : "failure", action, this.getId());
        // Failure is final for a one-time request: WorkManager does not retry it, and any work
        // chained after it does not run.
        return success ? Result.success() : Result.failure();
    }
}
