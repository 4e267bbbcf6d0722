package com.netease.nimlib.plugin;

import android.content.Context;

import com.netease.nimlib.core.handler.PacketHandler;
import com.netease.nimlib.core.packet.Packet;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.BaseService;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the host messaging SDK's plug-in interface.
 */
public interface SdkPlugin {

    Map<Class<?>, Class<? extends BaseService>> getServices();

    Map<Class<? extends Packet>, PacketHandler> getInterceptors();

    MsgAttachment parseAttachment(int type, JSONObject data);

    void start(Context context);

    void stop(Context context);
}
