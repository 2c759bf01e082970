/*
 * Password operations that report their outcome through a Callback2 of String.
 */
package com.dallenia.omtp.imap;

import callback.Callback2;

public interface ImapPasswordService {

    void changeTuiPassword(String oldPassword, String newPassword, Callback2<String> callback);

    void closeNutRequest(Callback2<String> callback);
}
