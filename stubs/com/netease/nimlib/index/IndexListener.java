package com.netease.nimlib.index;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Stand-in for the host messaging SDK's listener of message store changes.
 */
public interface IndexListener {

    void onReady();

    void onEnd();

    void onInsertMessages();

    void onDeleteMessage(long dataId);

    void onDeleteSession(SessionTypeEnum sessionType, String sessionId);

    void onDeleteAllMessages();
}
