// Stand-in for the socket library's HTTP message: the reply body that HTTPClient.writeAndRead returns.
package com.braledex.crossroads.phoenix.sockets;

public class HTTPMessage {

    private final byte[] data;

    public HTTPMessage(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
