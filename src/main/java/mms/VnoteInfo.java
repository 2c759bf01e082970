package mms;

public class VnoteInfo extends MessageEntry {
}
