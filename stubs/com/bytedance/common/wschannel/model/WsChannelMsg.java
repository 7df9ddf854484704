// Replacement of the websocket channel SDK: one message on a channel, sent as a JSON text frame.
package com.bytedance.common.wschannel.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class WsChannelMsg {
    private int channelId;
    private long seqId;
    private long logId;
    private int service;
    private int method;
    private String payloadType;
    private String payloadEncoding;
    private byte[] payload;
    private final Map<String, String> msgHeaders = new LinkedHashMap<>();

    public int getChannelId() {
        return channelId;
    }

    public String getPayloadEncoding() {
        return payloadEncoding;
    }

    public byte[] getPayload() {
        return payload;
    }

    public static class Builder {
        private final WsChannelMsg msg = new WsChannelMsg();

        public static Builder create(int channelId) {
            Builder builder = new Builder();
            builder.msg.channelId = channelId;
            return builder;
        }

        public Builder setSeqId(long seqId) {
            msg.seqId = seqId;
            return this;
        }

        public Builder setLogId(long logId) {
            msg.logId = logId;
            return this;
        }

        public Builder setService(int service) {
            msg.service = service;
            return this;
        }

        public Builder setMethod(int method) {
            msg.method = method;
            return this;
        }

        public Builder setPayloadType(String payloadType) {
            msg.payloadType = payloadType;
            return this;
        }

        public Builder setPayloadEncoding(String payloadEncoding) {
            msg.payloadEncoding = payloadEncoding;
            return this;
        }

        public Builder setPayload(byte[] payload) {
            msg.payload = payload;
            return this;
        }

        public Builder addMsgHeader(String name, String value) {
            msg.msgHeaders.put(name, value);
            return this;
        }

        public WsChannelMsg build() {
            return msg;
        }
    }
}
