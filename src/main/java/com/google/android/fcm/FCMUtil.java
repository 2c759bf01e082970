/*
 * Turns FCM data into typed FCMMessage objects and acts on them. The two parse methods take the
 * same steps over different sources, a Bundle or a string map. They deserialize the "object" JSON
 * by type, replace its content from the "content" entry, log the receipt to analytics, then
 * overlay the button, text, title and message entries. dispatchMessage then shows a notification
 * for Notification content, or stores a VideoMessage and either queues its download or tells the
 * UI.
 */
package com.google.android.fcm;

import android.content.Context;
import android.os.Bundle;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.lanrerex.app.utils.cache.SM_PreferenceVideoMessage;
import com.lanrerex.app.worker.DefaultWorker;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.base.NotificationActionButton;
import com.google.android.fcm.messages.Notification;
import com.google.android.fcm.messages.VideoMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import analytics.VoicemailEventLogger;
import app.logging.DebugLog;
import app.notification.FcmNotificationHelper;
import mms.VoicemailService;

public class FCMUtil {
    /**
     * Builds a message from a Bundle. It returns null for an unknown or null type, for unparseable
     * JSON, or for any other exception during parsing. Unlike parseMessageFromData, it has no
     * notification title and body override.
     */
    public static FCMMessage parseMessageFromBundle(Bundle data) {
        // Get the object string
        String objectString = data.getString("object");
        // Get the message type, "Notification" or "VideoMessage"
        String type = data.getString("type");
        // Create the Gson object
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked with Gson's Expose annotation are read; any other JSON keys are
        // ignored.
        gsonBuilder = gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        FCMMessage msg;
        try {
            // Switching on a null String throws inside the try, so a missing "type" also ends in
            // the catch and a null return.
            switch (type) {
                // The type token carries the content class, Notification here, into Gson's
                // deserialization.
                case "Notification":
                    msg = gson.fromJson(objectString,
                            new com.google.gson.reflect.TypeToken<FCMMessage<Notification>>() {
                            }.getType());
                    break;
                case "VideoMessage":
                    msg = gson.fromJson(objectString,
                            new com.google.gson.reflect.TypeToken<FCMMessage<VideoMessage>>() {
                            }.getType());
                    break;
                default:
                    DebugLog.logError(23, "SM_FCMUtil - unknown message type");
                    msg = null;
                    break;
            }

            // Sanity check on the object we created
            if (msg == null) {
                // This is also reached when the object string is null or empty, since Gson returns
                // null for those.
                return null;
            }

            // Check the for the notif data and parse it.
            String content = data.getString("content");
            // A non-empty "content" entry replaces whatever content the object JSON carried;
            // without one, the embedded content is kept.
            if (content != null && !content.isEmpty()) {
                // Parse based on type.
                switch (type) {
                    case "Notification":
                        msg.content = gson.fromJson(content,
                                new com.google.gson.reflect.TypeToken<Notification>() {
                                }.getType());
                        break;
                    case "VideoMessage":
                        msg.content = gson.fromJson(content,
                                new com.google.gson.reflect.TypeToken<VideoMessage>() {
                                }.getType());
                        break;
                    default:
                        DebugLog.logError(23, "SM_FCMUtil - unknown message type");
                        break;
                }
            }

            // Analytics is logged after the content is settled but before the button, text, title
            // and message overlays, so for those fields it sees only the values from the object
            // JSON.
            if (msg.content instanceof Notification) {
                VoicemailEventLogger.logNotificationAction(msg, "NOTIFICATION_RECEIVED");
            } else if (msg.content instanceof VideoMessage) {
                VoicemailEventLogger.logVideoMessageAction(msg, "VIDEO_RECEIVED");
            }

            // Check the for the button data and parse it.
            String button = data.getString("button");
            // Each overlay below applies only for a non-empty entry, so an empty string never
            // clears a value that came from the JSON.
            if (button != null && !button.isEmpty()) {
                msg.button = gson.fromJson(button,
                        new com.google.gson.reflect.TypeToken<NotificationActionButton>() {
                        }.getType());
            }
            // See if the text field is there and grab it.
            String text = data.getString("text");
            if (text != null && !text.isEmpty()) {
                msg.text = text;
            }
            // See if the title field is there and grab it.
            String title = data.getString("title");
            if (title != null && !title.isEmpty()) {
                msg.title = title;
            }
            // See if the message field is there and grab it.
            String message = data.getString("message");
            if (message != null && !message.isEmpty()) {
                msg.message = message;
            }
        } catch (Exception e) {
            // Any Gson syntax error or runtime exception, not only a JSON error, ends here with a
            // null result.
            DebugLog.logError(23, "SM_FCMUtil - unable to parse json");
            return null;
        }

        return msg;
    }

    /**
     * Takes the same steps as parseMessageFromBundle over an FCM data map, plus a final step in
     * which the message's notification part overrides the title and message for Notification
     * content. The type comes from the caller, not from the map.
     */
    public static FCMMessage parseMessageFromData(String objectString, String type,
                                                  Map<String, String> data,
                                                  String settingsNotifTitle,
                                                  String settingsNotifBody) {
        // Create the Gson object
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder = gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        FCMMessage msg;
        try {
            // A null type throws here and falls to the catch, so the method returns null.
            switch (type) {
                case "Notification":
                    msg = gson.fromJson(objectString,
                            new com.google.gson.reflect.TypeToken<FCMMessage<Notification>>() {
                            }.getType());
                    break;
                case "VideoMessage":
                    msg = gson.fromJson(objectString,
                            new com.google.gson.reflect.TypeToken<FCMMessage<VideoMessage>>() {
                            }.getType());
                    break;
                default:
                    DebugLog.logError(23, "SM_FCMUtil - unknown message type");
                    msg = null;
                    break;
            }

            // Sanity check on the object we created
            if (msg == null) {
                return null;
            }

            // Check the for the notif data and parse it.
            String content = data.get("content");
            if (content != null && !content.isEmpty()) {
                // Parse based on type.
                switch (type) {
                    case "Notification":
                        msg.content = gson.fromJson(content,
                                new com.google.gson.reflect.TypeToken<Notification>() {
                                }.getType());
                        break;
                    case "VideoMessage":
                        msg.content = gson.fromJson(content,
                                new com.google.gson.reflect.TypeToken<VideoMessage>() {
                                }.getType());
                        break;
                    default:
                        DebugLog.logError(23, "SM_FCMUtil - unknown message type");
                        break;
                }
            }

            // As in the Bundle version, analytics is logged before the overlays and before the
            // notification override below.
            if (msg.content instanceof Notification) {
                VoicemailEventLogger.logNotificationAction(msg, "NOTIFICATION_RECEIVED");
            } else if (msg.content instanceof VideoMessage) {
                VoicemailEventLogger.logVideoMessageAction(msg, "VIDEO_RECEIVED");
            }

            // Check the for the button data and parse it.
            String button = data.get("button");
            if (button != null && !button.isEmpty()) {
                msg.button = gson.fromJson(button,
                        new com.google.gson.reflect.TypeToken<NotificationActionButton>() {
                        }.getType());
            }
            // See if the text field is there and grab it.
            String text = data.get("text");
            if (text != null && !text.isEmpty()) {
                msg.text = text;
            }
            // See if the title field is there and grab it.
            String title = data.get("title");
            if (title != null && !title.isEmpty()) {
                msg.title = title;
            }
            // See if the message field is there and grab it.
            String message = data.get("message");
            if (message != null && !message.isEmpty()) {
                msg.message = message;
            }

            // This override runs after the data overlays, so it wins: data title "A" with
            // notification title "B" gives "B". Null or empty notification fields leave the data
            // values in place, and VideoMessage content is never affected.
            if (msg.content instanceof Notification) {
                if (settingsNotifTitle != null && !settingsNotifTitle.isEmpty()) {
                    msg.title = settingsNotifTitle;
                }
                if (settingsNotifBody != null && !settingsNotifBody.isEmpty()) {
                    msg.message = settingsNotifBody;
                }
            }
        } catch (Exception e) {
            DebugLog.logError(23, "SM_FCMUtil - unable to parse json");
            return null;
        }

        return msg;
    }

    /**
     * Acts on a parsed message by its content class; content of any other class, or null content,
     * is ignored. The message itself must be non-null.
     */
    public static void dispatchMessage(Context context, FCMMessage msg) {
        // Notification content: show it
        if (msg.content instanceof Notification) {
            FcmNotificationHelper.showNotification(context, msg);
        }
        // Video message content
        else if (msg.content instanceof VideoMessage) {
            VideoMessage videoContent = (VideoMessage) msg.content;

            // Resolution happens before wrapping, so the wrapper and the URL check see the content
            // as resolveUrl leaves it.
            videoContent.resolveUrl(context);

            SM_PreferenceVideoMessage vidMsg = new SM_PreferenceVideoMessage(msg);

            // An invalid URL is logged as an error, and nothing is saved, downloaded or shown.
            if (!vidMsg.hasValidUrl()) {
                VoicemailEventLogger.logVideoMessageError(vidMsg.getFcmMessage(), "ERROR_NOT_VALID_URL");
                return;
            }

            // The message is saved before the download or UI branch, so it is stored on either
            // path.
            SM_PreferenceVideoMessage.saveToPreferences(context, vidMsg);

            // The one-time worker receives the download action and the video URL as input data,
            // and no constraints are set on it.
            if (videoContent.download) {
                // Video message download requested: download the video in a worker
                androidx.work.Data input =
                        new androidx.work.Data.Builder()
                                .putString("Action",
                                        "com.lanrerex.app.vnotes.action.DOWNLOAD_VIDEO")
                                .putString("video_message_url",
                                        vidMsg.getVideo().url).build();
                WorkRequest request =
                        new OneTimeWorkRequest.Builder(
                                DefaultWorker.class)
                                .setInputData(
                                        input)
                                .build();
                WorkManager.getInstance(context).enqueue(request);
            } else {
                // Otherwise notify the UI of the new video message
                VoicemailService.getInstance().sendUiEventWithData(161,
                        0L, 0L, vidMsg, true);
            }

        }
    }
}
