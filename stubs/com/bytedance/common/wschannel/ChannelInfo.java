// Replacement of the websocket channel SDK: the values a channel is registered with.
package com.bytedance.common.wschannel;

import java.util.List;
import java.util.Map;

public class ChannelInfo {
    int channelId;
    String deviceId;
    int aid;
    int fpid;
    String appKey;
    String installId;
    int appVersion;
    List<String> urls;
    Map<String, String> extras;

    public static class Builder {
        private final ChannelInfo info = new ChannelInfo();

        public static Builder create(int channelId) {
            Builder builder = new Builder();
            builder.info.channelId = channelId;
            return builder;
        }

        public Builder setDeviceId(String deviceId) {
            info.deviceId = deviceId;
            return this;
        }

        public Builder setAid(int aid) {
            info.aid = aid;
            return this;
        }

        public Builder setFPID(int fpid) {
            info.fpid = fpid;
            return this;
        }

        public Builder setAppKey(String appKey) {
            info.appKey = appKey;
            return this;
        }

        public Builder setInstallId(String installId) {
            info.installId = installId;
            return this;
        }

        public Builder setAppVersion(int appVersion) {
            info.appVersion = appVersion;
            return this;
        }

        public Builder urls(List<String> urls) {
            info.urls = urls;
            return this;
        }

        public Builder extras(Map<String, String> extras) {
            info.extras = extras;
            return this;
        }

        public ChannelInfo builder() {
            return info;
        }
    }
}
