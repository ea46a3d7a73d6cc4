// Stand-in for the endpoint server's plug-in base class, which these machines cannot have:
// only the members that the AFS services call, plus the setter the runner uses to hand them over.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.nio.charset.Charset;
import java.util.HashMap;

public abstract class ServerEPJAVAAbstract {

    private String instanceName;
    private OperationsLoader operationsLoader;
    private HashMap<String, String> properties;

    public ServerEPJAVAAbstract() {
    }

    public abstract void initialize() throws Exception;

    public abstract ServerEPJAVAResponse execute(ServerEPJAVARequest request) throws Exception;

    public abstract void shutdown() throws Exception;

    /** What the host does before initialize(): names the instance and hands over its settings. */
    public void configure(String instanceName, String basePath, HashMap<String, String> properties) {
        this.instanceName = instanceName;
        this.operationsLoader = new OperationsLoader(basePath);
        this.properties = properties;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public OperationsLoader getOperationsLoader() {
        return operationsLoader;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /** Writes one line per message to standard error. */
    public void enqueueCommsLog(ServerEPJAVARequest request, boolean outbound, String encoding, byte[] data) {
        System.err.println(instanceName + " " + request.getServiceName() + " " + (outbound ? "OUT" : "IN") + " "
                + data.length + " " + new String(data, Charset.forName(encoding)));
    }
}
