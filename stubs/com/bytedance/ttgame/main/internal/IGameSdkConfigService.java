// Stand-in for the host SDK's config service interface.
package com.bytedance.ttgame.main.internal;

public interface IGameSdkConfigService {
    String getUniqueId();
}
