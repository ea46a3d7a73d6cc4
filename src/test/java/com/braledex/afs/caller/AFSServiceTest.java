/*
 * Drives the AFS endpoint services through AFSServiceRunner.execute against HTTP servers on the
 * loopback address, and calls reformatWithAFSData directly to check where request values and AFS
 * data land in the 312-byte header. All tests share two servers, which start once before any test
 * and stop after the last. One is an AFSMQBridge that echoes each message with reply code "00";
 * the other answers only "ERR". Each run call reloads conf/afs.properties and points AFSMQPORT at
 * the server the test chose. That lets tests mix reply codes, short replies and closed ports
 * without touching shared settings.
 */
package com.braledex.afs.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import afsmq.AFSMQBridge;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

class AFSServiceTest {

    /**
     * Resolved against the working directory, so the tests find conf/afs.properties and the layout
     * folders only when run from the project root.
     */
    static final Path CONF = Path.of("conf").toAbsolutePath();
    static final String MSTA = "message/header/I13MSTA";
    static final String CODE = "message/body/TLBRSPCD_responseCode";
    static final String SEQ = "message/body/TLBSEQ_journalSeq";
    /**
     * Echoes each request back with "00" written past the 312-byte header, at the offset that
     * header bytes 206-208 give.
     */
    static HttpServer bridge;
    /**
     * Replies with 3 bytes, fewer than one header, to test how the services handle a truncated
     * reply.
     */
    static HttpServer shortReply;

    @BeforeAll
    static void startBridge() throws Exception {
        bridge = AFSMQBridge.start(0, "00");
        shortReply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        shortReply.createContext("/", exchange -> {
            // The request body is read in full before replying, and the declared length 3 matches
            // the bytes of "ERR".
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("ERR".getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        });
        shortReply.start();
    }

    @AfterAll
    static void stopBridge() {
        bridge.stop(0);
        shortReply.stop(0);
    }

    /**
     * Settings are read fresh for each call, so the AFSMQPORT override never reaches other tests;
     * execute also parses AFSMQREADTIMEOUT from them, so afs.properties must define it or
     * Long.parseLong throws.
     */
    static HashMap<String, String> run(String service, HashMap<String, String> fields, byte[] raw, int port)
            throws Exception {
        HashMap<String, String> settings = AFSServiceRunner.readProperties(CONF.resolve("afs.properties"));
        settings.put("AFSMQPORT", String.valueOf(port));
        return AFSServiceRunner.execute(service, fields, raw, settings, CONF.toString()).getMappedData();
    }

    static HashMap<String, String> run(String service, HashMap<String, String> fields) throws Exception {
        return run(service, fields, null, bridge.getAddress().getPort());
    }

    /**
     * Pairs alternating keys and values, so fields(SEQ, "42") gives {SEQ=42}; an odd number of
     * arguments throws ArrayIndexOutOfBoundsException at the last key.
     */
    static HashMap<String, String> fields(String... keysAndValues) {
        HashMap<String, String> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return fields;
    }

    /**
     * Each name must be a class in com.braledex.afs.caller, since execute loads the package name
     * plus this string.
     */
    static String[] services() {
        return new String[] {"AFS0150Service", "AFS0200Service", "AFS0302Service", "AFS0320Service", "AFS0330Service",
            "AFS0800Service", "AFS1100Service", "AFS1200Service", "AFS1200AutoRsvr0150Service", "AFS1300Service",
            "AFS1400Service", "AFS1500Service", "AFS1620Service", "AFS1620AutoRsvr1600Service", "AFS1700Service",
            "AFS2100Service", "AFS2200Service", "AFS2300Service", "AFS2400Service", "AFS2900Service"};
    }

    @ParameterizedTest
    @MethodSource("services")
    void everyEndpointRoundTripsWithSuccess(String service) throws Exception {
        // The bridge echoes the request, so success means status /AA, the "00" the bridge wrote,
        // and the sequence sent.
        HashMap<String, String> reply = run(service, fields(SEQ, "000123"));
        assertEquals("/AA", reply.get(MSTA));
        assertEquals("00", reply.get(CODE));
        assertEquals("000123", reply.get(SEQ));
    }

    @ParameterizedTest
    @CsvSource({"AFS1200AutoRsvr0150Service, message/body/T8MSGTYP_messageType, 1200",
            "AFS1620AutoRsvr1600Service, message/body/T11MSGTYP_messageType, 1620"})
    void autoReserveSendsItsOwnMessageType(String service, String key, String type) throws Exception {
        // Sends 0150 as the message type; because the bridge echoes the request, the reply shows
        // the type the service itself wrote, 1200 or 1620.
        assertEquals(type, run(service, fields(key, "0150")).get(key));
    }

    @ParameterizedTest
    @MethodSource("services")
    void rawRequestIsReadBack(String service) throws Exception {
        // Space padding up to the sequence field is 303 + 420 = 723 for AFS1300, AFS2300 and
        // AFS2900, and 303 + 381 = 684 for the rest; "000321" follows, left-aligned in 460
        // characters.
        int headers = 303 + (service.matches("AFS(1300|2300|2900)Service") ? 420 : 381);
        byte[] raw = (" ".repeat(headers) + String.format("%-460s", "000321")).getBytes(StandardCharsets.US_ASCII);
        HashMap<String, String> reply = run(service, new HashMap<>(), raw, bridge.getAddress().getPort());
        assertEquals("/AA", reply.get(MSTA));
        assertEquals("00", reply.get(CODE));
        assertEquals("000321", reply.get(SEQ));
    }

    @Test
    void otherReplyCodeFails() throws Exception {
        // This bridge writes "05" and is stopped in finally, so its port is released even when an
        // assertion fails.
        HttpServer refusing = AFSMQBridge.start(0, "05");
        try {
            HashMap<String, String> reply = run("AFS0200Service", fields(SEQ, "000123"), null,
                    refusing.getAddress().getPort());
            // A code other than "00" is expected to give status .DPC9998 while the code and
            // sequence still come back.
            assertEquals(".DPC9998", reply.get(MSTA));
            assertEquals("05", reply.get(CODE));
            assertEquals("000123", reply.get(SEQ));
        } finally {
            refusing.stop(0);
        }
    }

    @ParameterizedTest
    @MethodSource("services")
    void shortReplyFailsAndEchoesTheRequest(String service) throws Exception {
        HashMap<String, String> reply = run(service, fields(SEQ, "000123"), null, shortReply.getAddress().getPort());
        assertEquals(".DPC9998", reply.get(MSTA));
        assertEquals("000123", reply.get(SEQ));
    }

    @ParameterizedTest
    @CsvSource({"AFS0150Service, message/header/E13RPDS1", "AFS1300Service, message/header/HDRRE1",
            "AFS1100Service, message/header/E13RPDS1", "AFS1400Service, message/header/E13RPDS1",
            "AFS2200Service, message/header/E13RPDS1", "AFS2400Service, message/header/E13RPDS1"})
    void noBridgeEchoesTheRequest(String service, String description) throws Exception {
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connect attempt is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        HashMap<String, String> reply = run(service, fields(SEQ, "000123"), null, closed);
        assertEquals(".DPC9992", reply.get(MSTA));
        assertEquals("000123", reply.get(SEQ));
        // Unlike the short reply, no code key is expected here, and the exception text is expected
        // in the per-service description field (HDRRE1 for AFS1300, E13RPDS1 otherwise).
        assertFalse(reply.containsKey(CODE));
        assertTrue(reply.get(description).startsWith("java.net.ConnectException"), reply.get(description));
    }

    @ParameterizedTest
    @CsvSource({"AFS1100Service, message/body/T5NOCRD_numberofCards, message/body/subBody/T5CRDNO_cardNumber",
            "AFS1400Service, message/body/T7RQNOTX_reqNoOfTrans, message/body/subBody/T7TXNREF_transaction",
            "AFS2200Service, message/body/T16NOTXN_noOfTransaction, message/body/subBody/T16TXNREF_transaction",
            "AFS2400Service, message/body/T14NOTXN_noOfTransaction, message/body/subBody/T14TXNREF_transaction"})
    void subBodyKeepsOnlyTheCountedOccurrences(String service, String count, String sub) throws Exception {
        // Three occurrences under a count of 02: only @0 and @1 should return and E13NREC should
        // read 02, so the count, not the map, bounds the sub-body.
        HashMap<String, String> reply = run(service,
                fields(count, "02", sub + "_@0", "A", sub + "_@1", "B", sub + "_@2", "C"));
        assertEquals("/AA", reply.get(MSTA));
        assertEquals("02", reply.get("message/header/E13NREC"));
        assertEquals("A", reply.get(sub + "_@0"));
        assertEquals("B", reply.get(sub + "_@1"));
        assertEquals(2, reply.keySet().stream().filter(k -> k.startsWith("message/body/subBody")).count());

        // With a count of 00, even a present occurrence should yield no sub-body key.
        reply = run(service, fields(count, "00", sub + "_@0", "A"));
        assertEquals("00", reply.get("message/header/E13NREC"));
        assertFalse(reply.keySet().stream().anyMatch(k -> k.startsWith("message/body/subBody")));
    }

    static ServerEPJAVARequest request(String remotePort, String node, long timeoutTime) {
        return new ServerEPJAVARequest(new HashMap<>(), null, "AFS0150Service", 0, "127.0.0.1", remotePort, "REF", "7",
                node, timeoutTime);
    }

    /**
     * Sets instance name INST, base path CONF and empty settings without calling initialize; the
     * header test expects INST right-aligned at 250-280.
     */
    static <S extends ServerEPJAVAAbstract> S configured(S service) {
        service.configure("INST", CONF.toString(), new HashMap<>());
        return service;
    }

    static byte[] blankHeader() {
        // Filled with '#' so any byte the reformat leaves alone stays visible; the length 312
        // matches the bridge's header length.
        byte[] hdr = new byte[312];
        Arrays.fill(hdr, (byte) '#');
        return hdr;
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    void reformatRightAlignsAndCutsFields() throws Exception {
        // Worked cases: count 7 becomes 07, node 123 is cut to 12, timeout 12345678901234 keeps
        // its first 13 digits, sequence 42 is zero-filled to 000000042, and teller TLR9 is
        // right-aligned in 10.
        String hdr = text(configured(new AFS0150Service()).reformatWithAFSData(blankHeader(), new byte[117],
                request("80", "123", 12345678901234L), fields(SEQ, "42", "message/body/abcsbill/TLBID_tellerID", "TLR9")));
        assertEquals(" ".repeat(36) + "127.0.0.1", hdr.substring(0, 45));
        assertEquals("   80", hdr.substring(45, 50));
        assertEquals("         REF", hdr.substring(92, 104));
        assertEquals("07", hdr.substring(104, 106));
        assertEquals("12", hdr.substring(106, 108));
        assertEquals("1234567890123", hdr.substring(138, 151));
        assertEquals("000000042", hdr.substring(181, 190));
        assertEquals("      TLR9", hdr.substring(190, 200));
        assertEquals("000000", hdr.substring(200, 206));
        // " 60" is also the offset the bridge reads from bytes 206-208 to place its reply code.
        assertEquals(" 60", hdr.substring(206, 209));
        assertEquals(" ".repeat(26) + "INST", hdr.substring(250, 280));
        assertEquals("    A", hdr.substring(50, 55));
        assertEquals("F0150", hdr.substring(304, 309));
    }

    @Test
    void reformatCopiesAfsDataSlices() throws Exception {
        byte[] afsDat = new byte[117];
        for (int i = 0; i < afsDat.length; i++) {
            // Cycles through 75 characters from '0', so a slice copied from a wrong offset would
            // not match.
            afsDat[i] = (byte) ('0' + i % 75);
        }
        String data = text(afsDat);
        String hdr = text(configured(new AFS0150Service()).reformatWithAFSData(blankHeader(), afsDat,
                request("80", "1", 1), new HashMap<>()));
        assertEquals(data.substring(25, 43), hdr.substring(286, 304));
        assertEquals(data.substring(77, 87), hdr.substring(62, 72));
        assertEquals(data.substring(87, 111), hdr.substring(209, 233));
        assertEquals(data.substring(111, 117), hdr.substring(280, 286));

        // AFS0302Service is expected to leave these slices out and fill the same ranges with zeros
        // or spaces.
        hdr = text(configured(new AFS0302Service()).reformatWithAFSData(blankHeader(), afsDat,
                request("80", "1", 1), new HashMap<>()));
        assertEquals("0".repeat(18), hdr.substring(286, 304));
        assertEquals(" ".repeat(10), hdr.substring(62, 72));
        assertEquals(" ".repeat(24), hdr.substring(209, 233));
        assertEquals(" ".repeat(6), hdr.substring(280, 286));
    }
}
