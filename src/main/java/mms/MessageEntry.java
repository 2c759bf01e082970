package mms;

import java.util.ArrayList;

import app.vtr.XmlResponseParser;

/**
 * One vnote as it travels between the MM1 engine, VoicemailService and VnoteRecord: VnoteRecord
 * copies its row to and from an entry, MmsTransactionHandler fills one from a retrieved PDU.
 */
public class MessageEntry {
    private long statusFlags = 0L;
    private long[] timestamps = new long[6];
    private long duration = 0L;
    private long fileType = 0L;
    private long fileSize = 0L;
    private String fileName = "";
    private int recordId = 0;
    private String senderName = "";
    private String senderMdn = "";
    private String senderEmail = "";
    private String subject = "";
    private String recipientMdns = "";
    private String recipientEmails = "";
    private int folderId = 0;
    private String previousSender = "";
    private String guid = "";
    private String inReplyToGuid = "";
    private String inReplyToName = "";
    private String uri = "";
    private String forwardToGuid = "";
    private String vttGuid = "";
    private String summary = "";
    private int fileOrder = 0;
    private int transcribeRate = 0;
    private String mimeGuid = "";
    private XmlResponseParser.XmlResponse transcription = null;
    private ArrayList<VnoteRecord.Attachment> attachments = null;
    private int vnoteType = 0;
    private int sourceType = 0;
    private int permaSave = 0;
    private int importance = -2;
    private String importanceNote = "";
    private int noteFormat = 0;
    private int idoState = 0;

    public long getStatusFlags() { return statusFlags; }
    public void setStatusFlags(long statusFlags) { this.statusFlags = statusFlags; }

    /**
     * The status flags a new entry takes in folder dirId: the current flags, with the read bit
     * (0x2) for every folder but the inbox (3), whose notes start unread.
     */
    public long statusForDir(int dirId) {
        return dirId == 3 ? (statusFlags & ~0x2L) : (statusFlags | 0x2L);
    }

    public long[] getTimestamps() { return timestamps; }
    public void setTimestamps(long[] timestamps) { this.timestamps = timestamps; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getFileType() { return fileType; }
    public void setFileType(long fileType) { this.fileType = fileType; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getRecordId() { return recordId; }
    public void setRecordId(int recordId) { this.recordId = recordId; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getSenderMdn() { return senderMdn; }
    public void setSenderMdn(String senderMdn) { this.senderMdn = senderMdn; }
    public String getSenderEmail() { return senderEmail; }
    public void setSenderEmail(String senderEmail) { this.senderEmail = senderEmail; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getRecipientMdns() { return recipientMdns; }
    public void setRecipientMdns(String recipientMdns) { this.recipientMdns = recipientMdns; }
    public String getRecipientEmails() { return recipientEmails; }
    public void setRecipientEmails(String recipientEmails) { this.recipientEmails = recipientEmails; }

    /**
     * Splits a comma-separated address list: addresses with an '@' after the first character
     * go to the e-mail list, the others to the MDN list.
     */
    public void setRecipients(String addresses) {
        StringBuilder mdns = new StringBuilder();
        StringBuilder emails = new StringBuilder();
        for (String address : addresses.split(",")) {
            address = address.trim();
            if (address.length() == 0)
                continue;
            StringBuilder list = address.indexOf('@') > 0 ? emails : mdns;
            if (list.length() > 0)
                list.append(',');
            list.append(address);
        }
        recipientMdns = mdns.toString();
        recipientEmails = emails.toString();
    }

    public int getFolderId() { return folderId; }
    public void setFolderId(int folderId) { this.folderId = folderId; }
    public String getPreviousSender() { return previousSender; }
    public void setPreviousSender(String previousSender) { this.previousSender = previousSender; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getInReplyToGuid() { return inReplyToGuid; }
    public void setInReplyToGuid(String inReplyToGuid) { this.inReplyToGuid = inReplyToGuid; }
    public String getInReplyToName() { return inReplyToName; }
    public void setInReplyToName(String inReplyToName) { this.inReplyToName = inReplyToName; }
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public String getForwardToGuid() { return forwardToGuid; }
    public void setForwardToGuid(String forwardToGuid) { this.forwardToGuid = forwardToGuid; }
    public String getVttGuid() { return vttGuid; }
    public void setVttGuid(String vttGuid) { this.vttGuid = vttGuid; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public int getFileOrder() { return fileOrder; }
    public void setFileOrder(int fileOrder) { this.fileOrder = fileOrder; }
    public int getTranscribeRate() { return transcribeRate; }
    public void setTranscribeRate(int transcribeRate) { this.transcribeRate = transcribeRate; }
    public String getMimeGuid() { return mimeGuid; }
    public void setMimeGuid(String mimeGuid) { this.mimeGuid = mimeGuid; }
    public XmlResponseParser.XmlResponse getTranscription() { return transcription; }
    public void setTranscription(XmlResponseParser.XmlResponse transcription) { this.transcription = transcription; }
    public ArrayList<VnoteRecord.Attachment> getAttachments() { return attachments; }
    public void setAttachments(ArrayList<VnoteRecord.Attachment> attachments) { this.attachments = attachments; }
    public int getVnoteType() { return vnoteType; }
    public void setVnoteType(int vnoteType) { this.vnoteType = vnoteType; }
    public int getSourceType() { return sourceType; }
    public void setSourceType(int sourceType) { this.sourceType = sourceType; }
    public int getPermaSave() { return permaSave; }
    public void setPermaSave(int permaSave) { this.permaSave = permaSave; }
    public int getImportance() { return importance; }
    public void setImportance(int importance) { this.importance = importance; }
    public String getImportanceNote() { return importanceNote; }
    public void setImportanceNote(String importanceNote) { this.importanceNote = importanceNote; }
    /** The text format of the importance note (1: plain text, as a restored vm-note). */
    public void setNoteFormat(int noteFormat) { this.noteFormat = noteFormat; }
    /** The ido (delayed notification) state; 2 is the silent one. */
    public int getIdoState() { return idoState; }
    /** The object this entry is attached to (VnoteManager.detachFromMessage sets null). */
    private Object parent = null;
    public void setParent(Object parent) { this.parent = parent; }

    /** One line for the logs. */
    public String describe() {
        return "MessageEntry id=" + recordId + " guid=" + guid + " folder=" + folderId + " status=0x"
                + Long.toHexString(statusFlags) + " from=" + (senderMdn.length() > 0 ? senderMdn : senderEmail)
                + " type=" + vnoteType + " source=" + sourceType;
    }
}
