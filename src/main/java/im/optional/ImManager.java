package im.optional;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The IM core that the websocket layer hands on to. It keeps the messages that come by push or by
 * sync, each uuid once.
 */
public class ImManager {
    private static final ImManager INSTANCE = new ImManager();
    private final List<ImMessage> messages = new ArrayList<>();
    private final Set<String> uuids = new HashSet<>();
    private volatile WsFailListener wsFailListener;

    private ImManager() {
    }

    public static ImManager getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return ((IMainInternalService) ModuleManager.INSTANCE.getService(IMainInternalService.class)).getAppContext();
    }

    public boolean isWsEnabled() {
        return ImConfig.wsEnabled;
    }

    public void setWsFailListener(WsFailListener listener) {
        this.wsFailListener = listener;
    }

    /**
     * The payload is a UTF-8 JSON message. One that reads as no message means the channel is out
     * of step, and the fail listener is told.
     */
    public void onReceivePayload(String encoding, byte[] payload) {
        ImMessage message = payload == null ? null : ImUtils.fromJson(new String(payload, StandardCharsets.UTF_8), ImMessage.class);
        if (message != null) {
            keep(message);
            return;
        }
        ImLogger.warn("ImManager onReceivePayload, no message, encoding:" + encoding);
        WsFailListener listener = this.wsFailListener;
        if (listener != null) {
            listener.onWsFailDetected();
        }
    }

    /**
     * Pulls the messages at ImConfig.syncUrl, a JSON array, and keeps the new ones. A failure is
     * logged.
     */
    public void syncMessages(int reason) {
        ImLogger.info("ImManager syncMessages, reason:" + reason + ", url:" + ImConfig.syncUrl);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ImConfig.syncUrl).openConnection();
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                ImUtils.copyStream(inputStream, body);
                ImMessage[] synced = ImUtils.fromJson(body.toString("UTF-8"), ImMessage[].class);
                if (synced != null) {
                    for (ImMessage message : synced) {
                        if (message != null) {
                            keep(message);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable throwable) {
            ImLogger.error("ImManager syncMessages", throwable);
        }
    }

    private synchronized void keep(ImMessage message) {
        if (this.uuids.add(message.getUuid())) {
            this.messages.add(message);
        }
    }

    /**
     * The messages kept, in the order they came.
     */
    public synchronized List<ImMessage> getMessages() {
        return new ArrayList<>(this.messages);
    }
}
