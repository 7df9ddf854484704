// Stand-in for the host SDK's location service interface.
package com.bytedance.ttgame.module.loccom.api;

import android.content.Context;

import com.bytedance.ttgame.sdk.module.location.model.Location;

public interface ILocationCommonService {
    /**
     * The location kept for this device, or null when none is kept.
     */
    Location getLocationInfo(Context context);
}
