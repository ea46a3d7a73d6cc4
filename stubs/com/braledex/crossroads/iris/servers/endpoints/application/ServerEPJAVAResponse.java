// Stand-in for the endpoint server's response: the reply's fields as the services return them.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVAResponse {

    private final HashMap<String, String> data;

    public ServerEPJAVAResponse(HashMap<String, String> data, boolean flag) {
        this.data = data;
    }

    public HashMap<String, String> getMappedData() {
        return data;
    }
}
