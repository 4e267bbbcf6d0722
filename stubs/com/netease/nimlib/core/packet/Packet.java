package com.netease.nimlib.core.packet;

/**
 * Stand-in for the host messaging SDK's network packet type.
 */
public interface Packet {
}
