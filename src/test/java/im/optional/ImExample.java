/*
 * Runs the whole client flow once against a local IM server under Robolectric and prints each
 * stage instead of asserting. It registers host services, points sync at the server, connects
 * channel 42 with fixed client values, sends two JSON messages through the websocket, waits for
 * them to come back into ImManager and prints their uids. It then disconnects, releases and stops
 * the server. Each wait polls for at most about five seconds and then moves on, so a slow step
 * shows up as false or missing output rather than as a failure.
 */
package im.optional;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.HostServices;
import standin.ImServer;

/**
 * The example: a game's use of the library, with Robolectric as the Android host and the IM
 * server stand-in on 127.0.0.1. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImServer server = new ImServer().start();
        new HostServices(app).register();
        // Set before connecting so that the sync run on connection reaches this server; the urls
        // list below does the same for the websocket.
        ImConfig.syncUrl = server.syncUrl();
        System.out.println("IM server stand-in at " + server.wsUrl());

        ClientInfo clientInfo = new ClientInfo();
        clientInfo.aid = 1001;
        clientInfo.fpid = 2002;
        clientInfo.appKey = "example-app";
        clientInfo.installId = "install-1";
        clientInfo.deviceId = "device-1";
        clientInfo.token = "token-1";
        clientInfo.urls = Collections.singletonList(server.wsUrl());

        WsHelper.getInstance().init(app);
        System.out.println("connect: " + WsHelper.getInstance().connect(42, clientInfo));
        // The socket opens asynchronously, so this polls up to 100 times at 50 ms, about five
        // seconds, for the channel to report connected.
        for (int i = 0; i < 100 && !WsChannelManager.getInstance().isConnected(); i++) {
            Thread.sleep(50);
        }
        // The first recorded request path is the websocket handshake with its query values.
        System.out.println("connected: " + WsChannelManager.getInstance().isConnected() + ", handshake " + server.requests.get(0));

        for (int i = 1; i <= 2; i++) {
            // Conversation ids 0:1:10086 and 0:1:10087, so the uids printed at the end are 10086
            // and 10087.
            ImMessage message = new ImMessage("0:1:" + (10085 + i), "uuid-" + i);
            byte[] payload = ImUtils.toJson(message).getBytes(StandardCharsets.UTF_8);
            // Going by WsHelperTest, the first argument becomes the seq_id header and the last,
            // 100, the cmd header.
            WsHelper.sendMessage(new WsMessage(i, i, 1, 1, "json", "utf-8", payload, 100));
            System.out.println("sent " + ImUtils.describeConversation(message));
        }
        // Waits up to about five seconds for both messages to come back and be kept; ImManager
        // keeps each uuid once, so the two distinct uuids give two entries.
        for (int i = 0; i < 100 && ImManager.getInstance().getMessages().size() < 2; i++) {
            Thread.sleep(50);
        }
        for (ImMessage message : ImManager.getInstance().getMessages()) {
            System.out.println("came back " + ImUtils.describeConversation(message) + ", uid " + ImUtils.getUidFromConversationId(message.getConversationId()));
        }

        // Disconnect comes before release, the same order WsHelperTest's tearDown uses; the print
        // then shows whether the channel still reports connected.
        WsHelper.getInstance().disconnect();
        WsHelper.release();
        System.out.println("disconnected and released, connected: " + WsChannelManager.getInstance().isConnected());
        server.shutdown();
    }
}
