// Stand-in for the host SDK's module registry: the host registers an implementation per service
// interface, and the module asks for it by that interface.
package com.bytedance.ttgame.framework.module.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ModuleManager {
    INSTANCE;

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    /**
     * The implementation registered for that interface, or null.
     */
    public Object getService(Class<?> serviceClass) {
        return services.get(serviceClass);
    }
}
