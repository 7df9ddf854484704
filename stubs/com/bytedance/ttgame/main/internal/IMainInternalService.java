// Stand-in for the host SDK's main internal service interface.
package com.bytedance.ttgame.main.internal;

import android.content.Context;

public interface IMainInternalService {
    String getCurrentLanguage();

    Context getAppContext();
}
