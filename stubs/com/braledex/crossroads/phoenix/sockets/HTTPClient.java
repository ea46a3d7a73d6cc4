// Stand-in for the socket library's HTTP client, which these machines cannot have: plain
// HTTP/1.1 over java.net.Socket, with only the members that the AFS services call.
package com.braledex.crossroads.phoenix.sockets;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HTTPClient {

    private final String host;
    private final int port;
    private final int connectTimeout;
    private final int readTimeout;
    private Socket socket;

    public HTTPClient(String host, int port, boolean secure, int connectTimeout, int readTimeout) {
        this.host = host;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void connect() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
        socket.setSoTimeout(readTimeout);
    }

    /** Sends one request and reads the reply's status line, headers and Content-Length body. */
    public HTTPMessage writeAndRead(String destination, String path, String query, HashMap<String, String> headers,
            String method, byte[] body, boolean waitForReply, boolean keepBody) throws IOException {
        StringBuilder head = new StringBuilder(method + " /" + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();

        InputStream in = socket.getInputStream();
        readLine(in); // the status line
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        return new HTTPMessage(data);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            // nothing left to release
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed before the reply ended");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
