/*
 * Tracks whether the app is in the background and tells WsHelper on each switch between foreground
 * and background. register records the initial state from AppStateUtils and hooks the activity
 * start and stop callbacks. Each callback rechecks the real foreground state, and the static flag
 * ensures each transition is reported only once.
 */
package im.optional;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;

import g.wrapper.baselib.utility.AppStateUtils;

public class LifecycleHelper {

    /**
     * Static and shared by all callers; false until register runs.
     */
    private static boolean isBackground = false;
    private static Application application;

    public static boolean isBackground() {
        return isBackground;
    }

    /**
     * Uses the registered application, or the main service's app context before register. A
     * missing context or a failed check counts as not in the foreground.
     */
    private static boolean isAppForeground() {
        Context context = application;
        if (context == null) {
            context = ((IMainInternalService) ModuleManager.INSTANCE.getService(IMainInternalService.class)).getAppContext();
        }
        if (context == null) {
            ImLogger.warn("LifecycleHelper check isAppForeground, context is null");
            return false;
        }
        try {
            return AppStateUtils.isAppForeground(context, context.getPackageName());
        } catch (Throwable throwable) {
            ImLogger.error("LifecycleHelper check isAppForeground", throwable);
            return false;
        }
    }

    public static void register(Application application) {
        LifecycleHelper.application = application;
        // Computed before the callbacks are added, so the first transition reported is a change
        // from this initial state.
        isBackground = !isAppForeground();
        ImLogger.info("LifecycleHelper register, sIsBackground:" + isBackground + ", application:" + application);
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
                }

                // A starting activity does not by itself mean the app came forward. The flag flips
                // only when it was set to background and the app-level check now reports
                // foreground.
                public void onActivityStarted(@NonNull Activity activity) {
                    if (isBackground && isAppForeground()) {
                        isBackground = false;
                        ImLogger.info("LifecycleHelper onBackForeground");
                        WsHelper.getInstance().onBackForeground();
                    }
                }

                public void onActivityResumed(@NonNull Activity activity) {
                }

                public void onActivityPaused(@NonNull Activity activity) {
                }

                public void onActivityStopped(@NonNull Activity activity) {
                    // Mirror of the start check: a stopped activity flips the flag only when the
                    // app-level check no longer reports foreground, so switching between
                    // activities fires no event.
                    if (!isBackground && !isAppForeground()) {
                        isBackground = true;
                        ImLogger.info("LifecycleHelper onGoBackground");
                        WsHelper.getInstance().onGoBackground();
                    }
                }

                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
                }

                public void onActivityDestroyed(@NonNull Activity activity) {
                }
            });
        }
    }

}
