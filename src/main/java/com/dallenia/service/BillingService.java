/*
 * Bound service that exposes a Messenger-backed binder. Clients send messages whose what is 1,
 * with an item id, content type and price in the data bundle; each non-empty id is mapped to the
 * message's reply-to messenger, and an analytics event is logged for it. The service registers
 * itself with VnoteManager as a listener for its whole lifetime, but onServiceEvent returns false
 * for every event.
 */
package com.dallenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.lanrerex.app.vnotes.VnoteManager;

import java.util.HashMap;

import mms.ServiceEventListener;

/**
 * Bound service that receives content purchase requests over a {@link Messenger}
 * and remembers the reply-to messenger of each requested item.
 */
public class BillingService extends Service implements ServiceEventListener {

    final Messenger messenger = new Messenger(new MessageHandler());

    /**
     * Keyed by item id; a second request with the same id overwrites the earlier reply-to
     * messenger.
     */
    HashMap<String, Messenger> messengers = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {

        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        VnoteManager.addListener(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        VnoteManager.removeListener(this);
        super.onDestroy();
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                Bundle bundle = msg.getData();
                String id = bundle.getString("itemId");
                String type = bundle.getString("content_type");
                // A missing price reads as 0.0, and a missing or empty id drops the request
                // without a reply-to entry or an analytics event.
                float price = bundle.getFloat("content_price");

                if (!TextUtils.isEmpty(id)) {
                    Messenger replyTo = msg.replyTo;
                    messengers.put(id, replyTo);

                    VnoteManager.getInstance().logAnalyticsEvent(id, type, price);
                }

            } else {
                super.handleMessage(msg);
            }
        }
    }

    @Override
    public boolean onServiceEvent(int eventID, long msgID,
                               long handle, Object object) {

        return false;
    }


}
