/* Stand-in for the Trident SDK's service registry (the SDK cannot be had): it serves the graph service. */
package com.linecorp.trident.android.binding;

import com.linecorp.trident.android.graph.binding.GraphService;

public class ServiceManager {
    private static final ServiceManager INST = new ServiceManager();
    private final GraphService graphService = new GraphService();

    public static ServiceManager getInstance() {
        return INST;
    }

    public Object getService(ServiceType type) {
        return type == ServiceType.ServiceGraph ? graphService : null;
    }
}
