// Stand-in for the host SDK's IM behavior interface.
package com.bytedance.ttgame.module.im.api.listener;

public interface IMBehavior {
    void onWSClosedAbnormally();
}
