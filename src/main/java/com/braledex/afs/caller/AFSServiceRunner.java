package com.braledex.afs.caller;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Does the endpoint server's part for one request:
 * java -cp target/classes com.braledex.afs.caller.AFSServiceRunner SERVICE REQUEST [SETTINGS]
 * SERVICE is a class name in this package, REQUEST a properties file of mapped fields or a .raw
 * file of request bytes, SETTINGS the endpoint settings (conf/afs.properties by default).
 */
public class AFSServiceRunner {

    public static void main(String[] args) throws Exception {
        Path settings = Path.of(args.length > 2 ? args[2] : "conf/afs.properties");
        Path request = Path.of(args[1]);
        boolean raw = request.toString().endsWith(".raw");
        ServerEPJAVAResponse response = execute(args[0], raw ? new HashMap<>() : readProperties(request),
                raw ? Files.readAllBytes(request) : null, readProperties(settings),
                settings.toAbsolutePath().getParent().toString());
        for (Map.Entry<String, String> field : new TreeMap<>(response.getMappedData()).entrySet()) {
            System.out.println(field.getKey() + "=" + field.getValue());
        }
    }

    /**
     * Creates the service, hands it its settings and base path, initializes it and executes one
     * request built from the mapped fields or the raw bytes; the service is shut down after.
     */
    public static ServerEPJAVAResponse execute(String service, HashMap<String, String> fields, byte[] raw,
            HashMap<String, String> settings, String basePath) throws Exception {
        ServerEPJAVAAbstract endpoint = (ServerEPJAVAAbstract) Class
                .forName(AFSServiceRunner.class.getPackageName() + "." + service).getDeclaredConstructor().newInstance();
        endpoint.configure(service, basePath, settings);
        endpoint.initialize();
        try {
            long now = System.currentTimeMillis();
            return endpoint.execute(new ServerEPJAVARequest(fields, raw, service, now, "localhost", "50000", "1", "1",
                    "1", now + Long.parseLong(settings.get("AFSMQREADTIMEOUT"))));
        } finally {
            endpoint.shutdown();
        }
    }

    public static HashMap<String, String> readProperties(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            properties.load(in);
        }
        HashMap<String, String> map = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
