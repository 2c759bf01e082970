/*
 * Sends voicemail audio for transcription and stores the transcript that comes back. requestVtt
 * picks the audio attachment and hands it to VttService together with a clientRefId of the form
 * sourceId:timestamp:number, and the result arrives later as JSON for handleMessage. handleMessage
 * parses it with VttMessage and drops it unless its mdn matches this device. It then finds the
 * voicemail by the source id carried back in clientRefId and writes the transcript both as a text
 * payload and into the voicemail's transcription field.
 */
package com.dallenia.vtt;

import android.text.TextUtils;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VoicemailHelper;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailImpl;
import com.dallenia.common.voicemail.data.VoicemailPayloadImpl;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.VoicemailUris;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;
import com.dallenia.vvm_ui.R;

import java.io.IOException;
import java.util.List;

public class VttHandler {
    /**
     * Joins source id, timestamp in milliseconds and number with colons, for example
     * "42:1000:555"; VttMessage.parseClientRefId splits this back into exactly three tokens, so a
     * colon inside any part makes the returned message rejected.
     */
    private static String buildClientRefId(Voicemail vm) {
        return String.format("%s:%s:%s",
                vm.getSourceId(), vm.getTimestampMillis(), vm.getNumber());
    }

    // Parses a VTT result message (JSON) and stores its transcript with the matching voicemail.
    public static void handleMessage(String jsonMessage) {
        if (TextUtils.isEmpty(jsonMessage)) {
            VvmLog.error("Received empty vtt_message");
            return;
        }

        VttMessage msg = VttMessage.parse(jsonMessage);
        if (msg == null) {
            VvmLog.error("Unable to parse vtt_message: '%s'", jsonMessage);
            return;
        }

        // Processing ends here both for an empty mdn and for one that PhoneNumberNormalizer does
        // not treat as the same number as the device's own.
        if (TextUtils.isEmpty(msg.mdn) || !PhoneNumberNormalizer.getInstance()
                .isSamePhoneNumber(PhoneNumberNormalizer.getMdn(), msg.mdn)) {
            VvmLog.error("Received VTT mdn doesn't match '%s' != '%s'", PhoneNumberNormalizer.getMdn(), msg.mdn);
            return;
        }

        // Searches the inbox first, then the blocked folder, then the saved folder, and stops at
        // the first hit; if none has the source id, nothing is stored.
        Voicemail vm = SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.INBOX)
                .getVoicemailBySourceId(msg.getSourceId());
        if (vm == null) {
            // We couldn't find it in the inbox - look to see if it might be in the blocked or maybe even
            // saved folder.
            vm = SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.BLOCKED)
                    .getVoicemailBySourceId(msg.getSourceId());
            if (vm == null) {
                vm = SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.SAVED)
                        .getVoicemailBySourceId(msg.getSourceId());

                if (vm == null) {
                    VvmLog.error("Unable to find vm with uid '%s' from VTTMessage with clientRefId '%s'",
                            msg.getSourceId(), msg.clientRefId);
                    return;
                }
            }
        }

        // If the transcript is empty, show a placeholder message in its place.
        String transcript = msg.transcript;
        if (TextUtils.isEmpty(transcript)) {
            VvmLog.error("VTT \"transcript\" is empty: " + jsonMessage);
            // The placeholder text, not an empty string, is what gets written to both the payload
            // and the transcription field below.
            transcript = AppApplication.getAppContext().getString(R.string.vtt_empty_transcript);
        }

        try {
            VvmLog.debug("Inserting VTT for %s: '%s'", vm.getUri(), msg.transcript);
            // The transcript bytes are stored as a text/plain payload; getBytes uses the platform
            // default charset, which on Android is UTF-8.
            VoicemailPayloadImpl p = new VoicemailPayloadImpl(
                    System.currentTimeMillis(),
                    "text/plain", transcript.getBytes(),
                    "vtt-service", "1");
            // The provider is chosen from the voicemail's own URI, so the write goes to whichever
            // folder the search above found it in.
            SMVoicemailProvider provider = SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.fromUri(vm.getUri()));
            // If writePayload throws, the update below is skipped and the transcription field is
            // left unchanged.
            provider.writePayload(vm, p);

            // Updates the voicemail at its URI with a copy built from it that carries the
            // transcript.
            provider.update(vm.getUri(), VoicemailImpl.createCopyBuilder(vm).setVttTranscription(transcript).build());
        } catch (IOException e) {
            VvmLog.error("Exception inserting VTT payload: %s", e.getMessage());
        }
    }

    public static void requestVtt(final Voicemail voicemail) {
        List<VoicemailAttachment> attachments = VoicemailHelper.getAttachments(voicemail);
        if (attachments != null) {
            VoicemailAttachment audio = VoicemailHelper.findAttachmentByMimeType(attachments, "audio");
            if (audio != null) {
                VvmLog.debug("Requesting VTT for %s", voicemail.getUri());
                // Both callbacks only log and report analytics; they run on a background thread
                // owned by VttService, and neither stores anything on the voicemail.
                VttService.requestTranscription(buildClientRefId(voicemail),
                        audio.getFilePath(), new VttService.TranscriptionCallback() {
                            @Override
                            public void onError(int errorCode, String message) {
                                VvmLog.error("VTT errorCode for %s: %s %s",
                                        voicemail.getUri(),
                                        errorCode, message);
                                FirebaseEvents.logVttRequestFailed(errorCode, message);
                            }

                            @Override
                            public void onSuccess() {
                                VvmLog.debug("VTT request sent successfully for vm uri %s",
                                        voicemail.getUri());
                                FirebaseEvents.logVttRequestSent(VttService.getLanguage());
                            }
                        });
                return;
            }
            // When there is no attachment list or no audio attachment, nothing is requested and no
            // callback fires.
            VvmLog.error("No audio attachment found for vm uri : %s", voicemail.getUri());
            return;
        }
        VvmLog.error("No attachments found for vm uri : %s", voicemail.getUri());
    }
}
