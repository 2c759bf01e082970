package mms;

/**
 * A vnote row as the UI reads it from the provider (VnoteHelper.readVnoteFromCursor); the same
 * data as a MessageEntry, so it is handed on wherever an entry is expected.
 */
public class VnoteInfo extends MessageEntry {
}
