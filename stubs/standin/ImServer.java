// Stand-in for the game's IM server, on OkHttp's MockWebServer at 127.0.0.1: its websocket path
// relays each frame to every open socket and keeps it; its sync path answers the kept frames'
// payloads as a JSON array.
package standin;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import im.optional.JsonHolder;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ImServer {
    private final MockWebServer server = new MockWebServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    // each request's path with its query, in order
    public final List<String> requests = new CopyOnWriteArrayList<>();
    // each frame received, as sent
    public final List<String> frames = new CopyOnWriteArrayList<>();

    private final WebSocketListener relay = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frames.add(text);
            for (WebSocket socket : sockets) {
                socket.send(text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    };

    public ImServer start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/ws")) {
                    return new MockResponse().withWebSocketUpgrade(relay);
                } else if (path.equals("/sync")) {
                    return new MockResponse().setBody(syncBody());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    private String syncBody() {
        List<String> payloads = new ArrayList<>();
        for (String frame : frames) {
            payloads.add(new String(JsonHolder.GSON.fromJson(frame, WsChannelMsg.class).getPayload(), StandardCharsets.UTF_8));
        }
        return "[" + String.join(",", payloads) + "]";
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    public String syncUrl() {
        return server.url("/sync").toString();
    }

    /**
     * Closes the open sockets and goes on serving.
     */
    public void closeSockets() {
        for (WebSocket socket : sockets) {
            sockets.remove(socket);
            socket.close(1001, "server closing");
        }
    }

    public void shutdown() throws IOException {
        closeSockets();
        server.shutdown();
    }
}
