// Stand-in for the host SDK's IM listener interface.
package com.bytedance.ttgame.module.im.api.listener;

public interface SdkListener {
    void onWSClosedAbnormally();
}
