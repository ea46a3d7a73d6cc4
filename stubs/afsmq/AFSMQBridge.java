// Stand-in for the AFS MQ bridge, the HTTP front of the AFS host, which these machines cannot
// reach: it answers every POST (312-byte header + AFS data) with the same message and a reply
// code written at the AFS-data position that header bytes 206-208 give.
// java -cp target/classes afsmq.AFSMQBridge PORT [CODE]
package afsmq;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AFSMQBridge {

    private static final int HEADER_LENGTH = 312;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "00");
        System.out.println("AFS MQ bridge stand-in listening on port " + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one, which getAddress() then tells. */
    public static HttpServer start(int port, String code) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] message = exchange.getRequestBody().readAllBytes();
            int codePos = Integer.parseInt(new String(message, 206, 3, StandardCharsets.US_ASCII).trim());
            byte[] codeBytes = code.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(codeBytes, 0, message, HEADER_LENGTH + codePos, codeBytes.length);
            exchange.sendResponseHeaders(200, message.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(message);
            }
        });
        server.start();
        return server;
    }
}
