/*
 * Keeps the IM WebSocket connected and falls back to polling for messages while it is not. A
 * singleton owns a private handler thread that runs two message kinds: 1 polls through
 * ImManager.syncMessages and reschedules itself, and 2 reconnects after a delay. Connection events
 * from the channel SDK stop polling on connect and restart it on an abnormal close.
 * LifecycleHelper disconnects on background and reconnects on foreground. Until connect supplies a
 * channel ID and client info, reconnects are delegated to the IM service.
 */
package im.optional;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bytedance.common.wschannel.WsChannelSdk;
import com.bytedance.common.wschannel.app.OnMessageReceiveListener;
import com.bytedance.common.wschannel.event.ConnectEvent;
import com.bytedance.common.wschannel.event.ConnectionState;
import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

import g.wrapper.baselib.utility.NetworkUtils;

public class WsHelper implements Handler.Callback {
   /**
    * Set by the constructor, so release can avoid creating the instance just to stop it.
    */
   public static boolean initialized;
   private static volatile WsHelper ourInstance;
   /**
    * Bound to the dedicated "WSHelper-Thread" looper, so handleMessage, polls and delayed connects
    * run off the main thread.
    */
   private Handler handler;
   /**
    * True between a connect request and disconnect; reconnect checks and connect-event handling
    * act only while it is set.
    */
   private boolean inConnectPeriod = false;
   /**
    * Set by connect; until then, connection events do not update currentState.
    */
   private boolean connectRequested = false;
   private int channelId;
   private ClientInfo clientInfo;
   /**
    * Last state seen from the SDK; refreshConnection reads it to avoid tearing down a connection
    * that is still being made.
    */
   private ConnectionState currentState;
   /**
    * Milliseconds between polls: 10000 by default, and 0 or less disables polling.
    */
   private long pollingInterval;
   /**
    * Throttles connectByCheck to one reconnect per 500 ms.
    */
   private long lastConnectCheckTime;
   /**
    * Only the connect log reads it; stopAll sets it back to true.
    */
   private boolean firstConnected;

   private WsHelper() {
      this.currentState = ConnectionState.CONNECTION_UNKNOWN;
      this.pollingInterval = 10000L;
      this.lastConnectCheckTime = 0L;
      this.firstConnected = true;
      HandlerThread thread = new HandlerThread("WSHelper-Thread");
      thread.start();
      this.handler = new Handler(thread.getLooper(), this);
      initialized = true;
   }

   /**
    * Double-checked locking on a volatile field, so only one instance and one handler thread are
    * created.
    */
   public static WsHelper getInstance() {
      if (ourInstance == null) {
         synchronized (WsHelper.class) {
            if (ourInstance == null) {
               ourInstance = new WsHelper();
            }
         }
      }

      return ourInstance;
   }

   /**
    * A poll always syncs first. It then reschedules a full interval later only while polling is
    * enabled, the socket is down and the app is in the foreground. The connection check passes
    * false, so a triggered reconnect does not post a second poll alongside this one.
    */
   public boolean handleMessage(Message msg) {
      if (msg == null) {
         return true;
      } else {
         if (msg.what == 1) {
            ImLogger.info("WSHelper handleMessage:MSG_POLLING, has same msg:" + this.handler.hasMessages(1));
            this.syncMsg(4);
            if (this.pollingInterval > 0L && !isWsConnectedOrReconnect(false) && !LifecycleHelper.isBackground()) {
               this.handler.sendEmptyMessageDelayed(1, this.pollingInterval);
            }
         } else if (msg.what == 2) {
            ImLogger.info("WSHelper handleMessage:MSG_CONNECT");
            this.innerConnect();
         }

         return true;
      }
   }

   /**
    * Every call in this class passes reason 4; nothing is synced while the network is unavailable.
    */
   public void syncMsg(int reason) {
      boolean netAvailable = NetworkUtils.isNetworkAvailable(this.getContext());
      ImLogger.info("WSHelper syncMsg, reason:" + reason + ", netAvailable:" + netAvailable);
      if (netAvailable) {
         ImManager.getInstance().syncMessages(reason);
      }
   }

   /**
    * Converts seconds to milliseconds: 2.5 gives 2500, and 0.0001 truncates to 0, which stops
    * polling. A positive value starts polling only when disconnected and inside a connect period.
    */
   public void setPollingIntervalSeconds(double sec) {
      this.pollingInterval = (long)(1000.0D * sec);
      ImLogger.info("WSHelper setPollingIntervalSeconds, seconds:" + sec + ", interval:" + this.pollingInterval);
      if (this.pollingInterval <= 0L) {
         this.stopPolling();
      } else if (!isWsConnectedOrReconnect(false) && this.inConnectPeriod) {
         this.startPolling();
      }

   }

   /**
    * Wires up three callbacks: the ImManager failure listener, the lifecycle hooks and the channel
    * SDK receive listener. On a reported WebSocket failure, it starts polling and schedules a
    * reconnect.
    */
   public void init(Application app) {
      ImLogger.info("WSHelper init, application:" + app);
      ImManager.getInstance().setWsFailListener(new WsFailListener() {
         @Override
         public boolean onWsFailDetected() {
            ImLogger.info("WSHelper onWsFailDetected");
            startPolling();
            refreshConnection();
            return false;
         }
      });
      LifecycleHelper.register(app);
      WsChannelManager.getInstance().init(app, new OnMessageReceiveListener() {
         // Connect events change polling only during a connect period. A drop from CONNECTED
         // starts polling and notifies listeners; reaching CONNECTED stops polling and syncs once
         // to catch up.
         public void onReceiveConnectEvent(ConnectEvent connectEvent, JSONObject connectJson) {
            ImLogger.info("WSHelper onReceiveConnectEvent, connectEvent:" + connectEvent + ", connectJson:" + connectJson + ", sCurrentState:" + currentState + ", sInConnectPeriod:" + inConnectPeriod);
            if (connectEvent != null) {
               if (inConnectPeriod) {
                  if (currentState == ConnectionState.CONNECTED) {
                     if (connectEvent.connectionState != ConnectionState.CONNECTED) {
                        ImLogger.info("WSHelper ws closed abnormally");
                        startPolling();
                        notifyWsClosedAbnormally();
                     }
                  } else if (connectEvent.connectionState == ConnectionState.CONNECTED) {
                     ImLogger.info("WSHelper ws connected, mFirstConnected:" + firstConnected);
                     stopPolling();
                     if (firstConnected) {
                        firstConnected = false;
                     }

                     syncMsg(4);
                  }
               }

               // The state is recorded after the checks above, so they compare the new event with
               // the previous state.
               if (connectRequested) {
                  currentState = connectEvent.connectionState;
               }

            }
         }

         // Each received payload goes to ImManager, and the pending poll is cancelled without
         // being re-armed, since messages are arriving.
         public void onReceiveMsg(WsChannelMsg msg) {
            if (msg != null) {
               ImManager.getInstance().onReceivePayload(msg.getPayloadEncoding(), msg.getPayload());
               stopPollingTask(false);
            }

         }
      });
   }

   /**
    * Notifies the configured IMBehavior, then each non-null SDK listener; a null or empty listener
    * set is skipped.
    */
   private void notifyWsClosedAbnormally() {
      IMBehavior behavior = ImConfig.getImBehavior();
      if (behavior != null) {
         behavior.onWSClosedAbnormally();
      }

      Set<SdkListener> listeners = ImConfig.getSdkListeners();
      if (listeners != null && !listeners.isEmpty()) {
         Iterator<SdkListener> iterator = listeners.iterator();

         while(iterator.hasNext()) {
            SdkListener listener = iterator.next();
            if (listener != null) {
               listener.onWSClosedAbnormally();
            }
         }
      }

   }

   public static boolean isWsConnected() {
      return isWsConnectedOrReconnect(true);
   }

   /**
    * Besides reporting the state, a disconnected result triggers a throttled reconnect, and
    * checkPolling also starts polling. Any exception reads as disconnected.
    */
   public static boolean isWsConnectedOrReconnect(boolean checkPolling) {
      try {
         boolean connected = WsChannelManager.getInstance().isConnected();
         if (!connected) {
            getInstance().connectByCheck(checkPolling);
         }

         return connected;
      } catch (Throwable throwable) {
         return false;
      }
   }

   /**
    * Acts only inside a connect period and at most once per 500 ms. For example, of checks at 0,
    * 300 and 600 ms, the first triggers, the second is skipped and the third triggers again.
    */
   private void connectByCheck(boolean polling) {
      if (this.inConnectPeriod) {
         long now = System.currentTimeMillis();
         long elapsed = now - this.lastConnectCheckTime;
         if (elapsed > 500L) {
            ImLogger.info("WSHelper connectByCheck");
            this.lastConnectCheckTime = now;
            if (polling) {
               this.startPolling();
            }

            this.refreshConnection();
         }

      }
   }

   /**
    * Stores the parameters so later reconnects can reuse them, then registers at once; the result
    * says whether registration was accepted.
    */
   public boolean connect(int channelId, ClientInfo clientInfo) {
      ImLogger.info("WSHelper connect");
      this.connectRequested = true;
      this.inConnectPeriod = true;
      this.channelId = channelId;
      this.clientInfo = clientInfo;
      return this.performConnect();
   }

   private boolean performConnect() {
      Context context = this.getContext();
      ImLogger.info("WSHelper performConnect, context:" + context + ", mChannelId:" + this.channelId);
      return WsChannelManager.getInstance().registerChannel(context, this.channelId, this.clientInfo);
   }

   /**
    * Runs on the handler thread for message 2. It restarts the connect period that disconnect
    * cleared. When no valid channel ID and client info are stored yet, it falls back to the IM
    * service's connectWebSocket.
    */
   private void innerConnect() {
      ImLogger.info("WSHelper innerConnect, mChannelId:" + this.channelId + ", mClientInfo:" + this.clientInfo);
      this.inConnectPeriod = true;
      if (this.channelId > 0 && this.clientInfo != null) {
         this.performConnect();
      } else {
         try {
            IIMService imService = (IIMService)ModuleManager.INSTANCE.getService(IIMService.class);
            if (imService != null) {
               imService.connectWebSocket();
            }
         } catch (Throwable throwable) {
            ImLogger.error(throwable);
         }
      }

   }

   /**
    * Prefers the SDK's context and falls back to the main service's app context.
    */
   private Context getContext() {
      Context context = WsChannelSdk.getContext();
      if (context == null) {
         context = ((IMainInternalService) ModuleManager.INSTANCE.getService(IMainInternalService.class)).getAppContext();
      }

      return context;
   }

   public static void sendMessage(WsMessage msg) {
      WsChannelManager.getInstance().sendMessage(msg);
   }

   /**
    * Clearing the connect period stops connectByCheck and connect-event handling until the next
    * connect or innerConnect.
    */
   public void disconnect() {
      ImLogger.info("WSHelper disconnect");
      this.inConnectPeriod = false;
      WsChannelManager.getInstance().unregisterChannel();
   }

   /**
    * Synchronized, so the pending check and the post happen as one step for concurrent callers.
    * The first poll comes after half an interval, e.g. 5 s with the default 10 s. Nothing is
    * posted in the background or when a poll is already queued.
    */
   public synchronized void startPolling() {
      if (this.pollingInterval > 0L && !LifecycleHelper.isBackground()) {
         ImLogger.info("WSHelper try startPolling, sPollingInterval:" + this.pollingInterval);
         if (!this.handler.hasMessages(1)) {
            ImLogger.info("WSHelper startPolling, sendEmptyMessageDelayed");
            this.handler.sendEmptyMessageDelayed(1, this.pollingInterval / 2L);
         }

      }
   }

   private void stopPolling() {
      this.stopPollingTask(true);
   }

   /**
    * Removes any queued poll; a poll that is already running still finishes.
    */
   private void stopPollingTask(boolean log) {
      if (log) {
         ImLogger.info("WSHelper stopPolling");
      }

      this.handler.removeMessages(1);
   }

   /**
    * Cancels queued polls and reconnects and resets firstConnected; the channel itself stays
    * registered.
    */
   private void stopAll() {
      ImLogger.info("WSHelper stopAll");
      this.stopPollingTask(false);
      this.handler.removeMessages(2);
      this.firstConnected = true;
   }

   /**
    * Does nothing if no instance was ever created.
    */
   public static void release() {
      ImLogger.info("WSHelper release");
      if (initialized) {
         getInstance().stopAll();
      }

   }

   /**
    * Tears down the channel unless a connection attempt is in progress. It then replaces any
    * queued reconnect with one 1 s later, so rapid calls collapse into a single reconnect.
    */
   public void refreshConnection() {
      ImLogger.info("WSHelper refreshConnection, mCurrentState:" + this.currentState);
      if (this.currentState != ConnectionState.CONNECTING) {
         this.disconnect();
      }

      this.handler.removeMessages(2);
      this.handler.sendEmptyMessageDelayed(2, 1000L);
   }

   /**
    * Acts only when ImManager has WebSocket enabled. A queued poll may still run once, but it will
    * not reschedule while the app is in the background.
    */
   public void onGoBackground() {
      if (ImManager.getInstance().isWsEnabled()) {
         this.disconnect();
         this.handler.removeMessages(2);
      }

   }

   /**
    * Syncs at once to catch up on messages missed in the background, then starts polling and
    * schedules a reconnect.
    */
   public void onBackForeground() {
      if (ImManager.getInstance().isWsEnabled()) {
         this.syncMsg(4);
         this.startPolling();
         this.refreshConnection();
      }

   }
}
