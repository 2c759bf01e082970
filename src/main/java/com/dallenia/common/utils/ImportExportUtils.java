/*
 * Exports chosen voicemails with their attachments to a JSON archive at a content URI, and imports
 * such archives back into the voicemail provider. The two public entry points, exportSelected and
 * importFromUri, only post work to a HandlerThread created in the constructor, so database and
 * file I/O for one instance run one task at a time on that thread. Export loads each voicemail's
 * attachment bytes, Base64-encodes them into the attachment objects and serializes an Archive with
 * Gson. Import reads the whole stream, parses it into an Archive, inserts voicemails the provider
 * does not already contain and writes their matching attachments as payloads. Failures are logged
 * and reported to an optional ErrorListener on the worker thread.
 */
package com.dallenia.common.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.log2.VvmLog;
import com.google.gson.annotations.Expose;

/**
 * Each instance owns one worker thread, and tasks from both public methods queue on it in the
 * order they are posted.
 */
public class ImportExportUtils
{

    /**
     * The handler to post the tasks on
     */
    private final Handler handler;

    /**
     * The Gson object to convert voicemails to json
     */
    private final Gson gson;

    /**
     * The version of the exported archive
     */
    private final int archiveVersion = 1;

    /**
     * Reference to the SMVoicemailProvider
     */
    private final SMVoicemailProvider voicemailDatabase;

    /**
     * Content resolver for reading and writing voicemails
     */
    private final ContentResolver contentResolver;

    /**
     * Listener for import / export errors
     */
    private ErrorListener errorListener = null;

    /**
     * Creates a new instance of the ImportExportUtils class
     */
    public ImportExportUtils(SMVoicemailProvider smVoicemailDatabase)
    {
        contentResolver = AppApplication.getAppContext().getContentResolver();
        voicemailDatabase = smVoicemailDatabase;

        // The thread must be started before getLooper is called; getLooper then waits for the
        // looper, so the Handler is bound to the new thread rather than the caller's.
        HandlerThread handlerThread = new HandlerThread("thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Only @Expose fields are written and read, so any new field must be annotated to appear
        // in archives. The adapter is needed because archive lists are declared with the Voicemail
        // interface type, which Gson cannot instantiate on its own.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(Voicemail.class,
            new VoicemailInterfaceAdapter()).create();
    }

    /**
     * Listener for import / export errors
     */
    public interface ErrorListener
    {
        /**
         * Receives a short user-facing message and is invoked on the worker thread, not the main
         * thread.
         */
        void onError(String message);
    }

    /**
     * The archive version 1 database is encoded as json and will have the
     * fields exposed as members of this object.
     */
    public static class Archive
    {
        /**
         * Field names are used as JSON keys, so renaming any of them changes the archive format
         * and stops older archives from parsing into this field.
         */
        @Expose
        public String imap_username;
        @Expose
        public int database_version;
        @Expose
        public List<Voicemail> voicemails;
        @Expose
        public List<VoicemailAttachment> attachments;

        /**
         * writeArchive passes archiveVersion (1) as dbVersion; importArchive never reads
         * database_version back.
         */
        public Archive(String imapUser, int dbVersion, List<Voicemail> vms, List<VoicemailAttachment> att)
        {
            imap_username = imapUser;
            database_version = dbVersion;
            voicemails = vms;
            attachments = att;
        }
    }

    /**
     * Adapter for serializing and deserializing VoicemailImpls as Voicemails
     */
    private static class VoicemailInterfaceAdapter implements JsonSerializer<Voicemail>, JsonDeserializer<Voicemail>
    {
        @Override
        public JsonElement serialize(Voicemail object, Type interfaceType,
            JsonSerializationContext context)
        {
            // context.serialize(Object) uses the object's runtime class, such as VoicemailImpl, so
            // the concrete fields are written and this adapter is not re-entered.
            return context.serialize(object);
        }

        @Override
        public Voicemail deserialize(JsonElement elem, Type interfaceType,
            JsonDeserializationContext context) throws JsonParseException
        {
            try
            {
                // Every Voicemail element is read as VoicemailImpl. If the class lookup fails,
                // null is returned, and the import loop logs it as a null voicemail and skips it.
                return context.deserialize(elem,
                    Class.forName(VoicemailImpl.class.getCanonicalName()));
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Converts a list of voicemails into an archive string
     *
     * @param archiveUri The file with write access
     * @param imapUsername The IMAP username associated with the archive
     * @param voicemails The list of Voicemails
     * @param attachments The list of VoicemailAttachments
     */
    private void writeArchive(Uri archiveUri, String imapUsername,
        List<Voicemail> voicemails, List<VoicemailAttachment> attachments)
    {
        // Declared outside the try so the finally block can close whatever was actually opened.
        ParcelFileDescriptor pfd = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            Archive database = new Archive(
                imapUsername,
                archiveVersion,
                voicemails,
                attachments
            );

            // The JSON is built before the file is opened, so a serialization failure leaves the
            // target file untouched.
            String archive = gson.toJson(database);

            // Mode "rwt" truncates the file, so a shorter archive fully replaces earlier content
            // instead of leaving trailing bytes.
            pfd = contentResolver.openFileDescriptor(archiveUri, "rwt");
            fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fileOutputStream.write(archive.getBytes());
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            // Export failures are logged and passed to the error listener.
            VvmLog.error(e.getMessage());
            if (errorListener != null)
            {
                errorListener.onError("Voicemail export failed");
            }
        }
        finally
        {
            // Runs on success and failure, so the stream and descriptor are released even when the
            // write throws.
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (pfd != null)
            {
                try
                {
                    pfd.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Exports the given Voicemails together with their attachments
     *
     * @param uri The file where the exported archive should be stored
     * @param username The imap username
     * @param voicemails The Voicemails to be exported
     */
    private void exportVoicemails(Uri uri, String username, List<Voicemail> voicemails)
    {
        // Attachments of all voicemails go into one flat list; import links them back through each
        // attachment's vm id.
        List<VoicemailAttachment> attachmentObjects = new ArrayList<>();
        for (Voicemail voicemail : voicemails)
        {
            List<VoicemailAttachment> attachments = voicemailDatabase
                .getAttachments(voicemail.getUri());
            if (attachments != null)
            {
                for (VoicemailAttachment voicemailAttachment : attachments)
                {
                    byte[] attachmentBytes = voicemailDatabase
                        .getAttachmentBytes(voicemailAttachment.getUri());

                    // Flag 0 is Base64.DEFAULT, and import decodes with the same flag. The content
                    // is stored on the attachment object returned by the provider, which is then
                    // serialized.
                    String base64Content =
                        Base64.encodeToString(attachmentBytes, 0);
                    voicemailAttachment.setBase64Content(base64Content);
                    attachmentObjects.add(voicemailAttachment);
                }
            }
        }
        writeArchive(uri, username, voicemails, attachmentObjects);
    }

    /**
     * Exports selected Voicemails
     *
     * @param path The path to store the resulted archive
     * @param username The imap username
     * @param ids The list of Voicemail ids to be exported
     */
    public void exportSelected(Uri path, String username,
        List<String> ids)
    {
        // The provider query and export run on the worker thread; the ids are captured when the
        // task runs, not when it is posted.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<Voicemail> voicemails = voicemailDatabase
                    .getVoicemailsByIds(ids.toArray(new String[0]));
                exportVoicemails(path, username, voicemails);
            }
        });
    }

    /**
     * Imports the voicemails of an archive file Uri
     */
    public void importFromUri(Uri uri)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    VvmLog.debug("Importing uri " + uri);
                    InputStream inputStream = contentResolver.openInputStream(uri);

                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder total = new StringBuilder();
                    try
                    {
                        // readLine drops line terminators, so lines are joined without newlines.
                        // JSON tolerates this because newlines inside strings are escaped and
                        // whitespace between tokens is optional.
                        for (String line = r.readLine(); line != null; line = r
                            .readLine())
                        {
                            total.append(line);
                        }
                    }
                    finally
                    {
                        // Closing the reader also closes the underlying input stream, even when
                        // reading fails.
                        r.close();
                    }

                    // IOExceptions from importArchive, including parse errors it converts, reach
                    // the catch below and produce the "not a valid voicemail file" message.
                    importArchive(total.toString());
                }
                catch (IOException e)
                {
                    VvmLog.error("Error reading import uri " + uri + " " + e.getMessage());
                    // The listener is called on the handler thread, not the main thread.
                    if (errorListener != null)
                    {
                        // Only the last path segment is shown; for example, the path
                        // "/docs/vm.json" gives "vm.json".
                        String filePath = new File(uri.getPath()).getName();
                        errorListener.onError(filePath + " is not a valid voicemail file");
                    }
                }
            }
        });
    }

    /**
     * Imports an archive json string into the database
     *
     * @throws IOException if the archive json is not valid
     */
    private void importArchive(String archiveJson) throws IOException
    {
        Archive archive;
        try
        {
            archive = gson.fromJson(archiveJson, Archive.class);
            // Gson returns null for empty input, so an empty file ends here as an IOException.
            if (archive == null)
            {
                VvmLog.error("Error parsing import json, archive == null");
                throw new IOException("Error parsing import json, archive unavailable");
            }
            // A missing "voicemails" or "attachments" key leaves that field null, and either case
            // rejects the whole archive before anything is inserted.
            if (archive.voicemails == null)
            {
                VvmLog.error("Error parsing import json, archive.voicemails == null");
                throw new IOException("Error parsing import json, archive.voicemails unavailable");
            }
            if (archive.attachments == null)
            {
                VvmLog.error("Error parsing import json, archive.attachments == null");
                throw new IOException("Error parsing import json, archive.attachments unavailable");
            }
            for (Voicemail voicemail : archive.voicemails)
            {
                if (voicemail != null)
                {
                    // Voicemails the provider already contains are skipped, so importing the same
                    // archive twice adds nothing the second time.
                    if (!voicemailDatabase.containsVoicemail(voicemail))
                    {
                        // Only timestamp, number, duration, source id and read state are copied;
                        // the provider assigns the new record's id and URI on insert.
                        VoicemailImpl voicemailImpl = VoicemailImpl.createEmptyBuilder()
                            .setTimestamp(voicemail.getTimestampMillis())
                            .setNumber(voicemail.getNumber())
                            .setDuration(voicemail.getDuration())
                            .setSourceId(voicemail.getSourceId())
                            .setIsRead(voicemail.isRead())
                            .build();

                        Uri vmUri = voicemailDatabase.insert(voicemailImpl);
                        // The inserted voicemail is read back so the payload is written against
                        // the stored record.
                        Voicemail micVoicemail = voicemailDatabase.getVoicemail(vmUri);
                        if (micVoicemail != null)
                        {
                            // Every attachment is scanned for every imported voicemail. Matching
                            // uses the voicemail's id from the archive, not the id the provider
                            // just assigned.
                            for (VoicemailAttachment voicemailAttachment : archive.attachments)
                            {
                                if (voicemailAttachment.getVmId() == voicemail.getId())
                                {
                                    try
                                    {
                                        voicemailDatabase.writePayload(micVoicemail,
                                            new VoicemailPayloadImpl(voicemailAttachment.getCreateDate(),
                                                voicemailAttachment.getMimeType(),
                                                Base64.decode(voicemailAttachment.getBase64Content(), 0)
                                                ,
                                                String.valueOf(0),
                                                voicemailAttachment.getBodyPartNumber()
                                            ));
                                    }
                                    catch (IOException e)
                                    {
                                        // A payload write failure is logged and the loop continues
                                        // with the next attachment.
                                        VvmLog.error(e.getMessage());
                                    }
                                    catch (IllegalArgumentException | NullPointerException e)
                                    {
                                        // Bad Base64 content or a missing field aborts the whole
                                        // import as an IOException; voicemails inserted before
                                        // that point stay in the database.
                                        throw new IOException(e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        VvmLog.error("Imported vm is duplicate, not importing");
                    }
                }
                else
                {
                    VvmLog.error("Imported vm is null");
                }
            }
            // The tone plays only when the loop finishes without an exception, even if every
            // voicemail was a duplicate or null.
            MediaUtils.playDefaultTone();
        }
        catch (JsonSyntaxException exception)
        {
            // Malformed JSON is rethrown as IOException, so the caller reports it like any other
            // invalid-file error.
            throw new IOException(exception.getMessage());
        }
    }

    /**
     * Sets the voicemail import and export error listener
     */
    public void setErrorListener(ErrorListener listener)
    {
        // Running tasks read the field only when they fail, so a listener set after posting still
        // receives errors from that task.
        errorListener = listener;
    }
}
