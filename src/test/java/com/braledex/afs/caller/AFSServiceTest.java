package com.braledex.afs.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import afsmq.AFSMQBridge;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AFSServiceTest {

    static final Path CONF = Path.of("conf").toAbsolutePath();
    static HttpServer bridge;

    @BeforeAll
    static void startBridge() throws Exception {
        bridge = AFSMQBridge.start(0, "00");
    }

    @AfterAll
    static void stopBridge() {
        bridge.stop(0);
    }

    static HashMap<String, String> settings(int port) throws Exception {
        HashMap<String, String> settings = AFSServiceRunner.readProperties(CONF.resolve("afs.properties"));
        settings.put("AFSMQPORT", String.valueOf(port));
        return settings;
    }

    static HashMap<String, String> run(String service, HashMap<String, String> fields) throws Exception {
        return AFSServiceRunner.execute(service, fields, null, settings(bridge.getAddress().getPort()), CONF.toString())
                .getMappedData();
    }

    @Test
    void afs0150RoundTripEndsWithSuccess() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("message/body/TLBSEQ_journalSeq", "000123");
        HashMap<String, String> reply = run("AFS0150Service", fields);
        assertEquals("/AA", reply.get("message/header/I13MSTA"));
        assertEquals("00", reply.get("message/body/TLBRSPCD_responseCode"));
        assertEquals("000123", reply.get("message/body/TLBSEQ_journalSeq"));
    }
}
