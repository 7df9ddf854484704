// Stand-in for the host's base library: debug logs through android.util.Log.
package g.wrapper.baselib.utility;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
