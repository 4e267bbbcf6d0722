package com.netease.nimlib.core.handler;

/**
 * Stand-in for the host messaging SDK's packet handler type.
 */
public interface PacketHandler {
}
