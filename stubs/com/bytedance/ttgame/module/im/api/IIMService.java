// Stand-in for the host SDK's IM service interface.
package com.bytedance.ttgame.module.im.api;

public interface IIMService {
    /**
     * Opens the IM websocket with the host's own channel values.
     */
    void connectWebSocket();
}
