package im.optional;

/**
 * A message as it travels in JSON: its conversation id and its own uuid.
 */
public class ImMessage {
    private String conversationId;
    private String uuid;

    public ImMessage(String conversationId, String uuid) {
        this.conversationId = conversationId;
        this.uuid = uuid;
    }

    public String getConversationId() {
        return this.conversationId;
    }

    public String getUuid() {
        return this.uuid;
    }
}
