// Stand-in for the endpoint server's request: what the host hands each execute() call.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVARequest {

    private final HashMap<String, String> mappedData;
    private final byte[] rawData;
    private final String serviceName;
    private final long requestTime;
    private final String remoteIp;
    private final String remotePort;
    private final String reference;
    private final String count;
    private final String node;
    private final long timeoutTime;

    public ServerEPJAVARequest(HashMap<String, String> mappedData, byte[] rawData, String serviceName, long requestTime,
            String remoteIp, String remotePort, String reference, String count, String node, long timeoutTime) {
        this.mappedData = mappedData;
        this.rawData = rawData;
        this.serviceName = serviceName;
        this.requestTime = requestTime;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.reference = reference;
        this.count = count;
        this.node = node;
        this.timeoutTime = timeoutTime;
    }

    public HashMap<String, String> getMappedData() {
        return mappedData;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getRemotePort() {
        return remotePort;
    }

    public String getReference() {
        return reference;
    }

    public String getCount() {
        return count;
    }

    public String getNode() {
        return node;
    }

    public long getTimeoutTime() {
        return timeoutTime;
    }
}
