/*
 * Finds and reads voicemail attachments and checks whether the newest voicemail can be played.
 * Each lookup resolves a FolderAuthority from a URI and gets the matching SMVoicemailProvider for
 * it. That provider lists attachments, returns their contents as strings, or fetches voicemails.
 * The text helpers return an empty string instead of null when no attachment of the requested type
 * exists.
 */
package com.dallenia.common.utils;

import android.net.Uri;

import app.log2.VvmLog;

import com.dallenia.common.killbill.VVMSubscription;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailProvider;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailUris;

import java.io.File;
import java.util.List;

public class VoicemailHelper {

    /**
     * Values above 1000 are taken to be milliseconds already and are returned unchanged. For
     * example, 30 becomes 30000, while 1500 stays 1500.
     */
    public static int toMillis(int seconds) {
        return seconds > 1000 ? seconds : seconds * 1000;
    }

    /**
     * Matches by prefix and returns the first match in list order. So "audio" matches "audio/amr",
     * and "text/plain" also matches "text/plain; charset=utf-8". Returns null when nothing
     * matches.
     */
    public static VoicemailAttachment findAttachmentByMimeType(List<VoicemailAttachment> attachments, String mimeType) {
        for (VoicemailAttachment attachment : attachments) {
            if (attachment.getMimeType().startsWith(mimeType)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * The provider is chosen from the voicemail URI's folder, so voicemails in different folders
     * are read through different providers.
     */
    public static VoicemailAttachment findAttachment(Voicemail voicemail, String mimeType) {
        VoicemailUris.FolderAuthority folder = VoicemailUris.FolderAuthority.fromUri(voicemail.getUri());
        SMVoicemailProvider provider = SMVoicemailProvider.getProvider(folder);
        return findAttachmentByMimeType(provider.getAttachments(voicemail.getUri()), mimeType);
    }

    public static List<VoicemailAttachment> getAttachments(Voicemail voicemail) {
        VoicemailUris.FolderAuthority folder = VoicemailUris.FolderAuthority.fromUri(voicemail.getUri());
        SMVoicemailProvider provider = SMVoicemailProvider.getProvider(folder);
        return provider.getAttachments(voicemail.getUri());
    }

    /**
     * Returns the provider's string exactly as it comes, untrimmed. When there is no text/plain
     * attachment, it returns an empty string.
     */
    public static String getPlainText(Voicemail voicemail) {
        VoicemailAttachment attachment = findAttachment(voicemail, "text/plain");
        return getAttachmentText(attachment);
    }

    public static String getNoteText(Voicemail voicemail) {
        VoicemailAttachment attachment = findAttachment(voicemail, "text/vm-note");
        return getTrimmedText(attachment);
    }

    public static String getAttachmentText(VoicemailAttachment attachment) {
        if (attachment != null) {
            VoicemailUris.FolderAuthority folder = VoicemailUris.FolderAuthority.fromUri(attachment.getUri());
            SMVoicemailProvider provider = SMVoicemailProvider.getProvider(folder);
            return provider.getAttachmentString(attachment.getUri());
        } else {
            return "";
        }
    }

    /**
     * Unlike getAttachmentText, this trims surrounding whitespace and turns a null provider string
     * into an empty string.
     */
    public static String getTrimmedText(VoicemailAttachment attachment) {
        if (attachment != null) {
            VoicemailUris.FolderAuthority folder = VoicemailUris.FolderAuthority.fromUri(attachment.getUri());
            SMVoicemailProvider provider = SMVoicemailProvider.getProvider(folder);
            String str = provider.getAttachmentString(attachment.getUri());
            if (str != null) {
                return str.trim();
            }
        }
        return "";
    }

    /**
     * Returns the newest voicemail's timestamp only if its audio file currently exists on disk. It
     * returns 0 when there is no voicemail, no audio attachment, or no file at the attachment
     * path.
     */
    public static long getTimestampIfPlayable(VoicemailUris.FolderAuthority folder) {
        SMVoicemailProvider provider = SMVoicemailProvider.getProvider(folder);
        Voicemail voicemail = provider.getLatestVoicemail();
        VVMSubscription subscription = PreferenceStore.getVvmSubscription();

        boolean audioExists = false;
        boolean textExists = false;

        if (voicemail != null) {
            final VoicemailAttachment audioAttachment = findAttachment(voicemail, "audio");

            if (audioAttachment != null) {
                File audioFile = new File(audioAttachment.getFilePath());
                audioExists = audioFile.exists();
            }

            // The transcript file is checked only for subscriptions with an active V2T service.
            if (subscription.isActiveV2T()) {
                final VoicemailAttachment textAttachment = findAttachment(voicemail, "text/plain");
                if (textAttachment != null) {
                    File textFile = new File(textAttachment.getFilePath());
                    textExists = textFile.exists();
                }
            }

            if (audioExists) {
                return voicemail.getTimestampMillis();
            }
        }
        return 0L;
    }

    /**
     * Unlike the other lookups here, this checks for a missing provider, logs it, and returns
     * null.
     */
    public static Voicemail getVoicemailFromUri(Uri uri) {
        VoicemailUris.FolderAuthority folder = VoicemailUris.FolderAuthority.fromUri(uri);
        SMVoicemailProvider vmProvider = SMVoicemailProvider.getProvider(folder);

        if (vmProvider != null) {
            return vmProvider.getVoicemail(uri);
        }

        VvmLog.error("getVoiceMailFromUri: vmProvider is null from uri '%s'", uri);
        return null;
    }
}
