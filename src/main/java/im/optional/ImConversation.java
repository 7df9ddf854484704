/*
 * Holds a conversation's type code, fixed at construction, which helpers read, for example, to
 * tell groups apart.
 */
package im.optional;

/**
 * A conversation. Types 2 and 3 are groups.
 */
public class ImConversation {
    private final int conversationType;

    public ImConversation(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getConversationType() {
        return this.conversationType;
    }
}
