/*
 * Interface over a mail store for listing, reading, flagging, searching and deleting folders and
 * messages, and for reading the quota. Every operation reports failure by throwing OmtpException.
 */
package app.mail.store;

import com.dallenia.common.voicemail.data.QuotaRootInfo;

import imap.Connection;
import imap.CursorCloser;
import imap.DmStore;
import imap.OmtpException;
import imap.Preferences;

public interface MailStore {

    public CursorCloser[] listFolders() throws OmtpException;
    public CursorCloser getFolder(String name) throws OmtpException;
    public void fetchMessages(CursorCloser[] messages, Connection fp, DmStore.DmAccountSession fetchProfile) throws OmtpException;
    /**
     * Sets each given flag to value on every given message.
     */
    public void setFlags(CursorCloser[] messages, Preferences[] flags, boolean value) throws OmtpException;
    public QuotaRootInfo getQuotaRoot() throws OmtpException;
    public void setConnectionDebug(boolean isDebug) throws OmtpException;
    CursorCloser[] listMessages(DmStore.DmAccountSession session) throws OmtpException;
    /**
     * Results go to the listener rather than being returned.
     */
    void searchMessages(DmStore.RecorderListener listener, DmStore.SearchCriteria criteria) throws OmtpException;
    void deleteFolders(CursorCloser[] folders) throws OmtpException;

}
