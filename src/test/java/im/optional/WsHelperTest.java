/*
 * Integration tests for WsHelper against a local server, run under Robolectric. Before each test,
 * setUp starts the server, registers host services, points sync at it, turns the websocket layer
 * on, fills in client values and clears WsHelper's static instance and initialized flag by
 * reflection before calling init. The tests observe the helper through its private handler and
 * connection state, through the paths the server records (/ws for each handshake, /sync for each
 * sync) and through the frames the server receives. ShadowSystemClock moves the clock past
 * scheduled delays, while network results are awaited by polling. tearDown disconnects, releases
 * and stops the server.
 */
package im.optional;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.bytedance.common.wschannel.WsChannelSdk;
import com.bytedance.common.wschannel.event.ConnectionState;
import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;
import standin.HostServices;
import standin.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WsHelperTest {
    /**
     * A nonzero channel id; connecting on channel 0 is expected to fail.
     */
    private static final int CHANNEL = 7;
    private Application app;
    private ImServer server;
    private HostServices host;
    private ClientInfo clientInfo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ImServer().start();
        host = new HostServices(app).register();
        ImConfig.syncUrl = server.syncUrl();
        // Reset here because followsAppToBackgroundAndBack turns the websocket layer off, and
        // ImConfig's statics outlive a single test.
        ImConfig.wsEnabled = true;
        clientInfo = new ClientInfo();
        clientInfo.aid = 11;
        clientInfo.fpid = 22;
        clientInfo.appKey = "key";
        clientInfo.installId = "install";
        clientInfo.deviceId = "device";
        clientInfo.token = "tok";
        clientInfo.urls = Collections.singletonList(server.wsUrl());
        // each test starts from no instance, as a new process would
        setStatic("ourInstance", null);
        setStatic("initialized", false);
        // init runs after the reset, so every test starts from a freshly initialized helper.
        WsHelper.getInstance().init(app);
    }

    @After
    public void tearDown() throws Exception {
        // Closes the channel, releases the helper and stops the server, so no socket or scheduled
        // tick from this test carries into the next one.
        WsHelper.getInstance().disconnect();
        WsHelper.release();
        server.shutdown();
    }

    private static Field declared(String name) throws NoSuchFieldException {
        // getDeclaredField reaches WsHelper's own private fields but not inherited ones;
        // setAccessible lifts the private access check.
        Field field = WsHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(String name, Object value) throws Exception {
        // A null target sets a static field.
        declared(name).set(null, value);
    }

    /**
     * Reads an instance field of the current WsHelper; reflective failures become AssertionError
     * so that it can be called from BooleanSupplier lambdas, which cannot throw checked
     * exceptions.
     */
    private static Object field(String name) {
        try {
            return declared(name).get(WsHelper.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The tests treat a message with what 1 on the helper's handler as a scheduled polling tick.
     */
    private static boolean pendingTick() {
        return ((Handler) field("handler")).hasMessages(1);
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, then asserts, so a condition that is
     * never met fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts recorded request paths that start with the prefix: /ws counts websocket handshakes
     * and /sync counts syncs.
     */
    private long count(String pathPrefix) {
        return server.requests.stream().filter(path -> path.startsWith(pathPrefix)).count();
    }

    private void connect() throws InterruptedException {
        // connect returning true only starts the connection; the CONNECTED state is awaited next.
        assertTrue(WsHelper.getInstance().connect(CHANNEL, clientInfo));
        // on CONNECTED, messages are synced
        await(() -> field("currentState") == ConnectionState.CONNECTED);
        // Exactly one /sync at this point, so tests that later expect two can attribute the second
        // one to their own step.
        assertEquals(1, count("/sync"));
    }

    /**
     * Seq id 5 and cmd 100 come out as the seq_id and cmd headers that
     * sendMessageReachesServerWithHeaders checks.
     */
    private static WsMessage message(String cid, String uuid) {
        byte[] payload = ImUtils.toJson(new ImMessage(cid, uuid)).getBytes(StandardCharsets.UTF_8);
        return new WsMessage(5, 6, 1, 2, "json", "utf-8", payload, 100);
    }

    /**
     * Counts kept messages by uuid, which also shows whether a duplicate was dropped.
     */
    private static int kept(String uuid) {
        return (int) ImManager.getInstance().getMessages().stream().filter(m -> uuid.equals(m.getUuid())).count();
    }

    @Test
    public void initSetsUpChannelSdkAndFailListener() throws Exception {
        // init hands the application on to the channel SDK.
        assertEquals(app, WsChannelSdk.getContext());
        // Set on the host so the reconnect through the IM service has a channel and client values
        // to use.
        host.channelId = CHANNEL;
        host.clientInfo = clientInfo;
        // a payload that is no message tells the fail listener, which reconnects a second later
        // through the IM service, as nothing was connected yet
        ImManager.getInstance().onReceivePayload("utf-8", "not a message".getBytes(StandardCharsets.UTF_8));
        // Moves the clock past the one-second reconnect delay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> count("/ws") == 1);
        await(WsChannelManager.getInstance()::isConnected);
    }

    @Test
    public void connectSendsHandshakeValues() throws Exception {
        // A null client info or channel 0 is refused before any connection starts.
        assertFalse(WsHelper.getInstance().connect(CHANNEL, null));
        assertFalse(WsHelper.getInstance().connect(0, clientInfo));
        connect();
        String handshake = server.requests.get(0);
        assertTrue(handshake, handshake.startsWith("/ws?"));
        // Each value must appear in the handshake query; those ending in = only check that the key
        // is present. The expected access key is the MD5 of fpid 22, app key key and device id
        // device joined together, followed by a fixed suffix.
        for (String value : new String[]{"device_id=device", "aid=11", "fpid=22", "app_key=key", "install_id=install",
                "app_version=", "token=tok", "heartbeat_interval=30", "ttnet_ignore_offline=1", "ne=",
                "access_key=" + Md5Utils.md5("22keydeviceYOUR_ACCESS_KEY_SALT")}) {
            assertTrue(value, handshake.contains(value));
        }
    }

    @Test
    public void sendMessageReachesServerWithHeaders() throws Exception {
        // Sent before connecting, so it must not reach the server; the single frame awaited below
        // is therefore the later message, and this one is never kept.
        WsHelper.sendMessage(message("0:1:1", "dropped"));
        connect();
        WsMessage msg = message("0:1:1", "sent");
        msg.addHeader("trace", "t1");
        // A header with an empty value is expected to be left out of msgHeaders.
        msg.addHeader("blank", "");
        WsHelper.sendMessage(msg);
        await(() -> server.frames.size() == 1);
        // msgHeaders holds cmd and seq_id from the WsMessage constructor, plus the headers added
        // above.
        JSONObject headers = new JSONObject(server.frames.get(0)).getJSONObject("msgHeaders");
        assertEquals("100", headers.getString("cmd"));
        assertEquals("5", headers.getString("seq_id"));
        assertEquals("t1", headers.getString("trace"));
        assertFalse(headers.has("blank"));
        assertEquals(0, kept("dropped"));
    }

    @Test
    public void receivedFrameIsKeptAndCancelsPollingTick() throws Exception {
        connect();
        // startPolling schedules a tick even while the channel is connected, as asserted next.
        WsHelper.getInstance().startPolling();
        assertTrue(pendingTick());
        // The message comes back over the channel and is kept; receiving it is expected to cancel
        // the pending tick.
        WsHelper.sendMessage(message("0:1:2", "pushed"));
        await(() -> kept("pushed") == 1);
        await(() -> !pendingTick());
        // the same message coming again by sync is kept once
        ImManager.getInstance().syncMessages(4);
        assertEquals(1, kept("pushed"));
    }

    @Test
    public void pollingSyncsWhileDisconnected() throws Exception {
        // another client leaves a message at the server
        WsChannelMsg frame = WsChannelMsg.Builder.create(CHANNEL).setPayload(message("0:1:3", "synced").getPayload()).build();
        new OkHttpClient().newWebSocket(new Request.Builder().url(server.wsUrl()).build(), new WebSocketListener() {
        }).send(JsonHolder.GSON.toJson(frame));
        // Waits until the server has the frame, so the first sync can return it.
        await(() -> server.frames.size() == 1);
        // Two seconds between ticks; advancing the clock one second is enough for the first sync
        // in this test.
        WsHelper.getInstance().setPollingIntervalSeconds(2);
        WsHelper.getInstance().startPolling();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> kept("synced") == 1);
        // disconnected and in the foreground: the next tick is scheduled
        await(WsHelperTest::pendingTick);
        // Two more seconds, the set interval, runs the next tick and with it a second sync.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        await(() -> count("/sync") == 2);
        // An interval of 0 stops polling and removes the pending tick.
        WsHelper.getInstance().setPollingIntervalSeconds(0);
        assertFalse(pendingTick());
    }

    @Test
    public void abnormalCloseStartsPollingAndTellsListeners() throws Exception {
        AtomicInteger told = new AtomicInteger();
        // Each lambda counts one call, so a total of two means the close reached both the behavior
        // and the listener.
        IMBehavior behavior = told::incrementAndGet;
        SdkListener listener = told::incrementAndGet;
        ImConfig.setImBehavior(behavior);
        ImConfig.getSdkListeners().add(listener);
        try {
            connect();
            // Closes the open socket from the server side, which the helper is expected to treat
            // as an abnormal close.
            server.closeSockets();
            await(() -> told.get() == 2);
            // After the abnormal close, a polling tick is pending.
            assertTrue(pendingTick());
        } finally {
            // Restored because ImConfig's behavior and listener set are static and shared with
            // other tests.
            ImConfig.setImBehavior(null);
            ImConfig.getSdkListeners().remove(listener);
        }
    }

    @Test
    public void refreshConnectionConnectsAgainASecondLater() throws Exception {
        connect();
        assertTrue(WsHelper.isWsConnected());
        // Expected to drop the channel and connect again one second later; the clock is moved by
        // that second and then a second handshake is awaited.
        WsHelper.getInstance().refreshConnection();
        await(() -> !WsChannelManager.getInstance().isConnected());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> count("/ws") == 2);
        await(WsChannelManager.getInstance()::isConnected);
    }

    @Test
    public void disconnectEndsConnectPeriod() throws Exception {
        AtomicInteger told = new AtomicInteger();
        ImConfig.setImBehavior(told::incrementAndGet);
        try {
            connect();
            WsHelper.getInstance().disconnect();
            await(() -> !WsChannelManager.getInstance().isConnected());
            // out of a connect period, a check neither reconnects nor reports a close
            assertFalse(WsHelper.isWsConnected());
            // Two seconds covers a one-second reconnect; the short real sleep gives background
            // threads time to act before checking that no handshake or close report happened.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            Thread.sleep(200);
            assertEquals(1, count("/ws"));
            assertEquals(0, told.get());
        } finally {
            ImConfig.setImBehavior(null);
        }
    }

    @Test
    public void followsAppToBackgroundAndBack() throws Exception {
        // The shadow activity manager lists this process, and the test changes the process
        // importance together with the activity's stop and start, so a background check based on
        // either one agrees.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        connect();
        // A started activity puts the app in the foreground; stopping it is the move to the
        // background.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        activity.stop();
        assertTrue(LifecycleHelper.isBackground());
        // In the background, the channel is expected to close.
        await(() -> !WsChannelManager.getInstance().isConnected());
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        activity.start();
        assertFalse(LifecycleHelper.isBackground());
        // Back in the foreground, a second sync runs, a polling tick is scheduled and a reconnect
        // follows one second later.
        await(() -> count("/sync") == 2);
        assertTrue(pendingTick());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> count("/ws") == 2);
        // with the websocket layer off, going to the background leaves the channel alone
        ImConfig.wsEnabled = false;
        // Waits for the reconnect to finish before testing the move to the background with the
        // layer off.
        await(WsChannelManager.getInstance()::isConnected);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        activity.stop();
        Thread.sleep(200);
        // Still connected after the move to the background, because the websocket layer is off.
        assertTrue(WsChannelManager.getInstance().isConnected());
    }

    @Test
    public void releaseStopsPollingWithoutCreatingInstance() throws Exception {
        // Schedules a polling tick and a delayed reconnect for release to cancel.
        WsHelper.getInstance().startPolling();
        WsHelper.getInstance().refreshConnection();
        WsHelper.release();
        assertFalse(pendingTick());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(200);
        // No handshake happens even after the reconnect delay has passed, so the reconnect was
        // cancelled as well.
        assertEquals(0, count("/ws"));
        // With the statics cleared, release must not create an instance, so ourInstance stays
        // null.
        setStatic("ourInstance", null);
        setStatic("initialized", false);
        WsHelper.release();
        assertNull(declared("ourInstance").get(null));
    }
}
