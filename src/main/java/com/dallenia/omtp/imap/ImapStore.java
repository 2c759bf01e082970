package com.dallenia.omtp.imap;

import android.content.Context;

import org.eclipse.angus.mail.imap.IMAPFolder;

import java.util.Properties;

import account.AccountDetails;
import callback.Callback2;
import greeting.TransferListener;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import mail.OmtpException;
import mail.ProvisioningException;

/**
 * The IMAP store of the voicemail account (Jakarta Mail): login, folders, and the OMTP commands
 * for the TUI password, the TUI language and the new-user tutorial.
 */
public final class ImapStore {

    private final AccountDetails.ImapSettings settings;
    private final Context context;
    /** Progress of the uploads made through this store's session; may be null. */
    private final TransferListener transferListener;
    private Store store;

    private ImapStore(AccountDetails.ImapSettings settings, Context context, TransferListener transferListener) {
        this.settings = settings;
        this.context = context;
        this.transferListener = transferListener;
    }

    public static ImapStore create(AccountDetails.ImapSettings settings, Context context,
                                   TransferListener transferListener) throws OmtpException {
        if (settings == null || settings.host == null) {
            throw new OmtpException("No IMAP server in the account settings");
        }
        return new ImapStore(settings, context, transferListener);
    }

    /** Connects and logs in once; later calls reuse the session. */
    public synchronized Store connect() throws OmtpException {
        if (store != null && store.isConnected()) {
            return store;
        }
        String protocol = settings.port == 993 ? "imaps" : "imap";
        Properties props = new Properties();
        props.put("mail." + protocol + ".connectiontimeout", "30000");
        props.put("mail." + protocol + ".timeout", "60000");
        // Fetching the audio leaves the server's read state (the message heard) as it is.
        props.put("mail." + protocol + ".peek", "true");
        try {
            store = Session.getInstance(props).getStore(protocol);
            store.connect(settings.host, settings.port, settings.userName, settings.password);
        } catch (AuthenticationFailedException e) {
            store = null;
            throw new OmtpException("IMAP login refused", new ProvisioningException.AuthenticationException(
                    "Failed to authenticate " + settings.userName + " at " + settings.host + ": " + e.getMessage()));
        } catch (MessagingException e) {
            store = null;
            throw new OmtpException("Cannot connect to " + settings.host + ": " + e.getMessage(), e);
        }
        return store;
    }

    /** Opens a folder; READ_WRITE creates it when the server has none by that name. */
    public Folder openFolder(String name, int mode) throws OmtpException {
        try {
            Folder folder = connect().getFolder(name);
            if (!folder.exists()) {
                if (mode != Folder.READ_WRITE) {
                    return null;
                }
                folder.create(Folder.HOLDS_MESSAGES);
            }
            folder.open(mode);
            return folder;
        } catch (MessagingException e) {
            throw new OmtpException("Cannot open folder " + name, e);
        }
    }

    public synchronized void close() {
        if (store != null) {
            try {
                store.close();
            } catch (MessagingException ignored) {
            }
            store = null;
        }
    }

    /** Sends one OMTP command in the authenticated state and reports its tagged reply. */
    private void command(String command, String success, Callback2<String> callback) {
        try {
            IMAPFolder inbox = (IMAPFolder) connect().getFolder("INBOX");
            inbox.doCommand(protocol -> {
                protocol.simpleCommand(command, null);
                return null;
            });
            callback.onSuccess(success);
        } catch (OmtpException e) {
            callback.onFailure(e);
        } catch (MessagingException e) {
            callback.onFailure(new OmtpException(command.split(" ")[0] + " failed: " + e.getMessage(), e));
        } finally {
            close();
        }
    }

    public void changeTuiPassword(String userName, String oldPassword, String newPassword,
                                  Callback2<String> callback) {
        command("XCHANGE_TUI_PWD PWD=" + newPassword + " OLD_PWD=" + oldPassword, newPassword, callback);
    }

    public void closeNutRequest(Callback2<String> callback) {
        command("XCLOSE_NUT", "XCLOSE_NUT", callback);
    }

    public void setTuiLanguage(int langId, Callback2<String> callback) {
        command("XCHANGE_VM_LANG LANG=" + langId, String.valueOf(langId), callback);
    }
}
