package im.optional;

public class ConversationIdUtils {

    /**
     * The uid is the number after the last ':', so "0:1:10086" gives 10086. An id without ':' or
     * with no number there throws.
     */
    public static long parseUid(String cid) {
        int index = cid.lastIndexOf(':');
        if (index < 0) {
            throw new IllegalArgumentException("not a conversation id: " + cid);
        }
        return Long.parseLong(cid.substring(index + 1));
    }
}
