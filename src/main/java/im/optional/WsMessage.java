/*
 * Carries one outgoing channel message: fixed routing and sequence fields, a payload with its type
 * and encoding, a command code and a mutable header map. WsChannelManager.sendMessage copies these
 * into the SDK message.
 */
package im.optional;

import java.util.HashMap;
import java.util.Map;

public class WsMessage {
    private final long seqId;
    private final long logId;
    private final int service;
    private final int method;
    private final String payloadType;
    private final String payloadEncoding;
    private final byte[] payload;
    private final int cmd;
    /**
     * Starts empty. addHeader fills it and getHeaders returns this same map, so changes made
     * through either show up in the next send. Headers with null or empty values are dropped at
     * send time.
     */
    private Map<String, String> headers;

    public WsMessage(long seqId, long logId, int service, int method, String payloadType, String payloadEncoding, byte[] payload, int cmd) {
        this.seqId = seqId;
        this.logId = logId;
        this.service = service;
        this.method = method;
        this.payloadType = payloadType;
        this.payloadEncoding = payloadEncoding;
        this.payload = payload;
        this.cmd = cmd;
        this.headers = new HashMap<>();
    }

    public long getSeqId() {
        return this.seqId;
    }

    public long getLogId() {
        return this.logId;
    }

    public int getService() {
        return this.service;
    }

    public int getMethod() {
        return this.method;
    }

    public String getPayloadType() {
        return this.payloadType;
    }

    public String getPayloadEncoding() {
        return this.payloadEncoding;
    }

    /**
     * The array passed to the constructor is stored and returned as is, without a copy.
     */
    public byte[] getPayload() {
        return this.payload;
    }

    public int getCmd() {
        return this.cmd;
    }

    public void addHeader(String headerName, String headerValue) {
        this.headers.put(headerName, headerValue);
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }
}
