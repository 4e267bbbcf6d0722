package com.netease.nimlib.sdk.msg.attachment;

/**
 * Stand-in for the host messaging SDK's message attachment type.
 */
public interface MsgAttachment {
}
