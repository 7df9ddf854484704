// Replacement of the websocket channel SDK: each registered channel is one OkHttp websocket to the
// first of its urls, with the channel's values as query parameters, and each message one JSON text
// frame.
package com.bytedance.common.wschannel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.common.wschannel.app.OnMessageReceiveListener;
import com.bytedance.common.wschannel.event.ConnectEvent;
import com.bytedance.common.wschannel.event.ConnectionState;
import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WsChannelSdk {
    private static final String TAG = "WsChannelSdk";
    private static final Gson GSON = new Gson();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Map<Integer, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static Application application;
    private static OnMessageReceiveListener listener;

    public static void init(Application app, OnMessageReceiveListener messageReceiveListener) {
        application = app;
        listener = messageReceiveListener;
    }

    public static Context getContext() {
        return application;
    }

    /**
     * Opens the channel's websocket. A channel registered again under the same id replaces the
     * earlier one.
     */
    public static void registerChannel(ChannelInfo info) {
        HttpUrl.Builder url = HttpUrl.get(info.urls.get(0).replaceFirst("^ws", "http")).newBuilder()
                .addQueryParameter("device_id", info.deviceId)
                .addQueryParameter("aid", String.valueOf(info.aid))
                .addQueryParameter("fpid", String.valueOf(info.fpid))
                .addQueryParameter("app_key", info.appKey)
                .addQueryParameter("install_id", info.installId)
                .addQueryParameter("app_version", String.valueOf(info.appVersion));
        for (Map.Entry<String, String> extra : info.extras.entrySet()) {
            url.addQueryParameter(extra.getKey(), extra.getValue());
        }
        long heartbeat = Long.parseLong(info.extras.getOrDefault("heartbeat_interval", "0"));
        OkHttpClient client = CLIENT.newBuilder().pingInterval(heartbeat, TimeUnit.SECONDS).build();
        Channel channel = new Channel(info.channelId, info.urls.get(0));
        unregisterChannel(info.channelId);
        CHANNELS.put(info.channelId, channel);
        channel.notifyState(ConnectionState.CONNECTING);
        channel.socket = client.newWebSocket(new Request.Builder().url(url.build()).build(), channel);
    }

    public static void unregisterChannel(int channelId) {
        Channel channel = CHANNELS.remove(channelId);
        if (channel != null && channel.socket != null) {
            channel.open = false;
            channel.socket.close(1000, "unregister");
        }
    }

    public static boolean isWsConnected(int channelId) {
        Channel channel = CHANNELS.get(channelId);
        return channel != null && channel.open;
    }

    public static void sendPayload(WsChannelMsg msg) {
        Channel channel = CHANNELS.get(msg.getChannelId());
        if (channel != null && channel.open) {
            channel.socket.send(GSON.toJson(msg));
        }
    }

    private static class Channel extends WebSocketListener {
        private final int channelId;
        private final String url;
        private volatile WebSocket socket;
        private volatile boolean open;
        private boolean ended;

        Channel(int channelId, String url) {
            this.channelId = channelId;
            this.url = url;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            open = true;
            notifyState(ConnectionState.CONNECTED);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                listener.onReceiveMsg(GSON.fromJson(text, WsChannelMsg.class));
            } catch (RuntimeException e) {
                Log.e(TAG, "onMessage", e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            open = false;
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            end(ConnectionState.CONNECT_CLOSED);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.w(TAG, "channel " + channelId + " failed: " + t);
            end(open ? ConnectionState.CONNECT_CLOSED : ConnectionState.CONNECT_FAILED);
        }

        private synchronized void end(ConnectionState state) {
            open = false;
            if (!ended) {
                ended = true;
                notifyState(state);
            }
        }

        private void notifyState(ConnectionState state) {
            JSONObject json = new JSONObject();
            try {
                json.put("channel_id", channelId).put("url", url);
            } catch (Exception e) {
                Log.e(TAG, "notifyState", e);
            }
            if (listener != null) {
                listener.onReceiveConnectEvent(new ConnectEvent(state), json);
            }
        }
    }
}
