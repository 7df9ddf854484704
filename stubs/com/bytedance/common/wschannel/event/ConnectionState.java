// Replacement of the websocket channel SDK: the states of a channel's connection.
package com.bytedance.common.wschannel.event;

public enum ConnectionState {
    CONNECTION_UNKNOWN, CONNECTING, CONNECTED, CONNECT_FAILED, CONNECT_CLOSED
}
