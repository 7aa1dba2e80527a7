/*
 * Learns the public address a NAT gives a local UDP socket by asking a STUN server, and keeps that
 * socket open so the same mapping carries later traffic. discovery sends the request from
 * bindingRequest on every pass of a deadline-bound loop and hands each datagram to
 * parseBindingResponse, which checks it and decodes addresses through address. A matching answer
 * moves the socket into the returned object; otherwise it is closed.
 */
package com.welmelia.demo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stun Discovery result: the public address and port a STUN server saw for a local UDP socket,
 * and that socket, left open for SIP or RTP to use.
 */
public class DiscoveryInfo {

    /**
     * STUN magic cookie, written into bytes 4 to 7 of every request and used to unmask XOR'ed
     * ports and IPv4 addresses.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int RETRANSMISSION_INTERVAL = 500;

    private final InetAddress publicIP;
    private final int publicPort;
    /**
     * Stays open and bound to the mapped port; whoever holds this object owns it and must close
     * it.
     */
    private final DatagramSocket socket;

    public DiscoveryInfo(InetAddress publicIP, int publicPort, DatagramSocket socket) {
        this.publicIP = publicIP;
        this.publicPort = publicPort;
        this.socket = socket;
    }

    public InetAddress getPublicIP() {
        return publicIP;
    }

    public int getPublicPort() {
        return publicPort;
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    /**
     * Sends a STUN Binding request from a UDP socket on localport (0: any) to server:port, again
     * every 500 ms, and reads the (XOR-)mapped address of the answer. Null when no answer comes
     * within timeout ms (the socket is then closed).
     */
    public static DiscoveryInfo discovery(String server, int port, int localport, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(localport);
            InetAddress address = InetAddress.getByName(server);
            byte[] request = bindingRequest();
            byte[] buffer = new byte[1500];
            long end = System.currentTimeMillis() + timeout;
            long now;
            while ((now = System.currentTimeMillis()) < end) {
                socket.send(new DatagramPacket(request, request.length, address, port));
                // With timeout 1200 the waits are 500, 500 and 200 ms; the value never exceeds
                // 500, so the int cast is exact.
                socket.setSoTimeout((int) Math.min(RETRANSMISSION_INTERVAL, end - now));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Bytes 8 to 20 of the request are its transaction id; answers to other requests
                // or stray datagrams give null and the loop sends again at once.
                InetSocketAddress mapped = parseBindingResponse(buffer, answer.getLength(), Arrays.copyOfRange(request, 8, 20));
                if (mapped != null) {
                    // Clears the read timeout so later users of the socket block instead of timing
                    // out every 500 ms.
                    socket.setSoTimeout(0);
                    return new DiscoveryInfo(mapped.getAddress(), mapped.getPort(), socket);
                }
            }
        } catch (IOException e) {
        }
        // Reached at the deadline or on an IOException such as an unknown host, a port already
        // bound or a failed send; the socket, if it was opened, is released here.
        if (socket != null)
            socket.close();
        return null;
    }

    /**
     * A Binding request (RFC 5389) with no attributes and a random transaction id.
     */
    static byte[] bindingRequest() {
        byte[] request = new byte[20];
        // Bytes 0 and 1 give message type 0x0001, a Binding request; bytes 2 and 3 stay 0, the
        // attribute length.
        request[1] = 0x01;
        putInt(request, 4, MAGIC_COOKIE);
        byte[] id = new byte[12];
        new SecureRandom().nextBytes(id);
        System.arraycopy(id, 0, request, 8, 12);
        return request;
    }

    /**
     * The address of a Binding success answer with that transaction id: XOR-MAPPED-ADDRESS when
     * present, else MAPPED-ADDRESS; null for anything else.
     */
    static InetSocketAddress parseBindingResponse(byte[] data, int length, byte[] transactionId) throws IOException {
        // 0x0101 is a Binding success response; the 20-byte header must be present and echo the
        // request's transaction id.
        if (length < 20 || data[0] != 0x01 || data[1] != 0x01
                || !Arrays.equals(Arrays.copyOfRange(data, 8, 20), transactionId))
            return null;
        InetSocketAddress mapped = null;
        // Header bytes 2 and 3 give the attributes' total length; the walk passes neither it nor
        // the received length.
        int end = Math.min(length, 20 + getShort(data, 2));
        int offset = 20;
        while (offset + 4 <= end) {
            int type = getShort(data, offset);
            int size = getShort(data, offset + 2);
            int valueOffset = offset + 4;
            // An attribute whose value runs past the end stops the walk, keeping any
            // MAPPED-ADDRESS already seen.
            if (valueOffset + size > end)
                break;
            if (type == 0x0020 || type == 0x8020) {
                // Either XOR type code wins at once; MAPPED-ADDRESS (0x0001) is only remembered in
                // case none follows.
                return address(data, valueOffset, size, true);
            } else if (type == 0x0001) {
                mapped = address(data, valueOffset, size, false);
            }
            // Values are padded to 4 bytes: a size of 5 moves offset on by 4 + 8.
            offset = valueOffset + ((size + 3) & ~3);
        }
        return mapped;
    }

    /**
     * family (1 IPv4, 2 IPv6), port and address; XOR'ed with the magic cookie (and the
     * transaction id for IPv6) when xor is set.
     */
    private static InetSocketAddress address(byte[] data, int offset, int size, boolean xor) throws IOException {
        int family = data[offset + 1];
        int length = family == 1 ? 4 : 16;
        if (size < 4 + length)
            return null;
        int port = getShort(data, offset + 2);
        byte[] ip = Arrays.copyOfRange(data, offset + 4, offset + 4 + length);
        if (xor) {
            // The port is XOR'ed with the cookie's top 16 bits, 0x2112: a wire value of 0x3326
            // gives port 0x1234.
            port ^= MAGIC_COOKIE >>> 16;
            // The cookie is bytes 4..7 of the header, followed by the transaction id.
            for (int i = 0; i < length; i++)
                ip[i] ^= data[4 + i];
        }
        return new InetSocketAddress(InetAddress.getByAddress(ip), port);
    }

    private static int getShort(byte[] data, int offset) {
        // Big-endian unsigned 16 bits: bytes 0x01, 0x01 give 257.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
