package com.dallenia.omtp.imap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailPayload;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import account.AccountDetails;
import account.AccountManager2;
import callback.Callback2;
import greeting.RequestOptions2;
import greeting.VoicemailInfo;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.activation.DataHandler;
import mail.OmtpException;
import mail.ProvisioningException;
import provisioning.ProvisioningStatus;
import request.RequestHelper;

/** The OMTP IMAP engine, through the service its callers use, against a GreenMail IMAP server. */
@RunWith(RobolectricTestRunner.class)

public class ImapVoicemailServiceTest {

    private static final String USER = "0612345678";
    private static final String PASSWORD = "1234";
    private static final byte[] AMR = "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1);

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail server;
    private GreenMailUser user;

    @Before
    public void startServer() {
        server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        user = server.setUser(USER + "@vvm.test", USER, PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The service as the app builds it: the account comes from the AccountManager2. */
    private ImapVoicemailServiceImpl service(String password) {
        AccountManager2 accounts = new AccountManager2(context);
        accounts.setAccountDetails(password == null ? null : new AccountDetails(USER,
                ProvisioningStatus.SUBSCRIBER_READY,
                new AccountDetails.ImapSettings(server.getImap().getBindTo(), server.getImap().getPort(),
                        USER, password), "4-8", true, "+33600000000", 60));
        return new ImapVoicemailServiceImpl(context, Runnable::run, accounts, new RequestHelper(context));
    }

    /** Delivers an OMTP voice message: the caller as sender, audio/amr part with its Content-Duration. */
    private void deliverVoicemail(String caller, Date sent, int seconds) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(caller + "@vvm.test"));
        message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(USER + "@vvm.test"));
        message.setSubject("voice mail");
        message.setSentDate(sent);
        message.setHeader("Message-Context", "voice-message");
        MimeBodyPart audio = new MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(AMR, "audio/amr")));
        audio.setHeader("Content-Type", "audio/amr");
        audio.setHeader("Content-Duration", String.valueOf(seconds));
        audio.setDisposition(MimeBodyPart.ATTACHMENT);
        audio.setFileName("voice.amr");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("You have a new voice message");
        message.setContent(new MimeMultipart(text, audio));
        message.saveChanges();
        user.deliver(message);
    }

    private MailFolder folder(String name) throws Exception {
        return "INBOX".equals(name) ? server.getManagers().getImapHostManager().getInbox(user)
                : server.getManagers().getImapHostManager().getFolder(user, name);
    }

    /** Keeps the one answer the service gives. */
    private static final class Answer<T> implements Callback2<T> {
        T result;
        Exception error;
        boolean answered;

        @Override public void onSuccess(T result) { this.result = result; answered = true; }
        @Override public void onFailure(Exception e) { this.error = e; answered = true; }

        T get() {
            assertTrue("no answer", answered);
            if (error != null) throw new AssertionError("failed: " + error, error);
            return result;
        }
    }

    @Test
    public void depositedVoicemailIsListedWithSenderDateDurationAndItsAudioFetched() throws Exception {
        Date sent = new Date(1_700_000_000_000L);
        deliverVoicemail("0698765432", sent, 12);
        ImapVoicemailServiceImpl service = service(PASSWORD);

        Answer<List<Voicemail>> listed = new Answer<>();
        service.fetchVoicemails(listed);
        assertEquals(1, listed.get().size());
        Voicemail voicemail = listed.get().get(0);
        assertEquals("0698765432", voicemail.getNumber());
        assertEquals(sent.getTime(), voicemail.getTimestampMillis());
        assertEquals(12, voicemail.getDuration());
        assertFalse(voicemail.isRead());
        assertEquals(String.valueOf(folder("INBOX").getMessages().get(0).getUid()), voicemail.getSourceId());

        Answer<List<VoicemailPayload>> audio = new Answer<>();
        service.fetchPayloadsForId(voicemail.getSourceId(), audio);
        assertEquals(1, audio.get().size());
        VoicemailPayload payload = audio.get().get(0);
        assertEquals("audio/amr", payload.getMimeType());
        assertEquals(voicemail.getSourceId(), payload.getMessageSourceId());
        assertArrayEquals(AMR, payload.getBytes());
    }

    @Test
    public void refusedLoginAndMissingAccountFailAsOmtpExceptions() {
        Answer<List<Voicemail>> refused = new Answer<>();
        service("wrong").fetchVoicemails(refused);
        assertTrue(refused.answered);
        assertTrue(refused.error instanceof OmtpException);
        assertTrue(refused.error.getCause() instanceof ProvisioningException.AuthenticationException);

        Answer<List<Voicemail>> noAccount = new Answer<>();
        service(null).fetchVoicemails(noAccount);
        assertTrue(noAccount.answered);
        assertTrue(noAccount.error instanceof OmtpException);
    }

    @Test
    public void archiveSetsSavedRestoreClearsItAndDeleteExpunges() throws Exception {
        deliverVoicemail("0611111111", new Date(), 3);
        deliverVoicemail("0622222222", new Date(), 4);
        ImapVoicemailServiceImpl service = service(PASSWORD);
        Answer<List<Voicemail>> listed = new Answer<>();
        service.fetchVoicemails(listed);
        Voicemail kept = listed.get().get(0);
        Voicemail deleted = listed.get().get(1);
        StoredMessage stored = folder("INBOX").getMessages().get(0);

        Answer<Void> archived = new Answer<>();
        service.archiveVoicemails(archived, kept);
        archived.get();
        assertTrue(stored.getFlags().contains("$Saved"));

        Answer<Void> restored = new Answer<>();
        service.restoreVoicemails(restored, kept);
        restored.get();
        assertFalse(stored.getFlags().contains("$Saved"));

        Answer<Void> gone = new Answer<>();
        service.deleteVoicemails(gone, deleted);
        gone.get();
        List<StoredMessage> left = folder("INBOX").getMessages();
        assertEquals(1, left.size());
        assertEquals(kept.getSourceId(), String.valueOf(left.get(0).getUid()));
    }

    @Test
    public void greetingIsUploadedActivatedFetchedToAFileAndDeleted() throws Exception {
        File recorded = new File(context.getFilesDir(), "recorded.amr");
        Files.write(recorded.toPath(), AMR);
        ImapVoicemailServiceImpl service = service(PASSWORD);

        Answer<VoicemailInfo> uploaded = new Answer<>();
        service.sendVoicemailRequest(uploaded, RequestOptions2.UPLOAD_REQUIRED, new GreetingData[]{
                new GreetingData("normal-greeting", null, null, recorded.getPath()).withSubject("Anna")}, null);
        String uid = uploaded.get().getUid();
        StoredMessage stored = folder("Greetings").getMessages().get(0);
        assertEquals(String.valueOf(stored.getUid()), uid);
        assertEquals("Anna", stored.getMimeMessage().getSubject());
        assertEquals("normal-greeting", stored.getMimeMessage().getHeader("X-CNS-Greeting-Type")[0]);
        assertFalse(stored.getFlags().contains("$CNS-Greeting-On"));

        Answer<VoicemailInfo> activated = new Answer<>();
        service.sendVoicemailRequest(activated, RequestOptions2.ACTIVATE_REQUIRED,
                new GreetingData[]{new GreetingData("normal-greeting", uid, null, null)}, null);
        activated.get();
        assertTrue(stored.getFlags().contains("$CNS-Greeting-On"));

        Answer<List<VoicemailInfo>> fetched = new Answer<>();
        service.fetchGreetings(fetched);
        VoicemailInfo greeting = fetched.get().get(0);
        assertTrue(greeting.isActive());
        assertEquals("normal-greeting", greeting.getType());
        assertNotNull(greeting.getFilePath());
        assertArrayEquals(AMR, Files.readAllBytes(new File(greeting.getFilePath()).toPath()));

        Answer<VoicemailInfo> deleted = new Answer<>();
        service.sendVoicemailRequest(deleted, RequestOptions2.DELETE_REQUIRED,
                new GreetingData[]{new GreetingData("normal-greeting", uid, null, null)}, null);
        deleted.get();
        assertTrue(folder("Greetings").getMessages().isEmpty());
    }
}
