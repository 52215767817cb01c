/*
 * Stand-in for the QUIC link of the maker's link library: one request datagram out, one reply
 * datagram back ("CODE\n" and the body), waited for until the request expires.
 */
package operator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public final class Link {
    private final InetSocketAddress booth;
    private DatagramSocket socket;

    Link(InetSocketAddress booth) {
        this.booth = booth;
    }

    /**
     * Each exchange gets a fresh socket, so a late reply to an earlier request is never read as
     * this one's. The phone's network handle has no meaning here.
     */
    public void connect(long networkHandle) throws IOException {
        close();
        socket = new DatagramSocket();
        socket.connect(booth);
    }

    public Reply exchange(byte[] body, long expires) throws IOException {
        socket.send(new DatagramPacket(body, body.length));
        socket.setSoTimeout((int) Math.max(1, expires * 1000 - System.currentTimeMillis()));
        DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException timeout) {
            throw new IOException("岗亭无应答");
        }
        String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        int split = reply.indexOf('\n');
        return new Reply(Long.parseLong(reply.substring(0, split)),
                reply.substring(split + 1).getBytes(StandardCharsets.UTF_8));
    }

    public void close() {
        if (socket != null) socket.close();
    }
}
