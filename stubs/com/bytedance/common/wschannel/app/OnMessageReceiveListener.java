// Replacement of the websocket channel SDK: what the SDK tells the app.
package com.bytedance.common.wschannel.app;

import com.bytedance.common.wschannel.event.ConnectEvent;
import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.json.JSONObject;

public interface OnMessageReceiveListener {
    /**
     * A channel's connection changed. The JSON names the channel id and the url.
     */
    void onReceiveConnectEvent(ConnectEvent connectEvent, JSONObject connectJson);

    void onReceiveMsg(WsChannelMsg msg);
}
