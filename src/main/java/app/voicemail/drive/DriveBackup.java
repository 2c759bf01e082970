/*
 * Backs up voicemail attachments to Google Drive, reports the state of the last backup, and
 * restores voicemails from Drive into the local store, sending each outcome to an
 * SMGDriveController. A static start method builds an args Bundle, creates an instance and
 * requests an OAuth token. TokenCallback stores the token, validates it by building the Drive
 * client and the folder tree, and then starts BackupRunnable, RestoreRunnable or
 * BackupInfoRunnable on a thread of its own. Backup spreads the attachments over a thread pool of
 * upload tasks, checks the uploaded MD5s against a refreshed file cache, marks the voicemails
 * folder complete and prunes stale or duplicated files. Restore rebuilds each voicemail from an
 * audio file's appProperties and gathers its payloads by a shared voicemail key. The token, the
 * folder ids and the file cache are static fields, so every instance shares them.
 */
package app.voicemail.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.dallenia.common.utils.ContactUtils;
import com.dallenia.common.utils.GoogleAccountUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.StorageUtils;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.DateTimeFormats;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.common.voicemail.data.AbstractVoicemailAttachment;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayload;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;
import com.dallenia.smgdrive.SMGDriveController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class DriveBackup {

    /**
     * Keys of the Drive appProperties that the upload task writes on each uploaded file and that
     * downloadFolder reads back. o_vm_id groups all files of one voicemail, and the audio-only
     * keys are what restore uses to rebuild a voicemail.
     */
    private static final String APP_PROP_CREATE_DATE_KEY = "o_create_date";
    private static final String APP_PROP_VM_ID_KEY = "o_vm_id";
    private static final String APP_PROP_BODYPART_ID_KEY = "o_bodypart_id";
    private static final String APP_PROP_MIMETYPE_KEY = "o_mimetype";
    private static final String APP_PROP_AUDIO_DURATION_KEY = "o_audio_duration";
    private static final String APP_PROP_FROM_NUMBER_KEY = "o_from_number";
    private static final String APP_PROP_SENT_DATE_KEY = "o_sent_date";
    private static final String APP_PROP_PROVIDER_ID_KEY = "o_provider_id";
    private static final String APP_PROP_SOURCE_ID_KEY = "o_source_id";
    private static final String APP_PROP_HAS_CONTENT_KEY = "o_has_content";
    private static final String APP_PROP_IS_READ_KEY = "o_is_read";
    /**
     * Key for the normalized phone number. It is used in the args Bundle and as an appProperty on
     * every uploaded file, and its value also names the per-number folder.
     */
    private static final String APP_PROP_MDN_KEY = "mdn";
    /**
     * Folder-level appProperty on the voicemails folder. It is pending when the folder is created,
     * and becomes complete, together with a backupLastTimeMS stamp, after verifyFolder passes.
     */
    private static final String APP_PROP_BACKUPSTATE_KEY = "backupState";
    private static final String APP_PROP_BACKUPSTATE_COMPLETE = "complete";
    private static final String APP_PROP_BACKUPSTATE_PENDING = "pending";
    private static final String APP_PROP_BACKUPTIME_KEY = "backupLastTimeMS";
    /**
     * Drive client built by driveInit. Every Drive call in this class goes through it, so none of
     * them may run before driveInit has set it.
     */
    private Drive drive = null;
    private static final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Counts token retries in TokenCallback. While it is 0, exactly one re-request is allowed
     * after a token fails validation.
     */
    private int tokenRetryCount = 0;
    /**
     * Last state passed to setOperationState, for example authenticating, backup or
     * authentication_failure. reportBackupResult sends it to the listener again.
     */
    private String operationState;
    private final SMGDriveController listener;
    private final Bundle args;
    private final String mdn;
    /**
     * Attachments passed in through args by startBackup; null for restore and backupInfo
     * instances.
     */
    private ArrayList<AbstractVoicemailAttachment> attachments;
    /**
     * Attachments whose create or metadata update failed during upload. At the end of a backup
     * only their count is logged, and then the list is cleared.
     */
    private final List<AbstractVoicemailAttachment> retryAttachments = new ArrayList<>();
    /**
     * Maps each Drive file name to its attachment, for every attachment an upload task processed.
     * cleanupVoicemailsFolder deletes any Drive file whose name is missing here, so a file is kept
     * only if the current backup produced its name. It is concurrent because upload tasks write it
     * from several pool threads.
     */
    private final Map<String, AbstractVoicemailAttachment> localAttachmentNameToBackupVoicemailAttachmentMap = new ConcurrentHashMap<>();
    /**
     * OAuth access token shared by all instances. TokenCallback writes it and driveInit reads it
     * to build the credentials.
     */
    private static String authToken = "null";
    /**
     * Folder ids keyed by folder name (voicemail-backup, the mdn, voicemails). ensureFoldersExist
     * fills it and later queries read it; being static, the most recent driveInit sets it for
     * every instance.
     */
    private final static Bundle folderIds = new Bundle();
    /**
     * Drive files of the voicemails folder, keyed by file name. Each new instance replaces it with
     * an empty map and refreshDriveFilesCache fills it. When several files share a name, the last
     * one listed wins, which under the ascending modifiedTime order is the most recently modified.
     */
    private static Map<String, File> CACHED_DRIVE_FILES;
    private static final String VOICEMAIL_BACKUP_FOLDER_NAME = "voicemail-backup";
    private static final String VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME = "voicemails";
    private static final String APP_NAME = "VVM Drive";
    /**
     * The token expiry AccountManager puts in the result bundle of getAuthToken.
     */
    private static final String KEY_TOKEN_EXPIRY = "android.accounts.expiry";

    /**
     * Reads the mdn and the attachment list out of args; the unchecked cast holds because
     * startBackup stores an ArrayList there. Creating any instance discards the file cache that
     * earlier instances built.
     */
    private DriveBackup(SMGDriveController listener, Bundle args) {
        this.listener = listener;
        this.args = args;
        mdn = args.getString(APP_PROP_MDN_KEY);
        CACHED_DRIVE_FILES = new ConcurrentHashMap<>();
        attachments = (ArrayList<AbstractVoicemailAttachment>) args.getSerializable("attachments");
    }

    /**
     * Creates a Drive folder and returns its id, or null on any exception. A null parentFolderId
     * leaves the parent unset. metaDataMap becomes the folder's appProperties, which is how the
     * voicemails folder starts in pending state. Only the id field is asked back.
     */
    private String createFolder(String folderName, String parentFolderId, Map metaDataMap) {

        File namedFolder = new File();
        namedFolder.setName(folderName);
        namedFolder.setMimeType("application/vnd.google-apps.folder");
        if (parentFolderId != null) {
            namedFolder.setParents(Collections.singletonList(parentFolderId));
        }
        if (metaDataMap != null) {
            namedFolder.setAppProperties(metaDataMap);
        }
        try {
            File result = drive.files().create(namedFolder).setFields("id").execute();
            VvmLog.debug("createFolder - created folderName=" + folderName + " folderId=" + result.getId() + " parent=" + parentFolderId);
            return result.getId();

        } catch (IOException e) {
            VvmLog.error("createFolder - error folderName=" + folderName + " parent=" + parentFolderId + " exception=" + e.toString());
            return null;
        } catch (Exception e) {
            VvmLog.error("createFolder - error folderName=" + folderName + " parent=" + parentFolderId + " exception=" + e.toString());
            return null;
        }
    }

    /**
     * Builds an attachment's Drive file name as number_timestamp_md5.ext. For example, number 123,
     * timestamp 1000 and MD5 abc give 123_1000_abc, followed by the extension StorageUtils returns
     * for the mime type. Upload, verify and cache lookups all rely on the same attachment always
     * giving the same name.
     */
    private String buildFileName(Voicemail voicemail, String mimeType, String fileMD5) {

        return String.format("%s_%d_%s.%s", voicemail.getNumber(),
                voicemail.getTimestampMillis(), fileMD5, StorageUtils.getExtension(mimeType));
    }

    /**
     * Key shared by all files of one voicemail, in the form number_timestamp_id; for example 123,
     * 1000 and id 7 give 123_1000_7. Restore groups payloads by this key, and cleanup treats files
     * as duplicates only when it matches.
     */
    private String buildVoicemailKey(Voicemail voicemail) {
        return String.format("%s_%d_%d", voicemail.getNumber(),
                voicemail.getTimestampMillis(), voicemail.getId());
    }

    /**
     * Deletes a Drive file by id. When Drive throws an IOException it logs the error and returns
     * false.
     */
    private boolean deleteFile(String fileId) {

        try {
            drive.files().delete(fileId).execute();
            VvmLog.debug("deleteFile - deleted fileId=" + fileId);

        } catch (IOException e) {
            VvmLog.error("deleteFile - error fileId=" + fileId + " exception=" + e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Entry point for a backup: the attachment list travels through the args Bundle to the
     * constructor, and then token acquisition starts. The upload itself happens later in
     * BackupRunnable, so the returned instance is still working.
     */
    public static DriveBackup startBackup(SMGDriveController listener, String account, ArrayList<VoicemailAttachment> attachmentArrayList) {
        // start the auth for backup
        Bundle args = createArgs();
        args.putString("operation", "backup");
        args.putString("googleAccount", account);
        args.putSerializable("attachments", attachmentArrayList);
        DriveBackup driveBackup = new DriveBackup(listener, args);
        driveBackup.startAuth();

        return driveBackup;
    }

    /**
     * Entry point for a restore. No attachments are stored, and the work continues in
     * RestoreRunnable once the token arrives.
     */
    public static DriveBackup startRestore(SMGDriveController listener, String account) {
        // start the auth for restore
        Bundle args = createArgs();
        args.putString("operation", "restore");
        args.putString("googleAccount", account);
        DriveBackup driveBackup = new DriveBackup(listener, args);
        driveBackup.startAuth();

        return driveBackup;
    }

    /**
     * Never returns null. A "416 requested range not satisfiable" error is logged as a possible
     * zero-byte file and returns an empty array; any other IOException is thrown.
     */
    private byte[] downloadFileBytes(File driveFile) throws IOException {

        int cnt = 0;
        try {
            final OutputStream fileOutputStream = new ByteArrayOutputStream();
            // get the file from the google drive
            // and download to a byte[]
            drive.files().get(driveFile.getId()).executeMediaAndDownloadTo(fileOutputStream);
            // The stream is a ByteArrayOutputStream, so its size is the number of bytes Drive
            // delivered.
            cnt = ((ByteArrayOutputStream) fileOutputStream).size();
            VvmLog.debug("downloadFileBtyes - downloaded %d bytes for %s fileId=%s MD5=%s", cnt, driveFile.getName(), driveFile.getId(), driveFile.getMd5Checksum());
            return ((ByteArrayOutputStream) fileOutputStream).toByteArray();
        } catch (IOException e) {
            VvmLog.error("downloadFileBtyes error - fileId=%s fileName=%s %s", driveFile.getId(), driveFile.getName(), e);
            // The match is made on the lowercased message text. Only this status is swallowed and
            // turned into an empty array.
            if (e.getMessage().toLowerCase(Locale.ROOT).contains("416 requested range not satisfiable")) {
                VvmLog.error("downloadFileBtyes error - fileId=" + driveFile.getId() + " fileName=" + driveFile.getName() + " error=possible zero byte file");
            } else {
                throw e;
            }
            e.printStackTrace();
        }

        return new byte[0];
    }

    /**
     * Returns false only when the voicemails folder cannot be resolved. Problems with single files
     * are logged and skipped, but a failed download is thrown, so no voicemail is stored without
     * its payload and the restore reports failure. Each audio file yields one voicemail, and all
     * files sharing its o_vm_id become its payloads.
     */
    private boolean downloadFolder(String folderName) throws IOException {

        // get the destination folder information
        File parentDriveFolder = getVoicemailFolder();
        int cnt = 0;

        // folderName only appears in log lines; the folder that is actually read comes from
        // getVoicemailFolder.
        if (parentDriveFolder != null) {
            // The last backup time is read for the log only; a folder that never completed a
            // backup has no value here.
            String lastBackupTime = parentDriveFolder.getAppProperties().get(APP_PROP_BACKUPTIME_KEY);
            VvmLog.debug("downloadVoicemails - %s lastBackupTime %s", folderName, TextUtils.isEmpty(lastBackupTime) ? "never" : lastBackupTime);
        } else {
            VvmLog.error("downloadVoicemails - %s folder not found", folderName);
            return false;
        }

        // get list of files in drive folder
        List<File> driveFileList = findFiles("'" + parentDriveFolder.getId() + "' in parents");
        // get list of audio files in drive folder
        List<File> driveFileListAmr = driveFileList.stream().filter(a -> a.getMimeType().toLowerCase(Locale.ROOT).contains("audio/")).collect(Collectors.toList());
        // Only audio files start a voicemail. Text and other payloads are found later through
        // their o_vm_id.
        VvmLog.debug("downloadVoicemails - found %d audio files", cnt = driveFileListAmr.size());

        if (!driveFileListAmr.isEmpty()) {
            for (File driveFileAmr : driveFileListAmr) {

                // get the other information
                Voicemail newVoicemail;
                try {
                    // Rebuilds the voicemail from the audio file's extended appProperties, which
                    // upload writes only for audio mime types. A missing or unparsable sent date
                    // or duration throws, and the file is skipped.
                    newVoicemail = VoicemailImpl.createEmptyBuilder()
                            .setTimestamp(Long.parseLong(driveFileAmr.getAppProperties().get(APP_PROP_SENT_DATE_KEY)))
                            .setNumber(driveFileAmr.getAppProperties().get(APP_PROP_FROM_NUMBER_KEY))
                            .setDuration(Long.parseLong(driveFileAmr.getAppProperties().get(APP_PROP_AUDIO_DURATION_KEY)))
                            .setSourceId(driveFileAmr.getAppProperties().get(APP_PROP_SOURCE_ID_KEY))
                            .setSourcePackage(driveFileAmr.getAppProperties().get(APP_PROP_PROVIDER_ID_KEY))
                            .setIsRead(Boolean.parseBoolean(driveFileAmr.getAppProperties().get(APP_PROP_IS_READ_KEY)))
                            .build();
                } catch (Exception e) {
                    VvmLog.error("downloadVoicemails - error creating newVoicemail driveFileAmr=" + driveFileAmr.getName() + ", continue to next file " + "exception=" + e);
                    e.printStackTrace();
                    continue;
                }

                // does it exist in local db
                if (!listener.getBackupRequest().isVoicemailDuplicated(newVoicemail)) {
                    // get the voicemail id and all associated payloads
                    List<File> filteredDriveFileList = driveFileList.stream().filter(a -> a.getAppProperties().get(APP_PROP_VM_ID_KEY).equalsIgnoreCase(driveFileAmr.getAppProperties().get(APP_PROP_VM_ID_KEY))).collect(Collectors.toList());
                    // filteredDriveFileList holds every file in the folder whose o_vm_id equals
                    // this audio file's, compared case-insensitively. It includes the audio file
                    // itself, so the payloads cover the audio and any transcription.
                    List<VoicemailPayload> voicemailPayloads = new ArrayList<>();

                    for (File driveFile : filteredDriveFileList) {

                        try {
                            // get the file bytes
                            byte[] driveFileBytes = downloadFileBytes(driveFile);
                            // Create date, mime type and body part number come from the common
                            // appProperties set on every uploaded file.
                            long createDate = Long.parseLong(driveFile.getAppProperties().get(APP_PROP_CREATE_DATE_KEY));
                            String mimeType = driveFile.getAppProperties().get(APP_PROP_MIMETYPE_KEY);
                            String bodyPartNumber = driveFile.getAppProperties().get(APP_PROP_BODYPART_ID_KEY);

                            VvmLog.debug("downloadVoicemails - adding payload type %s for voicemail %s_%d", mimeType, newVoicemail.getNumber(), newVoicemail.getTimestampMillis());
                            // build the payload array
                            voicemailPayloads.add(new VoicemailPayloadImpl(createDate, mimeType, driveFileBytes, newVoicemail.getSourceId(), bodyPartNumber));

                            // copy the text to voicemail object
                            if ("text/plain".equals(mimeType) && (driveFileBytes != null) && (driveFileBytes.length > 0))
                                newVoicemail = VoicemailImpl.createCopyBuilder(newVoicemail).setVttTranscription(new String(driveFileBytes)).build();

                        } catch (IOException e) {
                            // An IOException from a download is rethrown out of downloadFolder and
                            // ends the whole restore. Any other exception only drops this one
                            // payload.
                            throw e;
                        } catch (Exception e) {
                            VvmLog.error("downloadVoicemails - attachment exception " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // match contact details
                    ContactUtils.ContactInfo myContactInfo = ContactUtils.getContactInfo(newVoicemail.getNumber());
                    // The contact name comes from local contacts by number. It replaces the stored
                    // name only when it is non-empty and different.
                    if ((myContactInfo != null) && !TextUtils.isEmpty(myContactInfo.getDisplayName())) {
                        if (!myContactInfo.getDisplayName().equals(newVoicemail.getContactName())) {
                            newVoicemail = VoicemailImpl.createCopyBuilder(newVoicemail).setContactName(myContactInfo.getDisplayName()).build();
                        }
                    }

                    // add to the local db
                    VvmLog.debug("downloadVoicemails - inserting %d voicemail payload(s) for voicemail from %s sent time %d", voicemailPayloads.size(), newVoicemail.getNumber(), newVoicemail.getTimestampMillis());
                    // Insertion is left to the listener's backup request, with all payloads
                    // gathered above. A voicemail already present locally never reaches this
                    // point.
                    listener.getBackupRequest().insertBackupVoicemail(newVoicemail, voicemailPayloads);
                } else
                    VvmLog.debug("downloadVoicemails - voicemail already exists, skipping %s", driveFileAmr.getName());
            }
        } else
            VvmLog.debug("downloadVoicemails - no audio files found in %s", folderName);
        // Returns true even when no audio files were found or some were skipped.
        return true;
    }

    private boolean downloadVoicemails() throws IOException {

        // Restore reads only the voicemails folder.
        return downloadFolder(VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME);
    }

    /**
     * Builds the Drive client from the static token, makes sure the folder tree exists and
     * refreshes the file cache. It is synchronized on the class because ensureFoldersExist writes
     * the static folderIds and cache. It runs once when the token is validated and again at the
     * start of each runnable, so each run works against freshly resolved folders.
     */
    private boolean driveInit() throws GeneralSecurityException, IOException {

        synchronized (DriveBackup.class) {
            final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();

            // A rejected token makes the folder lookups in ensureFoldersExist fail;
            // findOrCreateFolder turns that into null, so driveInit returns false.
            com.google.auth.oauth2.GoogleCredentials googleCredentials = com.google.auth.oauth2.GoogleCredentials.create(new com.google.auth.oauth2.AccessToken(authToken, null));
            com.google.auth.http.HttpCredentialsAdapter credentialInitializer = new com.google.auth.http.HttpCredentialsAdapter(googleCredentials);

            VvmLog.debug("driveInit - Creating Drive service");

            // The root URL is whatever VvmOverrideProperties.getDriveRootUrl returns when given
            // Drive's default root URL.
            final Drive driveService = new Drive.Builder(httpTransport, jsonFactory, credentialInitializer).setApplicationName(APP_NAME).setRootUrl(VvmOverrideProperties.getDriveRootUrl(Drive.DEFAULT_ROOT_URL)).build();
            drive = driveService;

            if (driveService != null) {
                VvmLog.debug("driveInit - drive service created");
                return ensureFoldersExist();

            } else
                VvmLog.error("driveInit - error driveService is null");
        }
        return false;
    }

    /**
     * Finds or creates the three-level tree voicemail-backup / mdn / voicemails and stores each id
     * in folderIds under its folder name. It returns false at the first level that cannot be
     * resolved. The top-level search has no parent clause, so a voicemail-backup folder anywhere
     * in the account matches. Only a newly created voicemails folder gets the pending metadata; an
     * existing one keeps its state.
     */
    private boolean ensureFoldersExist() throws IOException {
        String folderName = null;
        String parentFolderId = null;

        VvmLog.debug("ensureFoldersExists checking if folder '%s' exists", folderName = VOICEMAIL_BACKUP_FOLDER_NAME);

        if ((parentFolderId = findOrCreateFolder(folderName, true, null, null)) == null) {
            VvmLog.error("ensureFoldersExists - error parentFolderId=" + parentFolderId);
            return false;
        } else
            folderIds.putString(folderName, parentFolderId);

        VvmLog.debug("ensureFoldersExists checking if folder '%s' exists", folderName = mdn);

        if ((parentFolderId = findOrCreateFolder(folderName, true, parentFolderId, null)) == null) {
            VvmLog.error("ensureFoldersExists - error mdnFolderId=" + parentFolderId);
            return false;
        } else
            folderIds.putString(folderName, parentFolderId);

        VvmLog.debug("ensureFoldersExists checking if folder '%s' exists", folderName = VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME);

        if ((parentFolderId = findOrCreateFolder(folderName, true, parentFolderId, buildFolderMetadata(false))) == null) {
            VvmLog.error("ensureFoldersExists - error folderId=" + parentFolderId);
            return false;
        } else
            folderIds.putString(folderName, parentFolderId);

        // The cache has to be filled here because upload tasks check it to choose between creating
        // a file, updating its metadata or skipping it.
        refreshDriveFilesCache();
        VvmLog.debug("ensureFoldersExists out");
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // startup
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * First step is to get an OAUTH token
     */
    private void startAuth() {
        // Everything after this step is driven by the token callbacks.
        getAuthToken();
    }

    /**
     * Entry point for reading backup status. BackupInfoRunnable delivers the result through
     * onBackupInfoComplete.
     */
    public static DriveBackup startBackupInfo(SMGDriveController listener, String account) {

        // start the auth for backup info
        Bundle args = createArgs();
        args.putString("operation", "backupInfo");
        args.putString("googleAccount", account);
        DriveBackup driveBackup = new DriveBackup(listener, args);
        driveBackup.startAuth();

        return driveBackup;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // backup
    //////////////////////////////////////////////////////////////////////////////////////////

    private List<File> findFiles(String query) throws IOException {

        // Runs a Drive query that always excludes trashed files and returns every page of results.
        // An empty query lists every untrashed file, and for example "'X' in parents" becomes "'X'
        // in parents and trashed=false". Pages of 300 are ordered by modifiedTime ascending, so
        // index 0 of any result is the least recently modified file. Errors are logged and
        // rethrown.
        List<File> driveFiles = new ArrayList<>();

        try {
            // make sure we only query files that are not trashed
            String fileTrashedClause = " trashed=false";

            // only add query if there is a request for more than just not trashed.
            if (!query.isEmpty())
                fileTrashedClause = query + " and" + fileTrashedClause;

            // fields retrieved for each file
            String fields = "nextPageToken, files(id, name, version, createdTime, modifiedTime, originalFilename, md5Checksum, appProperties, parents, mimeType)";
            // set the query parameters and search the files on the drive service
            String pageToken = null;

            do {
                FileList result = drive.files().list().setQ(fileTrashedClause).setSpaces("drive").setFields(fields).setPageToken(pageToken).setPageSize(300).setOrderBy("modifiedTime asc").execute();

                // The loop ends when Drive returns no next page token.
                driveFiles.addAll(result.getFiles());
                pageToken = result.getNextPageToken();
            } while (pageToken != null);

            VvmLog.debug("find query: " + query + " count=" + driveFiles.size() + " files=" + driveFiles);

        } catch (IOException e) {
            VvmLog.error("find query IOException: %s %s", query, e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            VvmLog.error("find query Exception: %s %s", query, e.getMessage());
            e.printStackTrace();
            throw e;
        }
        return driveFiles;
    }

    /**
     * Returns null when no file with exactly that name was in the voicemails folder at the last
     * cache refresh.
     */
    private File getCachedFile(String filename) {

        return CACHED_DRIVE_FILES.get(filename);
    }

    /**
     * Returns the id of the folder named folderName under parentFolderId, or anywhere when
     * parentFolderId is null. If none is found it creates one when allowed, and otherwise returns
     * null. If several are found it keeps the least recently modified and renames each other one
     * to name_i; three matches keep the first and become name_1 and name_2. Any exception,
     * including one from findFiles, is logged and gives null.
     */
    private String findOrCreateFolder(String folderName, boolean createIfNotFound, String parentFolderId, Map metaDataMap) throws IOException {

        if (TextUtils.isEmpty(folderName)) {
            VvmLog.error("findOrCreateFolder createFolder name is null");
            return null;
        }

        String result = null;
        String query = "";
        try {
            // find parent folder
            if (parentFolderId != null) {
                query = String.format("'%s' in parents and name='%s' and mimeType='application/vnd.google-apps.folder'", parentFolderId, folderName);
            } else {
                query = String.format("name='%s' and mimeType='application/vnd.google-apps.folder'", folderName);
            }
            VvmLog.debug("findOrCreateFolder: find query " + query);

            List<File> folderList = findFiles(query);

            // if the folder does not exist create it and return the new folder Id.
            if (folderList.size() == 0 && createIfNotFound) {
                VvmLog.debug("findOrCreateFolder creating folder '%s' in parent '%s'", folderName, parentFolderId);

                result = createFolder(folderName, parentFolderId, metaDataMap);

            } else
                // if it was found then return the found folder's id
                if (folderList.size() >= 1) {

                    // we found more than one folder with the same name
                    if (folderList.size() > 1) {
                        FirebaseEvents.logMultipleFolderError(folderList.size(), folderName);
                        for (int i = 1; i < folderList.size(); i++) {
                            String newName = folderName + "_" + i;
                            VvmLog.error("Renaming duplicate folder '%s' '%s' to '%s'", folderList.get(i).getName(), folderList.get(i).getId(), newName);
                            // rename all but the first (i.e. 0)
                            renameFolder(folderList.get(i), newName);
                        }

                    }
                    result = folderList.get(0).getId();
                    VvmLog.debug("findOrCreateFolder found %d folder(s) named '%s' in parent '%s' folderid '%s'", folderList.size(), folderName, parentFolderId, result);

                } else {
                    VvmLog.error("findOrCreateFolder - found %d '%s' folders and createFolder is %s", folderList.size(), folderName, createIfNotFound);
                    return null;
                }

        } catch (Exception e) {
            VvmLog.error("findOrCreateFolder Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends a name change that carries the folder's own appProperties, so the renamed duplicate
     * keeps its metadata. A failure is only logged.
     */
    private void renameFolder(File folder, String newFolderName) {

        File namedFolder = new File();
        namedFolder.setName(newFolderName);
        namedFolder.setAppProperties(folder.getAppProperties());

        if (!TextUtils.isEmpty(updateFileMetadata(folder.getId(), namedFolder)))
            VvmLog.debug("renameFolder: renamed folder %s to '%s'", folder, newFolderName);
        else
            VvmLog.error("renameFolder: error renaming folder renamed folder %s to '%s' %s", folder.getId(), newFolderName);
    }

    /**
     * Fetches only the storageQuota field and returns null on any exception.
     */
    private About getAboutDrive() {
        About about = null;
        try {
            about = drive.about().get().setFields("storageQuota").execute();
            VvmLog.debug("getAboutDrive about=" + about);

        } catch (Exception e) {
            VvmLog.error("getAboutDrive - error exception=" + e);
            e.printStackTrace();
        }
        return about;
    }

    private ArrayList<AbstractVoicemailAttachment> getAttachmentList() {

        // Backup instances carry the list. On other instances this throws NullPointerException,
        // which BackupRunnable's outer catch reports as a failure.
        return Objects.requireNonNull(attachments, "getAttachmentList error attachments cannot be null");
    }

    /**
     * Cuts the list into threadCount contiguous subList views for the upload tasks, and the last
     * piece takes the remainder. For example, 10 attachments and 3 threads give [0,3), [3,6) and
     * [6,10). Lists of 9 or fewer stay in one piece and run as a single task. The pieces are views
     * of attachmentList, so the list must not change structurally while the tasks run.
     */
    private List<List<AbstractVoicemailAttachment>> splitAttachmentList(int threadCount, ArrayList<AbstractVoicemailAttachment> attachmentList) {
        List<List<AbstractVoicemailAttachment>> subLists = new ArrayList<>();
        int batchSize = attachmentList.size() / threadCount;
        // With more than 9 items and at most 5 threads, batchSize is at least 2, so no piece is
        // empty; for example 10 / 5 = 2.
        int fileThreshold = 9;

        if (attachmentList.size() > fileThreshold)
            for (int i = 0; i < threadCount; i++) {
                if (i == threadCount - 1) {
                    subLists.add(attachmentList.subList(batchSize * i, attachmentList.size()));
                    VvmLog.debug("getAttachmentSubLists - add lastList range=[" + (batchSize * i) + "," + (attachmentList.size() - 1) + ")");
                } else {
                    subLists.add(attachmentList.subList(batchSize * i, ((i + 1) * batchSize)));
                    VvmLog.debug("getAttachmentSubLists - add list range=[" + (batchSize * i) + "," + (((i + 1) * batchSize) - 1) + ")");
                }
            }
        else {
            subLists.add(attachmentList);
            VvmLog.debug("getAttachmentSubLists - add all from attachmentList, fileThreshold=" + fileThreshold);
        }

        VvmLog.debug("getAttachmentSubLists - attachmentListSize=" + attachmentList.size() + " batchSize=" + batchSize + " subListsSize=" + subLists.size() + " threads=" + threadCount);
        return subLists;
    }

    /**
     * Finds the account named in args and asks GoogleAccountUtils for a Drive token, passing the
     * three callbacks. If no account matches, the listener is told of an authentication failure at
     * once. TokenCallback calls this again for its single retry.
     */
    private void getAuthToken() {

        VvmLog.debug("getAuthToken - using smgPropsBundle supplied googleAccount=" + args.getString("googleAccount"));
        Account driveAccount = GoogleAccountUtils.findGoogleAccount(args
                .getString("googleAccount"));

        if (driveAccount != null) {
            VvmLog.debug("getAuthToken - found, account=" + driveAccount.name
                    + " type=" + driveAccount.type);
            setOperationState("authenticating");
            GoogleAccountUtils.requestDriveAuthToken(driveAccount,
                    new TokenCallback(), new ErrorCallback(),
                    new TokenValidator());
        } else {
            VvmLog.error("getAuthToken account error - no Google accounts found");
            setOperationState("authentication_failure");
            listener.onAuthFailure(
                    "getAuthToken account error - no Google accounts found",
                    getOperation());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // others
    //////////////////////////////////////////////////////////////////////////////////////////

    public static String getMdn() {
        // The device number, possibly replaced by an override, formatted to E.164. The result
        // names the per-number folder.
        return PhoneNumberNormalizer.getInstance().formatNumberToE164(VvmOverrideProperties.getBackupRestoreMdnOverride(PhoneNumberNormalizer.getMdn()));
    }

    private static String getPrefKey() {
        // Preference key for the backup timestamp: the E.164 number followed by the SIM MCC/MNC
        // and group id level 1, so a different number or SIM reads a different stored value.
        return PhoneNumberNormalizer.getInstance().formatNumberToE164(VvmOverrideProperties.getBackupRestoreMdnOverride(PhoneNumberNormalizer.getMdn())) + PhoneNumberNormalizer.getSimMccMnc() + PhoneNumberNormalizer.getGroupIdLevel1();
    }

    /**
     * Every args Bundle starts with the mdn. An empty mdn is only logged here, but it then fails
     * the mdn step in ensureFoldersExist, because findOrCreateFolder rejects empty names.
     */
    private static Bundle createArgs() {

        Bundle args = new Bundle();

        args.putString(APP_PROP_MDN_KEY, getMdn());

        if (TextUtils.isEmpty(args.getString(APP_PROP_MDN_KEY)))
            VvmLog.error("Backup: APP_PROP_MDN_KEY is empty" + args.getString(APP_PROP_MDN_KEY));
        else
            VvmLog.debug("Backup: set APP_PROP_MDN_KEY to " + args.getString(APP_PROP_MDN_KEY));


        return args;
    }

    /**
     * Builds the status Bundle. storage_limit and storage_usage are added only when both quota
     * values are present; backupVoicemailCount, backupLastTimeMS and backupState come from the
     * voicemails folder. success stays false unless that folder is found, and a missing folder
     * still returns the quota values.
     */
    private Bundle getLastBackupInfo() throws IOException {

        // create return Bundle
        Bundle lastBackupInfo = new Bundle();
        lastBackupInfo.putBoolean("success", false);

        // get the storage info and add it to the bundle
        About driveAbout = getAboutDrive();
        if ((driveAbout != null) && (driveAbout.getStorageQuota().getLimit() != null) && (driveAbout.getStorageQuota().getUsage() != null)) {
            lastBackupInfo.putLong("storage_limit", driveAbout.getStorageQuota().getLimit());
            lastBackupInfo.putLong("storage_usage", driveAbout.getStorageQuota().getUsage());
        }

        int voicemailCount;
        String lastBackupTime;
        String backupState;

        // get the voicemail information
        File parentDriveFolder = getVoicemailFolder();
        if (parentDriveFolder != null) {
            lastBackupTime = parentDriveFolder.getAppProperties().get(APP_PROP_BACKUPTIME_KEY);
            backupState = parentDriveFolder.getAppProperties().get(APP_PROP_BACKUPSTATE_KEY);
            voicemailCount = getLastBackupVoicemailCount();

            lastBackupInfo.putInt("backupVoicemailCount", voicemailCount);
            lastBackupInfo.putString(APP_PROP_BACKUPTIME_KEY, lastBackupTime);
            lastBackupInfo.putString(APP_PROP_BACKUPSTATE_KEY, backupState);
            lastBackupInfo.putBoolean("success", true);

            VvmLog.debug("getLastBackupInfo - voicemail lastBackupTime %s backupState %s voicemailCount %d", lastBackupTime, backupState, voicemailCount);
        } else
            VvmLog.error("getLastBackupInfo - no %s folder found", "voicemails");

        return lastBackupInfo;
    }

    private int getLastBackupVoicemailCount() throws IOException {
        int amount = 0;
        // get amount of audio files instead of text files because if there is an error with download of the text file we would see a count different to number in restore client
        List<File> filteredFiles = findFiles("'" + folderIds.get(VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME) + "' in parents and mimeType contains 'audio/'");
        amount = filteredFiles.size();
        VvmLog.debug("getLastBackupVoicemailCount returning %d files. Drive debug info - audioFiles=%s", amount, filteredFiles);
        return amount;
    }

    /**
     * Reads the stored timestamp for the selected Google account and this SIM's preference key.
     * hasBackup treats any value above 0 as an existing backup.
     */
    public static long getBackupTimestamp() {
        return PreferenceStore.getSmgdriveLastRestoreTime(PreferenceStore
                .getSmgdriveSelectedGoogleAccount(), getPrefKey());
    }

    /**
     * Uses 5 threads on devices reporting more than 5 processors, otherwise 3, and 1 when
     * singleThread is set; for example 8 processors give 5 and 4 give 3.
     */
    private int getThreadCount(boolean singleThread) {

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int threadCount = availableProcessors > 5 ? 5 : 3;

        if (singleThread)
            threadCount = 1;

        VvmLog.debug("getThreadCount - CPUs available=" + availableProcessors + " using threads=" + threadCount);
        return threadCount;
    }

    /**
     * One upload task per sublist, so the pool never runs more tasks than it has threads.
     */
    private List<Callable<Boolean>> createUploadTasks(List<List<AbstractVoicemailAttachment>> subLists) {
        List<Callable<Boolean>> callableTasks = new ArrayList<>();
        for (List<AbstractVoicemailAttachment> subList : subLists)
            callableTasks.add(createUploadTask(subList));

        return callableTasks;
    }

    /**
     * Looks the voicemails folder up again by name under the mdn folder, so its current
     * appProperties are read rather than relying on the cached id. It returns null unless
     * driveInit has stored both ids. With several matches, the least recently modified is used.
     */
    private File getVoicemailFolder() throws IOException {

        String folderName = VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME;
        String mdnFolderId = (String) folderIds.get(mdn);
        if (mdnFolderId == null) {
            VvmLog.error("getVoicemailFolder - mdnFolderId=" + mdnFolderId);
            return null;
        } else if ((String) folderIds.get(folderName) == null) {
            VvmLog.error("getVoicemailFolder - voicemailFolderId=" + null);
            return null;
        }

        String query = "'" + mdnFolderId + "'" + " in " + "parents and name=" + "'" + folderName + "'";
        List<File> folderList = findFiles(query);
        if (folderList.size() > 0) {
            if (folderList.size() != 1)
                VvmLog.error("getVoicemailFolder - found %d %s folders choosing oldest folder id %s", folderList.size(), folderName, folderList.get(0));
            return folderList.get(0);
        } else
            VvmLog.error("getVoicemailFolder - no folders found");
        return null;
    }

    /**
     * Folder metadata for the voicemails folder: complete plus the current time as
     * backupLastTimeMS, or pending on its own.
     */
    private Map buildFolderMetadata(boolean backupComplete) {

        Map metadata = new HashMap();
        if (backupComplete) {
            metadata.put(APP_PROP_BACKUPTIME_KEY, String.valueOf(System.currentTimeMillis()));
            metadata.put(APP_PROP_BACKUPSTATE_KEY, APP_PROP_BACKUPSTATE_COMPLETE);
        } else
            metadata.put(APP_PROP_BACKUPSTATE_KEY, APP_PROP_BACKUPSTATE_PENDING);

        return metadata;
    }

    public static boolean hasBackup() {
        return getBackupTimestamp() > 0;
    }

    /**
     * Validation runs a full driveInit, so a valid token also leaves the Drive client and folder
     * tree ready. Any exception counts as invalid.
     */
    private boolean isTokenValid() {
        try {
            VvmLog.debug("isTokenValid calling driveInit");
            return driveInit();
        } catch (Exception e) {

            VvmLog.error("isTokenValid error " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every state change is pushed to the listener immediately.
     */
    private void setOperationState(String newState) {
        VvmLog.debug("setCurrentOperationState: %s", newState);
        operationState = newState;
        listener.onCurrentOperationState(newState);
    }

    /**
     * Writes the timestamp that getBackupTimestamp and hasBackup read, under the same account and
     * preference key.
     */
    public static void setBackupTimestamp(long timestamp) {
        PreferenceStore.setSmgdriveLastRestoreTime(PreferenceStore
                .getSmgdriveSelectedGoogleAccount(), getPrefKey(), timestamp);
    }

    /**
     * Changes only the appProperties of the voicemails folder. A failed update is logged inside
     * updateFileMetadata and otherwise ignored.
     */
    private void updateVoicemailsFolderState(boolean backupState) {

        String folderId = (String) folderIds.get(VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME);
        Map metaDataMap = buildFolderMetadata(backupState);
        File namedFolder = new File();
        namedFolder.setAppProperties(metaDataMap);
        updateFileMetadata(folderId, namedFolder);
    }

    /**
     * Each runnable gets a new thread named after this class.
     */
    private void startThread(Runnable runnable) {

        VvmLog.debug("startThread - runnable=" + runnable.toString());
        Thread newThread = new Thread(runnable);
        newThread.setName(this.getClass().getSimpleName());
        newThread.start();
    }

    /**
     * Adds every untrashed file of the voicemails folder to the cache by name. Entries are only
     * added or overwritten here, never removed, so a name deleted on Drive since the instance
     * started can remain.
     */
    private void refreshDriveFilesCache() throws IOException {
        List<File> filteredFiles = findFiles("'" + folderIds.get(VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME) + "' in parents");
        for (File f : filteredFiles)
            CACHED_DRIVE_FILES.put(f.getName(), f);

        VvmLog.debug("updateDriveFilesCache - updated CACHED_DRIVE_FILES with %d files", CACHED_DRIVE_FILES.size());
    }

    /**
     * Sends the given metadata for fileId and returns the id Drive sends back, or null on any
     * exception. Callers treat null as failure.
     */
    private String updateFileMetadata(String fileId, File namedFile) {

        try {
            File file = drive.files().update(fileId, namedFile).execute();
            VvmLog.debug("updateMetaData (metadata) - updated fileId=" + file.getId());
            return file.getId();
        } catch (Exception e) {
            VvmLog.error("updateMetaData - error exception=" + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a task that uploads one sublist. For each attachment that has a voicemail and a mime
     * type, it records the Drive name in the shared map and builds appProperties. With no cached
     * file, or a cached file whose MD5 differs, it deletes any stale copy and creates a new file
     * in the voicemails folder. With a matching MD5, it updates the metadata only when the read
     * flag or the voicemail key changed. Failures are added to retryAttachments.
     */
    private Callable createUploadTask(List<AbstractVoicemailAttachment> attachmentList) {

        Callable uploadTask = () -> {

            // get the attachment list and ensure it is valid
            Objects.requireNonNull(attachmentList, "uploadFiles error attachmentList cannot be null");

            String folderName = VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME;
            int fileCount = 0;
            for (AbstractVoicemailAttachment attachment : attachmentList) {

                // skip the attachment if its voicemail can't be found
                Voicemail voicemail = attachment.getVoicemail();

                if (voicemail == null) {
                    // Skipped attachments never enter the name map, so cleanupVoicemailsFolder
                    // deletes any Drive copy of them.
                    VvmLog.error("uploadFiles - Voicemails for %d not found for attachment %d", attachment.getVmId(), attachment.getId());
                    continue;
                } else if (TextUtils.isEmpty(attachment.getMimeType())) {
                    VvmLog.error("uploadFiles - skipping attachment %d for voicemail %d does not have a mime type, filePath %s", attachment.getId(), attachment.getVmId(), attachment.getFilePath());
                    continue;
                }

                // create cloud file
                File namedFile = new File();

                // get the file name and progress it
                String attachmentSource;
                if (TextUtils.isEmpty(attachment.getFilePath()))
                    attachmentSource = "byte array";
                else
                    attachmentSource = new java.io.File(attachment.getFilePath()).getName();

                // fileCount is local to the task, so progress counts within one sublist;
                // fileCount=2/4 is the second of this task's four files.
                String fileNumberOutOfTotal = "fileCount=" + ++fileCount + "/" + attachmentList.size();
                String threadId = "threadId=" + Thread.currentThread().getId();
                VvmLog.debug("uploadFiles " + fileNumberOutOfTotal + " " + threadId + " item=" + attachmentSource);

                // get MD5 to use as a postfix and build filename
                String attachmentMd5Checksum = attachment.getMd5Checksum();
                String newFileName = buildFileName(voicemail, attachment.getMimeType(), attachmentMd5Checksum);

                // A repeated name means two attachments share number, timestamp, MD5 and
                // extension, and the later one replaces the earlier in the map.
                if (localAttachmentNameToBackupVoicemailAttachmentMap.get(newFileName) != null)
                    VvmLog.error("uploadFiles found duplicate uniqueFilename in local attachmentList %s", newFileName);

                localAttachmentNameToBackupVoicemailAttachmentMap.put(newFileName, attachment);
                namedFile.setName(newFileName);
                namedFile.setMimeType(attachment.getMimeType());

                // add the application metadata properties - these are name/value pairs
                String vmID = buildVoicemailKey(voicemail);

                Map<String, String> metaDataProps = new HashMap<>();

                metaDataProps.put(APP_PROP_CREATE_DATE_KEY, String.valueOf(attachment.getCreateDate()));
                metaDataProps.put(APP_PROP_VM_ID_KEY, vmID);
                metaDataProps.put(APP_PROP_BODYPART_ID_KEY, attachment.getBodyPartNumber());
                metaDataProps.put(APP_PROP_MIMETYPE_KEY, attachment.getMimeType());
                metaDataProps.put(APP_PROP_MDN_KEY, mdn);

                // create the pieces required to compare attachments
                File cachedDriveFile = getCachedFile(newFileName);
                // The same name with a different MD5 means the local content changed after the
                // copy on Drive was made.
                boolean localAndDriveMd5Mismatch = cachedDriveFile != null && !attachmentMd5Checksum.equals(cachedDriveFile.getMd5Checksum());

                // Only audio files carry the voicemail-level properties that restore needs to
                // rebuild a voicemail.
                if (attachment.getMimeType().toLowerCase().startsWith("audio/")) {
                    VvmLog.debug("uploadFiles - setting extended voicemail meta data for audio file");
                    metaDataProps.put(APP_PROP_AUDIO_DURATION_KEY, String.valueOf(voicemail.getDuration()));
                    metaDataProps.put(APP_PROP_SENT_DATE_KEY, String.valueOf(voicemail.getTimestampMillis()));
                    metaDataProps.put(APP_PROP_FROM_NUMBER_KEY, voicemail.getNumber());
                    metaDataProps.put(APP_PROP_SOURCE_ID_KEY, voicemail.getSourceId());
                    metaDataProps.put(APP_PROP_PROVIDER_ID_KEY, voicemail.getSourcePackage());
                    metaDataProps.put(APP_PROP_HAS_CONTENT_KEY, String.valueOf(voicemail.hasContent()));
                    metaDataProps.put(APP_PROP_IS_READ_KEY, String.valueOf(voicemail.isRead()));
                }
                namedFile.setAppProperties(metaDataProps);

                // if the file doesn't exist or there is MD5 mismatch then create file and upload contents
                if (cachedDriveFile == null || localAndDriveMd5Mismatch) {
                    // The stale copy is deleted before the new one is created, so even if the
                    // create fails the old content is not left under this name.
                    if (localAndDriveMd5Mismatch) {
                        VvmLog.error("uploadFiles - found driveFile=" + cachedDriveFile.getName() + " MD5 mismatch %s != %s", attachmentMd5Checksum, cachedDriveFile.getMd5Checksum());
                        // purge the existing file
                        deleteFile(cachedDriveFile.getId());
                    }
                    VvmLog.debug("uploadFiles - Creating driveFile %s", namedFile.getName());
                    // now create the file as we have the meta-data etc.
                    namedFile.setParents(Collections.singletonList((String) folderIds.get(folderName)));
                    // The parent is set only when creating a file; the metadata update below
                    // leaves the file where it is.
                    File createdFile = createFile(namedFile, attachment.createContent());
                    if (createdFile != null)
                        VvmLog.debug("uploadFiles - Created driveFile %s", createdFile.getName());
                    else {
                        retryAttachments.add(attachment);
                        VvmLog.error("uploadFiles - createFile failed to create driveFile for %s", namedFile.getName());
                    }
                } else {
                    VvmLog.debug("uploadFiles - found driveFile=" + cachedDriveFile.getName() + " MD5=OK");

                    // optionally update meta data
                    if ((voicemail.isRead() != Boolean.parseBoolean(cachedDriveFile.getAppProperties().get(APP_PROP_IS_READ_KEY))) || !vmID.equals(cachedDriveFile.getAppProperties().get(APP_PROP_VM_ID_KEY))) {
                        // The update rewrites all the appProperties built above onto the cached
                        // file's id.
                        if (updateFileMetadata(cachedDriveFile.getId(), namedFile) == null) {
                            retryAttachments.add(attachment);
                            VvmLog.error("uploadFiles - updateFile failed to update driveFile %s", namedFile.getName());
                        }
                    } else
                        VvmLog.debug("uploadFiles - meta data update not required driveFile=" + cachedDriveFile.getName());
                }
            }
            // Errors inside the loop never turn into false. An exception escapes instead and
            // reaches BackupRunnable as an ExecutionException.
            return Boolean.TRUE;
        };

        return uploadTask;
    }

    /**
     * Refreshes the cache from Drive and checks that every attachment has a file with the expected
     * name and a matching MD5. Any miss makes the result false, but the loop keeps going so every
     * miss is logged. Only a full pass marks the voicemails folder complete and stamps
     * backupLastTimeMS, and an empty list passes.
     */
    private boolean verifyFolder(List<AbstractVoicemailAttachment> attachmentList) throws IOException {

        // now verify the files have been uploaded successfully
        String folderName = VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME;
        boolean verified = true;
        VvmLog.debug("verifyFolder - verifying uploaded folderId=" + folderIds.get(folderName) + " folder name=" + folderName);

        // The refresh comes first so files created by the upload tasks are visible to
        // getCachedFile.
        refreshDriveFilesCache();

        Objects.requireNonNull(attachmentList, "verifyFolder error attachmentList cannot be null");

        for (AbstractVoicemailAttachment attachment : attachmentList) {

            // create the file name
            String fileName;
            if (TextUtils.isEmpty(attachment.getFilePath()))
                fileName = "byte array";
            else
                fileName = new java.io.File(attachment.getFilePath()).getName();

            String fileMD5 = attachment.getMd5Checksum();
            Voicemail voicemail = attachment.getVoicemail();
            String newFileName = buildFileName(voicemail, attachment.getMimeType(), fileMD5);

            File driveFile = getCachedFile(newFileName);
            if ((driveFile != null) && (fileMD5.equals(driveFile.getMd5Checksum()))) {
                VvmLog.debug("verifyFolder - MD5=OK item=" + fileName + " folder=" + folderName + " attachmentFileMd5=" + fileMD5 + " driveFile=" + driveFile);
            } else {
                verified = false;
                if (driveFile == null)
                    VvmLog.error("verifyFolder - error cannot find file on Google Drive driveFile=null, filename=%s", fileName);
                else
                    VvmLog.error("verifyFolder - error MD5 mismatch, %s != %s, filename=%s driveFile=%s", fileMD5, driveFile.getMd5Checksum(), fileName, driveFile);
            }
        }

        if (verified) updateVoicemailsFolderState(true);

        return verified;
    }

    /**
     * Lists the voicemails folder and, for each name the first time it is seen, deletes every
     * extra file that shares its name, MD5 and o_vm_id, keeping the least recently modified. It
     * then deletes any file whose name the upload tasks did not record, as obsolete. It must run
     * after the upload tasks of the same backup because it relies on their name map. It returns
     * true unless a listing throws.
     */
    private boolean cleanupVoicemailsFolder() throws IOException {

        String folderName = VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME;

        VvmLog.debug("cleanupVoicemailsFolder - %s", folderName);

        List<File> filteredFiles = findFiles("'" + folderIds.get(VOICEMAIL_FILE_DESCRIPTION_TEXT_FOLDER_NAME) + "' in parents");

        List<String> checkedFileNames = new ArrayList<>();
        for (File driveFile : filteredFiles) {

            // if we haven't seen this filename then check for duplicates
            if (!checkedFileNames.contains(driveFile.getName())) {
                // get a list of files with the same name in the folder
                List<File> duplicateDriveFileList = filteredFiles.stream().filter(a -> ((a.getName().equals(driveFile.getName())) && (a.getMd5Checksum().equals(driveFile.getMd5Checksum())) && ((a.getAppProperties().get(APP_PROP_VM_ID_KEY).equals(driveFile.getAppProperties().get(APP_PROP_VM_ID_KEY)))))).collect(Collectors.toList());
                // if we collect more than one then we have a duplicate
                // if we have duplicates then delete all but the first one on the list (i.e. 0)
                if (duplicateDriveFileList.size() > 1) {
                    VvmLog.debug("cleanupVoicemailsFolder - drive duplicates found duplicateList=" + duplicateDriveFileList);
                    for (int i = 1; i < duplicateDriveFileList.size(); i++) {
                        VvmLog.error("cleanupVoicemailsFolder - deleting drive duplicate filename=" + duplicateDriveFileList.get(i).getName() + " id=" + duplicateDriveFileList.get(i).getId());
                        // delete the file from the drive
                        deleteFile(duplicateDriveFileList.get(i).getId());
                    }
                }
                // add to checked file names so we don't check again.
                checkedFileNames.add(driveFile.getName());
            }
            // check if we can find the file on the drive in the local copy list
            // if not then we can assume the file is old/obsolete and we ought to delete it
            if (localAttachmentNameToBackupVoicemailAttachmentMap.get(driveFile.getName()) == null) {
                VvmLog.debug("cleanupVoicemailsFolder - drive file not found in localAttachmentNameToBackupVoicemailAttachmentMap list, deleting %s from drive", driveFile.getName());
                deleteFile(driveFile.getId());
            }
            else{
                VvmLog.debug("cleanupVoicemailsFolder - drive file found in localAttachmentNameToBackupVoicemailAttachmentMap list, not deleting %s from drive", driveFile.getName());
                continue;
            }
        }
        return true;
    }

    /**
     * Uploads the metadata and content in one create request and asks back the fields that the
     * cache and verify use. It returns null on any exception, and the caller records that as a
     * retry.
     */
    private File createFile(File namedFile, AbstractInputStreamContent content) {

        File rval = null;

        try {
            VvmLog.debug("createFile creating drive file %s of type %s", namedFile.getName(), content.getType());

            rval = drive.files().create(namedFile, content).setFields("id, parents, name, version, createdTime, modifiedTime, originalFilename, md5Checksum, appProperties, mimeType").execute();
            VvmLog.debug("createFile - created drive file id %s name %s md5Checksum %s", rval.getId(), rval.getName(), rval.getMd5Checksum());

        } catch (Exception e) {
            VvmLog.error("createFile - error exception=" + e);
            e.printStackTrace();
        }
        return rval;
    }

    public SMGDriveController getListener() {

        return listener;
    }

    public String getOperationState() {

        return operationState;
    }

    /**
     * The operation name stored by the start method, or unknown.
     */
    public String getOperation() {
        return args.getString("operation", "unknown");
    }

    /**
     * Registers an external callback with the listener, then sends the current operation state
     * through the listener again.
     */
    public void reportBackupResult(BackupCallback callback) {
        listener.setExternalCallback(callback);
        listener.onCurrentOperationState(getOperationState());
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // nested classes
    //////////////////////////////////////////////////////////////////////////////////////////

    private class TokenCallback implements AccountManagerCallback<Bundle> {

        /**
         * Handles the AccountManager result. When the bundle holds an authtoken, it stores the
         * token and its expiry, then on a new executor validates the token and starts the runnable
         * for the stored operation. Otherwise it reports an authentication failure.
         */
        public void run(AccountManagerFuture<Bundle> future) {

            Bundle bundle = null;
            try {
                // Exceptions from getResult are logged and leave bundle null, which leads to the
                // failure branch below.
                bundle = future.getResult();
                StringBuilder dbg = new StringBuilder("OnTokenAcquired - received bundle: ");
                // dump all items in the bundle so we can debug the token refresh logic.
                if (bundle != null) {
                    Set<String> keySet = bundle.keySet();
                    for (String key : keySet) {
                        Object obj = bundle.get(key);
                        if (obj != null) {
                            dbg.append(key);
                            dbg.append("=");
                            // the token itself is never written to the log
                            dbg.append("authtoken".equals(key) ? "***" : obj.toString());
                            dbg.append(" , ");
                        }
                    }
                } else
                    dbg.append("null");

                VvmLog.debug(dbg.toString());

            } catch (AuthenticatorException | OperationCanceledException
                     | IOException exception) {
                VvmLog.error("OnTokenAcquired - exception: " + exception);
                exception.printStackTrace();
            }
            if (bundle != null && bundle.containsKey("authtoken")) {
                final String operation = getOperation();
                // Stored in the static field before validation, because driveInit builds its
                // credentials from it.
                authToken = bundle.getString("authtoken");
                long tokenExpiryTimeMs;
                if (bundle.containsKey(KEY_TOKEN_EXPIRY))
                    tokenExpiryTimeMs = bundle.getLong(KEY_TOKEN_EXPIRY);
                else {
                    VvmLog.error("OnTokenAcquired - received authtoken with no expiry time, setting to 1 hour from now");
                    // With no expiry in the bundle, 1000 * 60 * 60 = 3,600,000 ms is added to now,
                    // which is one hour.
                    tokenExpiryTimeMs = System.currentTimeMillis() + 1000 * 60 * 60;
                }


                VvmLog.debug(
                        "OnTokenAcquired: '%s' received authtoken expiring in %s for account %s",
                        operation,
                        DateTimeFormats.formatPreciseTime(tokenExpiryTimeMs
                                - System.currentTimeMillis()),
                        bundle.getString("authAccount"));

                PreferenceStore.setSmgdriveToken(authToken);
                PreferenceStore.setSmgdriveTokenExpiryTime(tokenExpiryTimeMs);
                // Validation makes network calls, so it runs off the callback's thread.
                ThreadUtils.runOnNewExecutor(new Runnable() {

                    @Override
                    public void run() {
                        // On the first failure the stored expiry is set to 0, a new token is
                        // requested, and this run stops. On a second failure tokenRetryCount is 1,
                        // so the operation starts anyway and the runnable's own driveInit decides
                        // the outcome.
                        if (!isTokenValid() && tokenRetryCount <= 0) {
                            tokenRetryCount++;
                            VvmLog.error("OnTokenAcquired - token not valid, setting token to expired and retrying");

                            PreferenceStore.setSmgdriveTokenExpiryTime(0);
                            getAuthToken();
                            return;
                        }
                        // Operation names match case-insensitively. An unknown name is only logged
                        // and no runnable starts.
                        if (operation.equalsIgnoreCase("backup")) {
                            setOperationState(operation);
                            startThread(new BackupRunnable());
                        } else if (operation.equalsIgnoreCase("restore")) {
                            setOperationState(operation);
                            startThread(new RestoreRunnable());
                        } else if (operation.equalsIgnoreCase("backupInfo")) {
                            setOperationState(operation);
                            startThread(new BackupInfoRunnable());
                        } else {
                            VvmLog.error("OnTokenAcquired - operation error=" + operation);
                        }
                    }
                });

            } else {
                // The message includes whether the request was cancelled or completed, to tell
                // those cases apart in the log.
                String errorMsg = String.format("OnTokenAcquired token error - bundle is null or no token. isCanceled = %s, isDone = %s",
                        future.isCancelled(), future.isDone());
                VvmLog.error(errorMsg);
                setOperationState("authentication_failure");
                listener.onAuthFailure(errorMsg, getOperation());
            }
        }
    }

    private class ErrorCallback implements Handler.Callback {

        /**
         * Reports any auth error message as a failure. Returning false tells the Handler the
         * message was not fully handled. Unlike the other failure paths, this one leaves
         * operationState unchanged.
         */
        public boolean handleMessage(Message message) {
            String disableMsg = "getAuthToken OnError - message=" + message;
            VvmLog.error(disableMsg);
            listener.onAuthFailure(disableMsg, getOperation());

            return false;
        }
    }

    private class TokenValidator implements GoogleAccountUtils.TokenCachePolicy {

        @Override
        public boolean canUseCachedToken() {

            // Whether a cached token may be used depends on isTokenValid, which runs a full
            // driveInit with the token currently held in the static authToken field.
            return isTokenValid();
        }
    }

    private class BackupInfoRunnable implements Runnable {

        /**
         * Rebuilds the Drive client and folders, then gives the listener the result of
         * getLastBackupInfo. Any failure ends in a bundle whose only entry is success=false.
         */
        public void run() {

            try {
                VvmLog.debug("driveBackupInfoRunnable - calling driveInit");
                if (driveInit()) {
                    // The early return stops the failure bundle below from also being sent.
                    listener.onBackupInfoComplete(getLastBackupInfo());
                    return;
                } else
                    VvmLog.error("driveBackupInfoRunnable driveInit failed");

            } catch (IOException | GeneralSecurityException e) {
                VvmLog.error("driveBackupInfoRunnable error " + e.getMessage());
                e.printStackTrace();
            }

            // failure
            Bundle b = new Bundle();
            b.putBoolean("success", false);
            listener.onBackupInfoComplete(b);
        }
    }

    private class RestoreRunnable implements Runnable {

        /**
         * Runs driveInit, restores the voicemails folder and reports success as the result of
         * downloadVoicemails. An IOException or security error reports success=false instead.
         */
        public void run() {

            try {
                long startTimeMs = System.currentTimeMillis();

                VvmLog.debug("driveRestoreRunnable - restore calling driveInit");
                if (driveInit()) {
                    // download folder and create result bundle
                    boolean downloadFolderResult = downloadVoicemails();
                    Bundle result = new Bundle();
                    result.putBoolean("success", downloadFolderResult);
                    VvmLog.debug("driveRestoreRunnable - downloadFolder complete with result=" + downloadFolderResult);

                    // log completion time
                    long elapsedTimeMs = System.currentTimeMillis() - startTimeMs;
                    // Formatting the elapsed milliseconds as a UTC date gives a minutes:seconds
                    // reading; for example 83,456 ms prints 01:23.456.
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    VvmLog.debug("driveRestoreRunnable - restore completed in " + sdf.format(new Date(elapsedTimeMs)));
                    listener.onRestoreComplete(result);
                    return;
                } else
                    VvmLog.error("driveRestoreRunnable driveInit failed");

            } catch (IOException | GeneralSecurityException e) {
                VvmLog.error("driveRestoreRunnable error " + e.getMessage());
                e.printStackTrace();
            }

            // failure
            Bundle b = new Bundle();
            b.putBoolean("success", false);
            listener.onRestoreComplete(b);
        }
    }

    private class BackupRunnable implements Runnable {

        /**
         * Runs the backup: driveInit, parallel upload of the split attachment list, then
         * verification, cleanup and folder status. The result bundle has attachment_count and
         * success, plus everything from getLastBackupInfo on success. Paths that reach the end of
         * the inner block clear the retry list and name map before reporting.
         */
        public void run() {

            try {

                long startTimeMs = System.currentTimeMillis();
                VvmLog.debug("driveBackupRunnable - backup calling driveInit");

                if (driveInit()) {
                    Bundle b = new Bundle();

                    try {
                        VvmLog.debug("driveBackupRunnable - start callableTasks");

                        // The pool size and the split both come from getThreadCount(false), so
                        // each sublist gets its own thread.
                        ExecutorService executorService = Executors.newFixedThreadPool(getThreadCount(false));
                        // get the attachment list
                        ArrayList<AbstractVoicemailAttachment> attachmentList = getAttachmentList();
                        b.putInt("attachment_count", attachmentList.size());
                        List<List<AbstractVoicemailAttachment>> subLists = splitAttachmentList(getThreadCount(false), attachmentList);
                        // invokeAll blocks until every task has finished, so shutdown only
                        // releases idle threads.
                        List<Future<Boolean>> futures = executorService.invokeAll(createUploadTasks(subLists));
                        executorService.shutdown();
                        Boolean uploadState = true;

                        for (Future<Boolean> future : futures) {
                            // future.get() rethrows a task's exception as an ExecutionException,
                            // which is caught below as a failed backup.
                            if (future.get().equals(false))
                                uploadState = false;
                            VvmLog.debug("driveBackupRunnable - completed callableTask with result=" + future.get() + " task=" + future);
                        }

                        // if everything was okay then verify the uploaded folders
                        if (uploadState) {
                            // verify each of the folders
                            if (!verifyFolder(getAttachmentList())) {
                                // When verification fails, no cleanup runs, so nothing is deleted
                                // from Drive while an upload is missing or mismatched.
                                VvmLog.error("driveBackupRunnable - verify folder error");
                                VvmLog.error("driveBackupRunnable - error detected, foldersValid=false");

                                // failure
                                b.putBoolean("success", false);
                            } else {
                                // clean up old files in the voicemails folder
                                cleanupVoicemailsFolder();

                                // backup info and allFoldersVerified pass
                                b.putAll(getLastBackupInfo());
                                // success
                                b.putBoolean("success", true);
                                // Reaching here means the folder passed verification, was marked
                                // complete and was pruned, and the reported count was taken after
                                // pruning.
                                VvmLog.debug("driveBackupRunnable - uploadFiles complete");
                            }

                        } else {
                            VvmLog.error("driveBackupRunnable - error callableTasks, futuresValid=false");
                            b.putBoolean("success", false);
                        }
                    } catch (InterruptedException | ExecutionException exception) {
                        // Interrupted or failed tasks still fall through to the timing, clearing
                        // and reporting below.
                        b.putBoolean("success", false);
                        VvmLog.error("driveBackupRunnable - error exception=" + exception);
                        exception.printStackTrace();
                    }

                    long elapsedTimeMs = System.currentTimeMillis() - startTimeMs;
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    VvmLog.debug("driveBackupRunnable - backup completed in " + sdf.format(new Date(elapsedTimeMs)));

                    // check we have no failures
                    if (!retryAttachments.isEmpty())
                        VvmLog.error("driveBackupRunnable - %d files detected in retryFileList", retryAttachments.size());

                    // Clearing both collections keeps a later backup on this instance from seeing
                    // leftover names, which cleanup would otherwise count as current.
                    retryAttachments.clear();
                    localAttachmentNameToBackupVoicemailAttachmentMap.clear();
                    listener.onBackupComplete(b);
                    return;
                } else {
                    VvmLog.error("driveBackupInfoRunnable driveInit failed");
                }
            } catch (Exception e) {
                // Catches everything, including the NullPointerException from a missing attachment
                // list and IOExceptions from verify or cleanup, and reports success=false.
                VvmLog.error("driveBackupRunnable error " + e.getMessage());
                e.printStackTrace();
            }

            // failure
            Bundle b = new Bundle();
            b.putBoolean("success", false);
            listener.onBackupComplete(b);
        }

    }
}
