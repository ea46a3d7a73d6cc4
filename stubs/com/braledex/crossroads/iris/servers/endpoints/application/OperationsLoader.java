// Stand-in for the endpoint server's operations loader: only the base path of the endpoint's
// settings, the folder that holds the message layouts.
package com.braledex.crossroads.iris.servers.endpoints.application;

public class OperationsLoader {

    private final String basePath;

    public OperationsLoader(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }
}
