// Replacement of the websocket channel SDK: one change of a channel's connection.
package com.bytedance.common.wschannel.event;

public class ConnectEvent {
    public final ConnectionState connectionState;

    public ConnectEvent(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }
}
