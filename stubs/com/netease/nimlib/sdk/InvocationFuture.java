package com.netease.nimlib.sdk;

/**
 * Stand-in for the host messaging SDK's future of an asynchronous call.
 */
public interface InvocationFuture<T> {
}
