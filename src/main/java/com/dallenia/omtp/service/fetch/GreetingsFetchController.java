package com.dallenia.omtp.service.fetch;

import java.util.List;

import app.log2.VvmLog;
import callback.Callback2;
import core.AppGraph;
import greeting.RequestOptions2;
import greeting.VoicemailInfo;
import voicemail.notification.GreetingsErrorNotification;
import voicemail.notification.GreetingsStatusUpdateNotification;

/**
 * Fetches the greetings, with their audio files, and tells of the one asked for.
 */
public class GreetingsFetchController {

    private final AppGraph graph;

    public GreetingsFetchController(AppGraph graph) {
        this.graph = graph;
    }

    public void onHandleFetch(String greetingUid) {
        graph.getVoicemailService().fetchGreetings(new Callback2<List<VoicemailInfo>>() {
            @Override
            public void onSuccess(List<VoicemailInfo> greetings) {
                graph.getGreetingStore().setGreetings(greetings);
                for (VoicemailInfo greeting : greetings) {
                    if (greetingUid == null || greetingUid.equals(greeting.getUid())) {
                        graph.getNotificationSink().send(GreetingsStatusUpdateNotification
                                .of(RequestOptions2.FETCH_GREETINGS_CONTENT, greeting.getUid()).build());
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                VvmLog.error("Greeting fetch of %s failed: %s", greetingUid, e);
                graph.getNotificationSink().send(GreetingsErrorNotification.greetingFetchingError().build());
            }
        });
    }
}
