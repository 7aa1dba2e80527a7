// Stand-in for MjSIP's org.zoolu.net.UdpSocket (no registry serves MjSIP): wraps a DatagramSocket
// that is already open (here the one STUN discovery left open).
package org.zoolu.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSocket {

	private final DatagramSocket socket;

	public UdpSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	public void send(byte[] data, SocketAddress destination) throws IOException {
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(destination.getHost()), destination.getPort()));
	}

	/**
	 * Blocks until a datagram comes in, and returns its bytes.
	 */
	public byte[] receive() throws IOException {
		byte[] buffer = new byte[65535];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		byte[] data = new byte[packet.getLength()];
		System.arraycopy(buffer, 0, data, 0, data.length);
		return data;
	}

	public void close() {
		socket.close();
	}
}
