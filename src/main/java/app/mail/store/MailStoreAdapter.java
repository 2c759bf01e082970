/*
 * Adapter that puts a DmStore behind the MailStore interface. Each call, toString included, goes
 * straight to the wrapped store with the same arguments. Results and OmtpException failures pass
 * back unchanged. It adds no caching, checks or state of its own, so its behavior is entirely that
 * of the store it was built with.
 */
package app.mail.store;

import com.dallenia.common.voicemail.data.QuotaRootInfo;

import imap.Connection;
import imap.CursorCloser;
import imap.DmStore;
import imap.OmtpException;
import imap.Preferences;

public class MailStoreAdapter implements MailStore {
    /**
     * The single store every call goes to; it is set once in the constructor.
     */
    private final DmStore store;

    /**
     * No null check here; a null store fails only when the first method is called.
     */
    public MailStoreAdapter(DmStore store) {
        this.store = store;
    }

    @Override
    public CursorCloser[] listFolders() throws OmtpException {
        return this.store.listFolders();
    }

    @Override
    public CursorCloser getFolder(String name) throws OmtpException {
        return this.store.getFolder(name);
    }

    @Override
    public void fetchMessages(CursorCloser[] messages, Connection fp, DmStore.DmAccountSession fetchProfile) throws OmtpException {
        this.store.fetchMessages(messages, fp, fetchProfile);
    }

    @Override
    public void setFlags(CursorCloser[] messages, Preferences[] flags, boolean value) throws OmtpException {
        this.store.setFlags(messages, flags, value);
    }

    @Override
    public QuotaRootInfo getQuotaRoot() throws OmtpException {
        return this.store.getQuotaRoot();
    }

    @Override
    public void setConnectionDebug(boolean isDebug) throws OmtpException {
        this.store.setConnectionDebug(isDebug);
    }

    @Override
    public CursorCloser[] listMessages(DmStore.DmAccountSession session) throws OmtpException {
        return this.store.listMessages(session);
    }

    @Override
    public void searchMessages(DmStore.RecorderListener listener, DmStore.SearchCriteria criteria) throws OmtpException {
        this.store.searchMessages(listener, criteria);
    }

    @Override
    public void deleteFolders(CursorCloser[] folders) throws OmtpException {
        this.store.deleteFolders(folders);
    }

    /**
     * Delegates so that logs show the underlying store.
     */
    @Override
    public String toString() {
        return this.store.toString();
    }
}
