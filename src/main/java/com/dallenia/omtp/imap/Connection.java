package com.dallenia.omtp.imap;

import android.content.Context;
import android.text.TextUtils;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayload;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;

import org.eclipse.angus.mail.imap.IMAPFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import account.AccountDetails;
import callback.Callback2;
import greeting.RequestOptions2;
import greeting.TransferListener;
import greeting.VoicemailInfo;
import io.IoUtils;
import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import mail.OmtpException;
import request.RequestHelper;

/**
 * One request's IMAP session of the voicemail account: the voicemails of the INBOX and the
 * greetings of the Greetings folder, as OMTP keeps them.
 */
public class Connection {

    /** OMTP protocol version of the carrier providers. */
    public static final String V1_3 = "13";

    private static final String INBOX = "INBOX";
    private static final String GREETINGS = "Greetings";
    private static final String GREETING_TYPE_HEADER = "X-CNS-Greeting-Type";
    private static final String GREETING_ON_FLAG = "$CNS-Greeting-On";
    private static final String SAVED_FLAG = "$Saved";

    private final Context context;
    private final AccountDetails accountDetails;
    private final RequestHelper requestHelper;

    public Connection(Context context, AccountDetails accountDetails, RequestHelper requestHelper) {
        this.context = context;
        this.accountDetails = accountDetails;
        this.requestHelper = requestHelper;
    }

    private interface FolderTask<T> {
        T run(IMAPFolder folder) throws Exception;
    }

    /** Runs a task on an open folder and reports its result or failure to the callback. */
    private <T> void inFolder(String name, TransferListener listener, Callback2<T> callback, FolderTask<T> task) {
        ImapStore store = null;
        Folder folder = null;
        try {
            store = ImapStore.create(accountDetails.getImapSettings(), context, listener);
            folder = store.openFolder(name, Folder.READ_WRITE);
            T result = task.run((IMAPFolder) folder);
            callback.onSuccess(result);
        } catch (OmtpException e) {
            callback.onFailure(e);
        } catch (Exception e) {
            callback.onFailure(new OmtpException("Imap Operation Failed - " + e.getMessage(), e));
        } finally {
            try {
                if (folder != null && folder.isOpen()) folder.close(true);
            } catch (MessagingException ignored) {
            }
            if (store != null) store.close();
        }
    }

    private static Message[] fetchAll(IMAPFolder folder) throws MessagingException {
        Message[] messages = folder.getMessages();
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(GREETING_TYPE_HEADER);
        folder.fetch(messages, profile);
        return messages;
    }

    private static Message byUid(IMAPFolder folder, String uid) throws Exception {
        Message message = folder.getMessageByUID(Long.parseLong(uid));
        if (message == null) throw new OmtpException("No message with UID " + uid);
        return message;
    }

    private static Message[] byUids(IMAPFolder folder, Voicemail... voicemails) throws Exception {
        List<Message> messages = new ArrayList<>();
        for (Voicemail voicemail : voicemails) {
            Message message = folder.getMessageByUID(Long.parseLong(voicemail.getSourceId()));
            if (message != null) messages.add(message);
        }
        return messages.toArray(new Message[0]);
    }

    /** The audio parts of a message, in body order. */
    private static List<Part> audioParts(Part part, List<Part> out) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                audioParts(multipart.getBodyPart(i), out);
            }
        } else if (part.isMimeType("audio/*") || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            out.add(part);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            return IoUtils.readBytes(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private Voicemail toVoicemail(IMAPFolder folder, Message message) throws Exception {
        VoicemailImpl.Builder builder = VoicemailImpl.createEmptyBuilder()
                .setSourceId(String.valueOf(folder.getUID(message)))
                .setSourcePackage(context.getPackageName())
                .setIsRead(message.isSet(Flags.Flag.SEEN));
        Address[] from = message.getFrom();
        if (from != null && from.length > 0) {
            String address = from[0] instanceof InternetAddress
                    ? ((InternetAddress) from[0]).getAddress() : from[0].toString();
            builder.setNumber(address.contains("@") ? address.substring(0, address.indexOf('@')) : address);
        }
        Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        if (date != null) builder.setTimestamp(date.getTime());
        for (Part part : audioParts(message, new ArrayList<>())) {
            String[] duration = part.getHeader("Content-Duration");
            if (duration != null && duration.length > 0) {
                builder.setDuration(Long.parseLong(duration[0].trim()));
                break;
            }
        }
        return builder.build();
    }

    private List<VoicemailPayload> payloads(IMAPFolder folder, String uid) throws Exception {
        Message message = byUid(folder, uid);
        Date date = message.getSentDate();
        List<VoicemailPayload> payloads = new ArrayList<>();
        List<Part> parts = audioParts(message, new ArrayList<>());
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            payloads.add(new VoicemailPayloadImpl(date == null ? 0 : date.getTime(),
                    part.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT),
                    readAll(part.getInputStream()), uid, String.valueOf(i + 1)));
        }
        return payloads;
    }

    /** Lists the greetings and keeps the audio of each in a local file. */
    private List<VoicemailInfo> greetings(IMAPFolder folder) throws Exception {
        List<VoicemailInfo> greetings = new ArrayList<>();
        for (Message message : fetchAll(folder)) {
            String uid = String.valueOf(folder.getUID(message));
            String[] type = message.getHeader(GREETING_TYPE_HEADER);
            String path = null;
            List<Part> parts = audioParts(message, new ArrayList<>());
            if (!parts.isEmpty()) {
                File file = new File(requestHelper.getGreetingDir(), uid + ".amr");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(readAll(parts.get(0).getInputStream()));
                }
                path = file.getPath();
            }
            greetings.add(new VoicemailInfo(toVoicemail(folder, message), uid, message.getSubject(),
                    type == null ? null : type[0], message.getFlags().contains(GREETING_ON_FLAG), path));
        }
        return greetings;
    }

    private VoicemailInfo upload(IMAPFolder folder, GreetingData greeting, TransferListener listener) throws Exception {
        File file = new File(greeting.getGreetingPath());
        if (!file.isAbsolute()) file = new File(context.getFilesDir(), greeting.getGreetingPath());
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress(accountDetails.getUserName() + "@" + accountDetails.getImapSettings().host));
        String subject = TextUtils.isEmpty(greeting.getGreetingSubject())
                ? greeting.getGreetingType() : greeting.getGreetingSubject();
        message.setSubject(subject);
        message.setSentDate(new Date());
        message.setHeader(GREETING_TYPE_HEADER, greeting.getGreetingType());
        MimeBodyPart audio = new MimeBodyPart();
        audio.attachFile(file, file.getName().endsWith(".wav") ? "audio/wav" : "audio/amr", "base64");
        message.setContent(new MimeMultipart(audio));
        message.saveChanges();
        if (listener != null) listener.onProgress(0, file.length());
        Message[] appended = folder.addMessages(new Message[]{message});
        if (listener != null) listener.onProgress(file.length(), file.length());
        String uid = appended != null && appended.length > 0 && appended[0] != null
                ? String.valueOf(folder.getUID(appended[0])) : greeting.getGreetingId();
        return new VoicemailInfo(null, uid, subject, greeting.getGreetingType(),
                false, greeting.getGreetingPath());
    }

    public void sendVoicemailRequest(Callback2<VoicemailInfo> callback, RequestOptions2 options,
                                     GreetingData[] greetings, TransferListener transferListener) {
        inFolder(GREETINGS, transferListener, callback, folder -> {
            VoicemailInfo result = null;
            GreetingData[] data = greetings == null ? new GreetingData[0] : greetings;
            switch (options) {
                case UPLOAD_REQUIRED:
                    for (GreetingData greeting : data) result = upload(folder, greeting, transferListener);
                    break;
                case ACTIVATE_REQUIRED:
                    for (GreetingData greeting : data) {
                        Flags on = new Flags(GREETING_ON_FLAG);
                        for (Message message : fetchAll(folder)) {
                            String[] type = message.getHeader(GREETING_TYPE_HEADER);
                            if (type != null && TextUtils.equals(type[0], greeting.getGreetingType())) {
                                message.setFlags(on, false);
                            }
                        }
                        // The carrier's default greeting plays while no stored one is on.
                        if (!"DEFAULT_GREETING".equals(greeting.getGreetingId())) {
                            byUid(folder, greeting.getGreetingId()).setFlags(on, true);
                        }
                    }
                    break;
                case DELETE_REQUIRED:
                    for (GreetingData greeting : data) {
                        byUid(folder, greeting.getGreetingId()).setFlag(Flags.Flag.DELETED, true);
                    }
                    folder.expunge();
                    break;
                case FETCH_GREETINGS_CONTENT:
                    List<VoicemailInfo> all = greetings(folder);
                    if (!all.isEmpty()) result = all.get(0);
                    break;
                default:
                    throw new OmtpException("Unsupported greeting request " + options);
            }
            return result;
        });
    }

    public void archiveVoicemails(Callback2<Void> callback, Voicemail... voicemails) {
        inFolder(INBOX, null, callback, folder -> {
            folder.setFlags(byUids(folder, voicemails), new Flags(SAVED_FLAG), true);
            return null;
        });
    }

    public void restoreVoicemails(Callback2<Void> callback, Voicemail... voicemails) {
        inFolder(INBOX, null, callback, folder -> {
            folder.setFlags(byUids(folder, voicemails), new Flags(SAVED_FLAG), false);
            return null;
        });
    }

    public void markVoicemailsAsRead(Callback2<Void> callback, Voicemail... voicemails) {
        inFolder(INBOX, null, callback, folder -> {
            folder.setFlags(byUids(folder, voicemails), new Flags(Flags.Flag.SEEN), true);
            return null;
        });
    }

    public void deleteVoicemails(Callback2<Void> callback, Voicemail... voicemails) {
        inFolder(INBOX, null, callback, folder -> {
            folder.setFlags(byUids(folder, voicemails), new Flags(Flags.Flag.DELETED), true);
            folder.expunge();
            return null;
        });
    }

    public void fetchVoicemails(Callback2<List<Voicemail>> callback) {
        inFolder(INBOX, null, callback, folder -> {
            List<Voicemail> voicemails = new ArrayList<>();
            for (Message message : fetchAll(folder)) {
                if (!message.isSet(Flags.Flag.DELETED)) voicemails.add(toVoicemail(folder, message));
            }
            return voicemails;
        });
    }

    public void fetchPayloads(Callback2<List<VoicemailPayload>> callback, VoicemailInfo vi) {
        inFolder(GREETINGS, null, callback, folder -> payloads(folder, vi.getUid()));
    }

    public void fetchPayloadsForId(String id, Callback2<List<VoicemailPayload>> callback) {
        inFolder(INBOX, null, callback, folder -> payloads(folder, id));
    }

    public void fetchGreetings(Callback2<List<VoicemailInfo>> callback) {
        inFolder(GREETINGS, null, callback, this::greetings);
    }
}
