package im.optional;

import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The host's settings for the IM module.
 */
public class ImConfig {
    public static boolean sharkReportEnabled;
    public static String serverId;
    public static String roleId;
    // the websocket layer is on unless the host turns it off
    public static boolean wsEnabled = true;
    // where ImManager.syncMessages pulls messages from
    public static String syncUrl;

    private static IMBehavior imBehavior;
    private static final Set<SdkListener> sdkListeners = new CopyOnWriteArraySet<>();

    public static IMBehavior getImBehavior() {
        return imBehavior;
    }

    public static void setImBehavior(IMBehavior behavior) {
        imBehavior = behavior;
    }

    /**
     * The live set: the host adds its listeners to it.
     */
    public static Set<SdkListener> getSdkListeners() {
        return sdkListeners;
    }
}
