/*
 * Process-wide wrapper around the channel SDK for a single WebSocket channel. init hands the SDK
 * the receive listener, and registerChannel stores the channel ID and builds the channel
 * description from ClientInfo. Unregistering, connection checks and sends all use that stored ID.
 * Each SDK call catches and logs Throwable, so failures show up only as false results or log
 * lines.
 */
package im.optional;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.common.wschannel.ChannelInfo;
import com.bytedance.common.wschannel.WsChannelSdk;
import com.bytedance.common.wschannel.app.OnMessageReceiveListener;
import com.bytedance.common.wschannel.model.WsChannelMsg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import g.wrapper.baselib.utility.LogUtils;
import g.wrapper.baselib.utility.NetworkUtils;

public class WsChannelManager {
	private static final String TAG = WsChannelManager.class.getSimpleName();
	/**
	 * Zero until a registration is attempted. It is set before the SDK call, so it changes even if
	 * registration then throws.
	 */
	private int channelId;

	private WsChannelManager() {
	}

	public static WsChannelManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void init(Application application, OnMessageReceiveListener listener) {
		try {
			WsChannelSdk.init(application, listener);
		} catch (Throwable throwable) {
			ImLogger.error(TAG, throwable);
		}
	}

	/**
	 * Falls back to 0 when the package lookup fails.
	 */
	private int getVersionCode(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Throwable throwable) {
			ImLogger.error(TAG, throwable);
			return 0;
		}
	}

	/**
	 * Rejects a null client info or a non-positive channel ID without touching the stored ID.
	 * Returns true once the SDK accepts the registration call, not once the socket is connected.
	 */
	public boolean registerChannel(Context context, int channelId, ClientInfo clientInfo) {
		if (clientInfo == null) {
			LogUtils.d(TAG, "connectMessageWS, clientInfo is null");
			return false;
		} else if (channelId <= 0) {
			LogUtils.d(TAG, "connectMessageWS, channelId should > 0");
			return false;
		} else {
			this.channelId = channelId;
			Map<String, String> extras = new HashMap<>();
			// The network type is sent as a small numeric code; see toChannelType.
			extras.put("ne", String.valueOf(this.toChannelType(NetworkUtils.getNetworkType(context))));
			extras.put("token", clientInfo.token);
			// The access key is an MD5 over fpid, app key and device ID; a null field is
			// concatenated as the text "null".
			extras.put("access_key", this.buildAccessKey(String.valueOf(clientInfo.fpid), clientInfo.appKey, clientInfo.deviceId));
			extras.put("heartbeat_interval", "30");
			extras.put("ttnet_ignore_offline", "1");
			ChannelInfo channelInfo = ChannelInfo.Builder.create(this.channelId).setDeviceId(clientInfo.deviceId)
					.setAid(clientInfo.aid).setFPID(clientInfo.fpid).setAppKey(clientInfo.appKey).setInstallId(clientInfo.installId)
					.setAppVersion(this.getVersionCode(context)).urls(clientInfo.urls).extras(extras).builder();

			try {
				WsChannelSdk.registerChannel(channelInfo);
				return true;
			} catch (Throwable throwable) {
				ImLogger.error(TAG, throwable);
				return false;
			}
		}
	}

	public void unregisterChannel() {
		try {
			WsChannelSdk.unregisterChannel(this.channelId);
		} catch (Throwable throwable) {
			ImLogger.error(TAG, throwable);
		}

	}

	public boolean isConnected() {
		try {
			return WsChannelSdk.isWsConnected(this.channelId);
		} catch (Throwable throwable) {
			ImLogger.error(TAG, throwable);
			return false;
		}
	}

	/**
	 * Sends only while the SDK reports the channel connected; otherwise it logs a warning and
	 * drops the message. The cmd and seq_id headers are added before the message's own headers,
	 * and custom headers with null or empty values are skipped.
	 */
	public void sendMessage(WsMessage wsMessage) {
		if (wsMessage == null) {
			return;
		}
		if (this.isConnected()) {
			try {
				WsChannelMsg.Builder builder = WsChannelMsg.Builder.create(this.channelId).setLogId(wsMessage.getLogId()).setService(wsMessage.getService()).setMethod(wsMessage.getMethod()).setPayload(wsMessage.getPayload()).setPayloadType(wsMessage.getPayloadType()).setPayloadEncoding(wsMessage.getPayloadEncoding()).setSeqId(wsMessage.getSeqId()).addMsgHeader("cmd", String.valueOf(wsMessage.getCmd())).addMsgHeader("seq_id", String.valueOf(wsMessage.getSeqId()));
				Map<String, String> headers = wsMessage.getHeaders();
				if (null != headers && !headers.isEmpty()) {
					Iterator<Entry<String, String>> iterator = headers.entrySet().iterator();

					while (iterator.hasNext()) {
						Entry<String, String> entry = iterator.next();
						if (null != entry && !TextUtils.isEmpty(entry.getValue())) {
							builder.addMsgHeader(entry.getKey(), entry.getValue());
						}
					}
				}

				WsChannelSdk.sendPayload(builder.build());
			} catch (Throwable throwable) {
				ImLogger.error(TAG, throwable);
			}
		} else {
			ImLogger.warn(TAG + " sendMessage failed, isWsConnected=false");
		}

	}

	/**
	 * Appends a fixed string to the three IDs before hashing.
	 */
	private String buildAccessKey(String fpid, String appKey, String deviceId) {
		return Md5Utils.md5(fpid + appKey + deviceId + "YOUR_ACCESS_KEY_SALT");
	}

	/**
	 * Maps NE_TYPE_1 through NE_TYPE_4 to 1 through 4; any other value, including null, becomes 0.
	 */
	private int toChannelType(NetworkUtils.NetworkType networkType) {
		if (networkType == NetworkUtils.NetworkType.NE_TYPE_1) {
			return 1;
		} else if (networkType == NetworkUtils.NetworkType.NE_TYPE_2) {
			return 2;
		} else if (networkType == NetworkUtils.NetworkType.NE_TYPE_3) {
			return 3;
		} else {
			return networkType == NetworkUtils.NetworkType.NE_TYPE_4 ? 4 : 0;
		}
	}

	/**
	 * Holder class, so class initialization creates the singleton lazily and thread-safely.
	 */
	static class InstanceHolder {
		private static final WsChannelManager INSTANCE = new WsChannelManager();
	}
}
