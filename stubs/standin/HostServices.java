// Stand-in for the game SDK that loads this module: it implements the four host services that the
// module asks ModuleManager for, and registers itself there.
package standin;

import android.app.Application;
import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.loccom.api.ILocationCommonService;
import com.bytedance.ttgame.sdk.module.location.model.Location;

import java.util.Locale;

import im.optional.ClientInfo;
import im.optional.WsHelper;

public class HostServices implements IMainInternalService, IGameSdkConfigService, ILocationCommonService, IIMService {
    private final Application application;
    public String uniqueId;
    // the kept location; none by default
    public Location location;
    // what connectWebSocket connects with
    public int channelId;
    public ClientInfo clientInfo;

    public HostServices(Application application) {
        this.application = application;
    }

    public HostServices register() {
        ModuleManager.INSTANCE.registerService(IMainInternalService.class, this);
        ModuleManager.INSTANCE.registerService(IGameSdkConfigService.class, this);
        ModuleManager.INSTANCE.registerService(ILocationCommonService.class, this);
        ModuleManager.INSTANCE.registerService(IIMService.class, this);
        return this;
    }

    @Override
    public String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public Context getAppContext() {
        return application.getApplicationContext();
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocationInfo(Context context) {
        return location;
    }

    @Override
    public void connectWebSocket() {
        WsHelper.getInstance().connect(channelId, clientInfo);
    }
}
